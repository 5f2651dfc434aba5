/*
 * Lists shipping lines in a RecyclerView with a description, a quantity and an optional package
 * code. When showPartialQuantities is set at construction, the quantity reads "read / total" and
 * the row is highlighted once the two match; otherwise only the total shows. setList copies the
 * given items into the adapter's own list and redraws every row.
 */
package com.fendatro.android.assetcontrol.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.listitems.ShippingDetailItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShippingDetailAdapter extends RecyclerView.Adapter<ShippingDetailAdapter.ShippingDetailViewHolder> {

    private List<ShippingDetailItem> list;
    /**
     * Fixed at construction; chooses between the read-versus-total display and the total-only
     * display.
     */
    private boolean showPartialQuantities;
    private Context context;

    /**
     * The list starts empty, and the context is used to load the package_code format string.
     */
    public ShippingDetailAdapter(boolean showPartialQuantities, Context context) {
        this.list = new ArrayList<>();
        this.showPartialQuantities = showPartialQuantities;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.item_shipping_detail;
    }

    @NonNull
    @Override
    public ShippingDetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ShippingDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ShippingDetailViewHolder holder, int position) {
        ShippingDetailItem item = list.get(position);

        holder.description.setText(item.getDescription());

        if (showPartialQuantities) {
            // Locale.ENGLISH fixes number formatting regardless of the device locale; for example,
            // 3 read of 5 shows "3 / 5".
            String qty = String.format(Locale.ENGLISH, "%d / %d", item.getReadQty(), item.getQty());
            holder.qty.setText(qty);

            if (item.getReadQty() == item.getQty()) {
                holder.layout.setBackgroundResource(R.drawable.background_home_audit);
            } else {
                // Resource 0 clears the background, which a reused row may still carry from a
                // completed item.
                holder.layout.setBackgroundResource(0);
            }
        } else {
            holder.qty.setText(String.valueOf(item.getQty()));
        }

        // TextUtils.isEmpty is true for both null and "", so either case hides the package line.
        if (TextUtils.isEmpty(item.getPackageCode())) {
            holder.packaging.setVisibility(View.GONE);
        } else {
            holder.packaging.setVisibility(View.VISIBLE);

            // The package_code string serves as the format pattern, with the item's package code
            // as its argument.
            String packageCode = String.format(Locale.ENGLISH, context.getString(R.string.package_code), item.getPackageCode());
            holder.packaging.setText(packageCode);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setList(List<ShippingDetailItem> list) {
        // Copies the item references into the adapter's own list, so later changes to the caller's
        // list do not reach the adapter.
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    class ShippingDetailViewHolder extends RecyclerView.ViewHolder {
        TextView description;
        TextView qty;
        TextView packaging;
        ConstraintLayout layout;

        ShippingDetailViewHolder(View itemView) {
            super(itemView);

            description = itemView.findViewById(R.id.shipping_detail_type_item);
            qty = itemView.findViewById(R.id.shipping_detail_qty);
            layout = itemView.findViewById(R.id.layout_shipping);
            packaging = itemView.findViewById(R.id.shipping_detail_package);
        }
    }
}
