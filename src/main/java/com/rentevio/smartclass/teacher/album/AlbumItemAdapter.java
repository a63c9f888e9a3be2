/*
 * Binds `AlbumItem`s to `album_item` views in a `RecyclerView`. The adapter is the click listener
 * of every item view, reads the bound position from the view's tag and forwards valid clicks to
 * the registered `AlbumItemClickListener`. Thumbnails load through Glide, scoped to a fragment
 * held by a soft reference, and the name and duration labels are hidden unless `showDetails` is
 * set.
 */
package com.rentevio.smartclass.teacher.album;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.smartclass.teacher.R;

import java.lang.ref.SoftReference;
import java.util.List;

class AlbumItemAdapter extends RecyclerView.Adapter<AlbumItemAdapter.ViewHolder> implements View.OnClickListener {

    private final List<AlbumItem> data;
    /**
     * A soft reference keeps the adapter from holding the fragment in memory. Once the reference
     * is cleared, thumbnails simply stop loading.
     */
    private SoftReference<Fragment> sContext;
    private final boolean showDetails;
    private final int placeHolder;
    private AlbumItemClickListener listener;

    AlbumItemAdapter(@NonNull Fragment context, @NonNull List<AlbumItem> data, int placeHolder, boolean showDetails) {
        this.sContext = new SoftReference<>(context);
        this.showDetails = showDetails;
        this.placeHolder = placeHolder;
        this.data = data;
    }

    void setAlbumItemClickListener(AlbumItemClickListener l) {
        this.listener = l;
    }

    @Override
    public void onClick(View v) {
        // The position comes from the tag set in `onBindViewHolder`; the range check drops clicks
        // whose tag no longer fits the list.
        if (v.getTag() instanceof Integer) {
            final int position = (Integer) v.getTag();
            if (position >= 0 && position < data.size()) {
                if (listener != null) {
                    listener.onAlbumItemClick(data, position);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = View.inflate(parent.getContext(), R.layout.album_item, null);
        root.setOnClickListener(this);
        ViewHolder holder = new ViewHolder(root);
        // `showDetails` is final, so each holder's label visibility is decided once, when the
        // holder is created.
        if (!showDetails) {
            holder.name.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AlbumItem item = data.get(position);
        // Holders are recycled, so the tag must be rewritten on every bind to point at the current
        // position.
        holder.itemView.setTag(position);
        holder.name.setText(item.name);
        holder.time.setText(item.duration);
        Fragment f = sContext.get();
        if (f != null) {
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(placeHolder)
                    .error(R.drawable.ic_load_image_error);

            // `Glide.with(fragment)` ties the request to the fragment's lifecycle. The placeholder
            // shows while loading and the error drawable replaces it on failure.
            Glide.with(f).load(item.thumbnail).apply(options).into(holder.image);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        TextView time;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.thumbnail);
            name = (TextView) itemView.findViewById(R.id.name);
            time = (TextView) itemView.findViewById(R.id.time);
        }
    }
}
