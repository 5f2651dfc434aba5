/*
 * Shows picking lines in a list view, each with a locate button and a cancel/revert button.
 * Binding stores the row's Picking as both buttons' tag, and the click handlers read it back and
 * call OnLocateListener or OnRemoveListener. Those listeners must be set through the setters
 * before a button is tapped. Read items hide both buttons and show the prepared marker, removed
 * items offer revert, and the other items offer locate and cancel; setList refills the
 * constructor's list in place.
 */
package com.fendatro.android.assetcontrol.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.entities.Picking;
import com.fendatro.android.assetcontrol.helpers.EpcHelper;

import java.util.List;

public class PickingDetailAdapter extends BaseAdapter {

    /**
     * Shared with the constructor's caller; setList clears and refills it, so it must be
     * modifiable.
     */
    List<Picking> list;
    private OnLocateListener onLocateListener;
    private OnRemoveListener onRemoveListener;

    public PickingDetailAdapter(List<Picking> list) {
        this.list = list;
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

        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            convertView = mInflater.inflate(R.layout.item_picking_detail, parent, false);

            mViewHolder = new ViewHolder();
            mViewHolder.serialNumberTextView = convertView.findViewById(R.id.text_code);
            mViewHolder.detailTextView = convertView.findViewById(R.id.text_detail);
            mViewHolder.locateButton = convertView.findViewById(R.id.item_picking_detail_locate_button);
            mViewHolder.replaceButton = convertView.findViewById(R.id.item_picking_detail_not_found_button);
            mViewHolder.linearLayout = convertView.findViewById(R.id.item_layout);
            mViewHolder.preparedLinearLayout = convertView.findViewById(R.id.item_picking_detail_prepared_linear_layout);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        final Picking item = list.get(position);

        // A null entry leaves a reused row showing whatever it last held instead of throwing.
        if (item != null) {
            mViewHolder.serialNumberTextView.setText(item.getSerialNumber());
            mViewHolder.detailTextView.setText(item.getArticle());

            // The handlers read the item from the tag, so a listener set in an earlier bind still
            // acts on the item the row shows now.
            mViewHolder.locateButton.setTag(item);
            mViewHolder.replaceButton.setTag(item);

            // Both branches set visibility on the buttons and the prepared marker because reused
            // rows keep the state of their last item.
            if (item.isRead()) {
                mViewHolder.locateButton.setVisibility(View.GONE);
                mViewHolder.replaceButton.setVisibility(View.GONE);
                mViewHolder.linearLayout.setBackgroundResource(R.drawable.background_home_audit);
                mViewHolder.preparedLinearLayout.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.replaceButton.setVisibility(View.VISIBLE);
                mViewHolder.preparedLinearLayout.setVisibility(View.GONE);
                setItem(mViewHolder, item);
            }
        }

        return convertView;
    }

    private void setItem(ViewHolder mViewHolder, final Picking item) {
        // A removed item gets the error background, and its second button becomes revert, which
        // calls remove with isCanceled false; an active item's button reads cancel and passes
        // true.
        if (item.isRemoved()) {
            mViewHolder.linearLayout.setBackgroundResource(R.drawable.background_inventory_error);
            mViewHolder.locateButton.setVisibility(View.GONE);
            mViewHolder.replaceButton.setText(R.string.revert);
            mViewHolder.replaceButton.setOnClickListener(v -> {
                Picking mPicking = (Picking) v.getTag();

                if (mPicking != null)
                    onRemoveListener.remove(mPicking.getId(), false);
            });
        } else {
            mViewHolder.linearLayout.setBackgroundResource(R.drawable.background_home_item);
            mViewHolder.locateButton.setVisibility(View.VISIBLE);
            mViewHolder.replaceButton.setText(R.string.cancel);
            mViewHolder.locateButton.setOnClickListener(v -> {
                Picking mPicking = (Picking) v.getTag();
                // The EPC handed to the listener is built from the serial number by EpcHelper.
                if (mPicking != null)
                    onLocateListener.locate(mPicking.getId(), EpcHelper.getEpcBySerialNumber(mPicking.getSerialNumber()));
            });
            mViewHolder.replaceButton.setOnClickListener(v -> {
                Picking mPicking = (Picking) v.getTag();

                if (mPicking != null)
                    onRemoveListener.remove(mPicking.getId(), true);
            });
        }
    }

    public void setList(List<Picking> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnLocateListener(OnLocateListener listener) {
        this.onLocateListener = listener;
    }

    public void setOnRemoveListener(OnRemoveListener listener) {
        this.onRemoveListener = listener;
    }

    /**
     * Per-row cache of the six views, kept as the row's tag.
     */
    private class ViewHolder {
        TextView serialNumberTextView;
        TextView detailTextView;
        Button locateButton;
        Button replaceButton;
        LinearLayout linearLayout;
        LinearLayout preparedLinearLayout;
    }

    public interface OnLocateListener {
        void locate(long pickingId, String epc);
    }

    public interface OnRemoveListener {
        /**
         * isCanceled is true when cancel is tapped and false when revert is tapped.
         */
        void remove(long pickingId, boolean isCanceled);
    }

}
