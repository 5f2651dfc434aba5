/*
 * Lists the rolls under inspection in a ListView. Each row shows serial number, article, and a
 * state text and background taken from the roll's three-state inspection flag. It shares the
 * item_batch_write_control layout with the detail adapter and also fills text_state. Recycled rows
 * reuse a ViewHolder from the view's tag. The list is held by reference and swapped with setList.
 */
package com.fendatro.android.assetcontrol.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.entities.BatchWriteControl;

import java.util.List;

/**
 * ListView adapter of the rolls to inspect. Each row shows the inspection step: label still to
 * scan (false), label scanned and tag still to read (null), or tag matching the label (true).
 */
public class BatchWriteInspectionAdapter extends BaseAdapter {

    /**
     * Taken as given and not copied; it must not be null, since getCount reads its size.
     */
    List<BatchWriteControl> list;

    public BatchWriteInspectionAdapter(List<BatchWriteControl> list) {
        this.list = list;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // The roll's id is used as the row id.
        return list.get(position).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_batch_write_control, parent, false);

            mViewHolder = new ViewHolder();
            mViewHolder.serialNumber = convertView.findViewById(R.id.text_code);
            mViewHolder.article = convertView.findViewById(R.id.text_detail);
            mViewHolder.state = convertView.findViewById(R.id.text_state);
            mViewHolder.linearLayout = convertView.findViewById(R.id.item_layout);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        BatchWriteControl item = list.get(position);
        // A Boolean, not a boolean, so it can hold three states. Null must be tested first,
        // because the else-if unboxes it and unboxing null would throw.
        Boolean correctInspection = item.isCorrectInspection();

        mViewHolder.serialNumber.setText(item.getSerialNumber());
        mViewHolder.article.setText(item.getArticle());
        // Label scanned and tag not yet read: the waiting text on the plain background.
        if (correctInspection == null) {
            mViewHolder.state.setText(R.string.inspection_label_read);
            // Each branch sets both text and background, so a recycled row never keeps the
            // previous roll's state.
            mViewHolder.linearLayout.setBackgroundResource(R.drawable.background_home_item);
        } else if (correctInspection) {
            mViewHolder.state.setText(R.string.inspection_ok);
            mViewHolder.linearLayout.setBackgroundResource(R.drawable.background_home_audit);
        } else {
            mViewHolder.state.setText(R.string.inspection_pending);
            mViewHolder.linearLayout.setBackgroundResource(R.drawable.background_home_item);
        }

        return convertView;
    }

    /**
     * Replaces the list and redraws.
     */
    public void setList(List<BatchWriteControl> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView serialNumber;
        TextView article;
        TextView state;
        LinearLayout linearLayout;
    }
}
