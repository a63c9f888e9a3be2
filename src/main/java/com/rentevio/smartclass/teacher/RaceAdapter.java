/*
 * Keeps the race responders after the champion, in arrival order, and shows them as cards with
 * name, formatted time and a photo that Glide loads through the same mask as the champion icon.
 * The list grows without limit, but at most ten cards are bound. getItems still exposes every
 * entry to the race upload.
 */
package com.rentevio.smartclass.teacher;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.transformation.MaskTransformation;

import java.util.ArrayList;
import java.util.List;

public class RaceAdapter extends RecyclerView.Adapter<RaceAdapter.ViewHolder> {

    private final List<RaceItem> data = new ArrayList<>();

    RaceAdapter() {
    }

    /**
     * Returns the live backing list, not a copy, so the race upload sees every stored item,
     * including those beyond the tenth.
     */
    List<RaceItem> getItems() {
        return data;
    }

    void addItem(String uid, String name, String icon, String time) {
        final RaceItem item = new RaceItem();
        item.uid = uid;
        item.name = name;
        item.icon = icon;
        item.time = time;
        data.add(item);
        // Each addition redraws the whole grid rather than inserting a single card.
        notifyDataSetChanged();
    }

    void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With 13 results only positions 0 to 9 exist, so onBindViewHolder never reads past the
        // tenth item. The remaining three are still uploaded.
        return Math.min(10, data.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_race_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final RaceItem rc = data.get(position);
        holder.itemView.setTag(position);
        holder.name.setText(rc.name);
        holder.time.setText(rc.time);
        final RequestOptions options = new RequestOptions()
                .centerInside()
                .placeholder(R.mipmap.ic_race_icon)
                .error(R.mipmap.ic_race_icon)
                .transform(new MaskTransformation(holder.icon.getContext(), R.mipmap.ic_race_icon_mask));
        // Both placeholder and error fall back to the race icon, so a missing or failed photo
        // still shows the default image.
        Glide.with(holder.itemView.getContext())
                .load(rc.icon)
                .apply(options)
                .into(holder.icon);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView time;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            time = itemView.findViewById(R.id.time);
        }
    }

    /**
     * Plain holder for one responder: uid, display name, photo location passed to Glide, and the
     * formatted time string.
     */
    static final class RaceItem {
        String uid;
        String name;
        String icon;
        String time;
    }
}
