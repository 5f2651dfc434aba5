/*
 * Backs a list view with ControlReadItem rows showing code, description and quantity. setList
 * sorts the given list in place by ControlReadItem's natural order, keeps that same list and asks
 * the view to redraw. getView then fills reused item_control rows, caching their TextViews in a
 * ViewHolder stored as the row's tag so a rebind skips the findViewById lookups.
 */
package com.fendatro.android.assetcontrol.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.listitems.ControlReadItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ControlReadItemAdapter extends BaseAdapter {

    /**
     * Starts empty, so getCount is 0 before setList; setList swaps in the caller's list itself
     * rather than a copy.
     */
    List<ControlReadItem> list;

    public ControlReadItemAdapter() {
        list = new ArrayList<>();
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return list.get(position).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;

        // A null convertView means there is no reused row to fill, so one is inflated and its
        // ViewHolder is attached as the tag.
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            convertView = mInflater.inflate(R.layout.item_control, parent, false);

            mViewHolder = new ViewHolder();
            mViewHolder.code = convertView.findViewById(R.id.text_code);
            mViewHolder.description = convertView.findViewById(R.id.text_description);
            mViewHolder.count = convertView.findViewById(R.id.text_count);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        ControlReadItem item = list.get(position);

        mViewHolder.code.setText(item.getCode());
        mViewHolder.description.setText(item.getDescription());
        // The quantity is turned into a String because setText(int) would treat the number as a
        // string resource id.
        mViewHolder.count.setText(String.valueOf(item.getQuantity()));

        return convertView;
    }

    public void setList(List<ControlReadItem> list){
        this.list = getOrderedList(list);
        notifyDataSetChanged();
    }

    /**
     * Sorts the caller's list itself, so the caller sees the new order too; the elements must be
     * Comparable or Collections.sort throws ClassCastException.
     */
    private List<ControlReadItem> getOrderedList(List<ControlReadItem> list) {
        Collections.sort(list);
        return list;
    }

    private class ViewHolder {
        TextView code;
        TextView description;
        TextView count;
    }

}
