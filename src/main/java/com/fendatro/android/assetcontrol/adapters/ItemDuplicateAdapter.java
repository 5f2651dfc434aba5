/*
 * Lists the tags seen in a quick read, one row per ItemDuplicate, showing serial number, EPC and
 * the count of distinct TIDs. Rows are recycled through a ViewHolder kept in the view's tag. The
 * list starts empty and setList replaces it by reference, then refreshes the view.
 */
package com.fendatro.android.assetcontrol.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.listitems.ItemDuplicate;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter of the quick read: one row per EPC with its serial number and the number of
 * distinct TIDs seen for it, so an EPC carried by several tags stands out.
 */
public class ItemDuplicateAdapter extends BaseAdapter {

    /**
     * Starts as an empty list so that getCount works before the first setList.
     */
    List<ItemDuplicate> list;

    public ItemDuplicateAdapter() {
        list = new ArrayList<>();
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // The row id comes from the item's own id, not from the position.
        return list.get(position).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_duplicate, parent, false);

            mViewHolder = new ViewHolder();
            mViewHolder.serialNumber = convertView.findViewById(R.id.text_code);
            mViewHolder.epc = convertView.findViewById(R.id.text_detail);
            mViewHolder.tids = convertView.findViewById(R.id.text_tids);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        ItemDuplicate item = list.get(position);

        mViewHolder.serialNumber.setText(item.getSerialNumber());
        mViewHolder.epc.setText(item.getEpc());
        // String.valueOf is needed because setText with an int would be taken as a string resource
        // id and fail or show the wrong text.
        mViewHolder.tids.setText(String.valueOf(item.getCount()));

        return convertView;
    }

    /**
     * The caller's list is kept, not copied.
     */
    public void setList(List<ItemDuplicate> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView serialNumber;
        TextView epc;
        TextView tids;
    }
}
