/*
 * Lists tag reads in a RecyclerView while locating assets. Each row shows a short EPC, a
 * background that depends on whether it is selected, and a progress bar tinted from the item's
 * percentage through LocateColorHelper. Clicks go out through OnItemClickListener: tapping the row
 * reports the item, and tapping its image reports the asset id. setList refills the constructor's
 * list in place, and onBindViewHolder reads colors through the context captured in
 * onCreateViewHolder.
 */
package com.fendatro.android.assetcontrol.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.helpers.LocateColorHelper;
import com.fendatro.android.assetcontrol.listitems.LocateDetailItem;

import java.util.List;

public class LocateDetailAdapter extends RecyclerView.Adapter<LocateDetailAdapter.LocateDetailViewHolder>{
    private List<LocateDetailItem> list;
    /**
     * Set in onCreateViewHolder; onBindViewHolder depends on it, which holds because RecyclerView
     * creates a holder before binding it.
     */
    private Context context;
    private final OnItemClickListener listener;

    public LocateDetailAdapter(List<LocateDetailItem> list, OnItemClickListener listener){
        this.listener = listener;
        this.list = list;
    }

    public interface OnItemClickListener{
        void onItemClick(LocateDetailItem item);
        void onDetailClick(long assetId);
    }

    public void setList(List<LocateDetailItem> list){
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position){
        return R.layout.item_locate_detail;
    }

    @Override
    public long getItemId(int position){
        // The id comes from the item's hashCode, so items with equal hashes share an id, and an
        // item whose hash-relevant fields change gets a new id.
        return list.get(position).hashCode();
    }

    @NonNull
    @Override
    public LocateDetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType,parent,false);
        return new LocateDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LocateDetailViewHolder holder, int position){
        LocateDetailItem item = list.get(position);
        holder.shortEpc.setText(item.getShortEpc());
        // Binding sets fresh listeners, replacing those left by the item a reused holder showed
        // before, so clicks report the item now on screen.
        holder.bind(item, listener);
        // Both branches set a color because holders are reused; without the else branch, a reused
        // row would keep the white background of an earlier selected item.
        if (item.isSelected) {
            holder.linearLayout.setBackgroundColor(context.getColor(R.color.white));
        }
        else {
            holder.linearLayout.setBackgroundColor(context.getColor(R.color.colorBackLight));
        }

        // Only the second entry of the returned array is used here, as the bar's tint.
        int[] colors = LocateColorHelper.getGraphicColors(item.getPorcentage());

        // mutate() keeps the tint on this bar's own drawable instead of every bar sharing it.
        Drawable backgroundProgressbar = holder.progressBar.getProgressDrawable().mutate();
        backgroundProgressbar.setColorFilter(colors[1], PorterDuff.Mode.SRC_IN);
        holder.progressBar.setProgressDrawable(backgroundProgressbar);
    }

    @Override
    public int getItemCount(){
        return list.size();
    }

    public Object getItem(int id){
        return list.get(id);
    }

    static class LocateDetailViewHolder extends RecyclerView.ViewHolder{
        TextView shortEpc;
        ProgressBar progressBar;
        LinearLayout linearLayout;
        ImageView imageView;

        LocateDetailViewHolder(View view){
            super(view);

            shortEpc = view.findViewById(R.id.text_epc);
            progressBar = view.findViewById(R.id.locate_item_progressbar);
            linearLayout = view.findViewById(R.id.item_locate_detail_linearlayout);
            imageView = view.findViewById(R.id.detail_imageview);
        }

        /**
         * The anonymous listeners capture the final item and listener, so each click reports the
         * values from the latest bind.
         */
        private void bind(final LocateDetailItem item, final OnItemClickListener listener){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDetailClick(item.getAssetId());
                }
            });
        }
    }
}
