/*
 * Shows the favorites in a RecyclerView by reading the list held by Favorites directly, not a
 * copy. Each row stores its position as its view tag, and clicks and long clicks read that tag and
 * forward it to the FavoritesFragment's item-click methods with a null parent. The fragment is
 * held through a SoftReference, so events and image loads are skipped once it has been cleared.
 * Edit mode only changes whether each row's icon is visible.
 */
package com.rentevio.ik.fm;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.rentevio.common.utils.Util;
import com.rentevio.ik.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;

final class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        ImageView icon;

        TextView text;


        ViewHolder(View itemView) {
            super(itemView);
            image = ((ImageView) itemView.findViewById(R.id.image));
            icon = ((ImageView) itemView.findViewById(R.id.icon));
            text = ((TextView) itemView.findViewById(R.id.text));
        }
    }

    private SoftReference<FavoritesFragment> sFragment;

    private List<Favorites.Item> data;

    private boolean editMode;

    FavoritesAdapter(FavoritesFragment fragment) {
        sFragment = new SoftReference<>(fragment);
        // This is the same list object that Favorites changes, so remove only needs a notify
        // afterwards.
        data = Favorites.getInstance().getData();
    }

    boolean isEditMode() {
        return editMode;
    }

    void setEditMode(boolean editMode) {
        if (this.editMode != editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }
    }

    /**
     * The adapter position matches the index in Favorites' list because both use the same list.
     */
    public void remove(int position) {
        Favorites.getInstance().remove(position);
        notifyDataSetChanged();
    }

    public Favorites.Item getItem(int position) {
        return data.get(position);
    }

    @Override
    public void onClick(View v) {
        FavoritesFragment fragment = sFragment.get();
        if (fragment != null) {
            // onBindViewHolder sets the tag; the full notifyDataSetChanged after each change
            // rebinds the rows, so tags keep matching positions.
            int position = ((Integer) v.getTag());
            fragment.onItemClick(null, v, position, getItemId(position));
        }
    }

    @Override
    public boolean onLongClick(View v) {
        FavoritesFragment fragment = sFragment.get();
        if (fragment != null) {
            int position = ((Integer) v.getTag());
            fragment.onItemLongClick(null, v, position, getItemId(position));
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so layout params declared on the layout's root are not
        // applied.
        View view = View.inflate(parent.getContext(), R.layout.rentevio__item_favorite, null);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Favorites.Item item = data.get(position);
        viewHolder.itemView.setTag(Integer.valueOf(position));
        viewHolder.icon.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        viewHolder.text.setText(item.name);
        Fragment fragment = sFragment.get();
        if (fragment != null) {
            String path = item.path;
            // The icon is chosen from the path's suffix and serves as both the placeholder and the
            // error image.
            int res = FileUtil.getMIMETypeIcon(FileUtil.getFileSuffix(path));
            RequestOptions options = new RequestOptions()
                    .placeholder(res)
                    .error(res)
                    .centerCrop();
            // For image and video icons the file itself is loaded, and a signature built from its
            // last-modified time makes Glide treat a changed file as a new cache entry. Other
            // types show the icon resource, loaded as a URI.
            if (R.mipmap.rentevio__icon_image == res || R.mipmap.rentevio__icon_video == res || R.mipmap.rentevio__icon_mp4 == res) {
                File file = new File(path);
                options = options.signature(new MediaStoreSignature("", file.lastModified(), 0));
                Glide.with(fragment).load(file).apply(options).into(viewHolder.image);
            } else {
                Glide.with(fragment).load(Util.resourceIdToUri(viewHolder.image.getContext(), res)).apply(options).into(viewHolder.image);
            }
        }
    }

}
