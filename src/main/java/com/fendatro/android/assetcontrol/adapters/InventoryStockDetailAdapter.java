/*
 * Shows an inventory's stock lines in a RecyclerView, each with a quantity and, when the item has
 * a minimum, a progress bar tinted by how far the quantity reaches that minimum. setList replaces
 * the contents of the list given to the constructor and appends an "Otros" row for any part of the
 * total count that the listed items leave uncovered. getItemViewType returns the layout id, which
 * onCreateViewHolder inflates directly.
 */
package com.fendatro.android.assetcontrol.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.listitems.InventoryStockDetailItem;

import java.util.List;

public class InventoryStockDetailAdapter extends RecyclerView.Adapter<InventoryStockDetailAdapter.InventoryDetailViewHolder> {

    private List<InventoryStockDetailItem> list;
    /**
     * Holds the last parent passed to onCreateViewHolder.
     */
    private ViewGroup viewGroup;


    public InventoryStockDetailAdapter(List<InventoryStockDetailItem> list) {
        this.list = list;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one layout, and returning its resource id as the view type lets
        // onCreateViewHolder inflate viewType as is.
        return R.layout.item_inventory_stock_detail;
    }

    /**
     * Example: count 10 with items of qty 3 and 4 leaves sum 3, so an "Otros" row with 3 is
     * appended; if the items reach or exceed count, no row is added. The constructor's list is
     * cleared and refilled, so it must be modifiable.
     */
    public void setList(List<InventoryStockDetailItem> list, int count) {
        int sum = count;
        this.list.clear();
        this.list.addAll(list);
        for (InventoryStockDetailItem item : list){
            sum = sum - item.getQty();
        }
        // Remaining quantity not covered by the listed items
        if(sum>0){
            this.list.add(new InventoryStockDetailItem(0L,"Otros",sum,0,0));
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public InventoryDetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        viewGroup = parent;
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new InventoryDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InventoryDetailViewHolder holder, int position) {
        InventoryStockDetailItem item = list.get(position);

        holder.description.setText(item.getDescription());

        // A minimum of zero or less means there is no target, so only the plain quantity is shown
        // and the bar is hidden; this also avoids dividing by zero.
        if (item.getMin() > 0) {
            holder.qty.setText(item.getQty() + "/" + item.getMin());

            holder.progressBar.setVisibility(View.VISIBLE);

            // mutate() gives this bar its own drawable state, so the color filter does not tint
            // other bars that share the same drawable.
            Drawable backgroundDrawable  = holder.progressBar.getProgressDrawable().mutate();
            // The ratio is capped at 100: qty 3 with min 8 gives 37.5, which falls in the second
            // band; qty 12 with min 8 gives 150, which is capped to 100.
            double porcentage = Math.min((item.getQty() / (double)item.getMin()) * 100.0, 100);

            int color = Color.RED;

            // Bands: 25 or less stays red; above 25 up to 50, above 50 up to 75, above 75 below
            // 100, and exactly 100 each get their own color.
            if (porcentage > 25 && porcentage <= 50) {
                color = Color.rgb(231,131,19);
            }
            else if (porcentage > 50 && porcentage <= 75) {
                color = Color.rgb(231,214,19);
            }
            else if (porcentage > 75 && porcentage < 100) {
                color = Color.rgb(181,231,19);
            }
            else if (porcentage == 100) {
                color = Color.rgb(84,231,19);
            }

            backgroundDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            holder.progressBar.setProgressDrawable(backgroundDrawable);

            // The cast truncates, so 37.5 shows as 37.
            holder.progressBar.setProgress((int) porcentage);
        } else {
            holder.qty.setText(String.valueOf(item.getQty()));
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int id) {
        // RecyclerView uses this id only when stable ids are enabled.
        return list.get(id).getId();
    }

    /**
     * An out-of-range position throws IndexOutOfBoundsException at list.get. Otherwise it removes
     * that row and signals only that removal instead of a full refresh.
     */
    public void remove(int position) {
        InventoryStockDetailItem item = list.get(position);
        if (list.contains(item)) {
            list.remove(position);
            notifyItemRemoved(position);
        }
    }

    public Object getItem(int position) {
        return list.get(position);
    }


    /**
     * Looks up the three row views once, when the holder is created.
     */
    static class InventoryDetailViewHolder extends RecyclerView.ViewHolder {
        TextView description;
        TextView qty;
        ProgressBar progressBar;
        InventoryDetailViewHolder(View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.inventory_detail_type_item);
            qty = itemView.findViewById(R.id.inventory_detail_qty);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }
}
