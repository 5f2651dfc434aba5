/*
 * Shows sent or received statistics in a ListView with code, description and quantity per row.
 * Rows are recycled through a static ViewHolder kept in the view's tag. The list starts empty, and
 * setList swaps it by reference and redraws. StatisticsSentActivity calls setList with each
 * successful download result.
 */
package com.fendatro.android.assetcontrol.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.listitems.StatisticsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter of the sent or received statistics: code, description and quantity per row,
 * in the order the server returned them.
 */
public class StatisticsItemAdapter extends BaseAdapter {

    /**
     * Initialised empty so the ListView can ask for getCount before the first result arrives.
     */
    private List<StatisticsItem> list = new ArrayList<>();

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // Items have no id of their own, so the position serves as the id. Ids therefore change
        // whenever the list is replaced.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_statistics, parent, false);

            mViewHolder = new ViewHolder();
            mViewHolder.code = convertView.findViewById(R.id.text_code);
            mViewHolder.description = convertView.findViewById(R.id.text_description);
            mViewHolder.quantity = convertView.findViewById(R.id.text_quantity);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        StatisticsItem item = list.get(position);

        mViewHolder.code.setText(item.getCode());
        mViewHolder.description.setText(item.getDescription());
        // Converted to text so that setText does not read the number as a resource id.
        mViewHolder.quantity.setText(String.valueOf(item.getQuantity()));

        return convertView;
    }

    public void setList(List<StatisticsItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Static because it needs nothing from the adapter instance.
     */
    private static class ViewHolder {
        TextView code;
        TextView description;
        TextView quantity;
    }
}
