/*
 * Shows consulted assets in a ListView, one row per AssetItem. Recycled rows are reused through a
 * ViewHolder stored in the view's tag. The list starts empty and is replaced as a whole by
 * setList, which refreshes the view. The caller's list is kept by reference, not copied, so
 * changes to it appear on the next redraw.
 */
package com.fendatro.android.assetcontrol.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.listitems.AssetItem;

import java.util.ArrayList;

/**
 * ListView adapter of consulted assets: code and description, then type, state, location and
 * category. A row's id is its asset's id.
 */
public class AssetConsultAdapter extends BaseAdapter {

    /**
     * Never null after construction, because getCount reads its size. setList must therefore not
     * be given null.
     */
    private ArrayList<AssetItem> list;

    public AssetConsultAdapter() {
        list = new ArrayList<>();
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // Row ids are the asset ids, so click listeners receive the asset's id directly.
        return list.get(position).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;

        // A recycled row already carries its holder, so the findViewById lookups run only once for
        // each inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_asset_consult, parent, false);

            mViewHolder = new ViewHolder();
            mViewHolder.code = convertView.findViewById(R.id.text_code);
            mViewHolder.description = convertView.findViewById(R.id.text_description);
            mViewHolder.detail = convertView.findViewById(R.id.text_detail);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        AssetItem item = list.get(position);

        mViewHolder.code.setText(item.getCode());
        mViewHolder.description.setText(item.getDescription());
        // Built by string concatenation, for example "Laptop · Active · Office 2 · IT". A null
        // field appears as the text "null".
        mViewHolder.detail.setText(item.getType() + " · " + item.getState() + " · " + item.getLocation() + " · " + item.getCategory());

        return convertView;
    }

    /**
     * Replaces the whole list; rows are not merged.
     */
    public void setList(ArrayList<AssetItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView code;
        TextView description;
        TextView detail;
    }
}
