/*
 * Binds a list of FileInfo rows to a RecyclerView in list or grid layout, with optional selection
 * checkboxes and favourite stars. Each bind stores the row position as the tag of the row and of
 * its favourite view. onClick and onLongClick read that tag back and either toggle the Favorites
 * singleton or forward the position to the hosting fragment when it implements the AdapterView
 * item listeners. The multiSelect, onlySelectFile and favoritesEnabled flags decide checkbox and
 * star visibility, with the same rules in onBindViewHolder and updateItem.
 */
package com.rentevio.ik.fm;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.rentevio.common.utils.Util;
import com.rentevio.ik.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

final class FileViewAdapter extends RecyclerView.Adapter<FileViewAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    private static final String B_FORMAT = "%d B";
    private static final String KB_FORMAT = "%.1f KB";
    private static final String MB_FORMAT = "%.2f MB";
    private static final String EMPTY = "0 B";

    private List<FileInfo> items = new ArrayList<>();

    /**
     * Held softly so the adapter does not keep the fragment alive. Every use checks for null and
     * then skips click forwarding or image loading.
     */
    private SoftReference<Fragment> sFragment;

    private boolean multiSelect;
    private boolean onlySelectFile;
    private boolean favoritesEnabled;
    private boolean gridMode;

    FileViewAdapter(Fragment fragment, boolean favoritesEnabled, boolean gridMode) {
        this.sFragment = new SoftReference<>(fragment);
        this.favoritesEnabled = favoritesEnabled;
        this.gridMode = gridMode;
    }

    boolean isGridMode() {
        return gridMode;
    }

    void setOnlySelectFile(boolean onlySelectFile) {
        this.onlySelectFile = onlySelectFile;
    }

    boolean isOnlySelectFile() {
        return onlySelectFile;
    }

    /**
     * Rebinds all rows so checkboxes and stars switch visibility at once.
     */
    void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies the references into the adapter's own list, so later changes to the caller's list do
     * not show until setData is called again.
     */
    public void setData(List<FileInfo> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    public FileInfo getItem(int position) {
        return items.get(position);
    }

    /**
     * Refreshes one on-screen row without a rebind, using the position tag set in
     * onBindViewHolder, so the view must already be bound. Its checkbox and star rules mirror
     * onBindViewHolder, so change both together.
     */
    void updateItem(View itemView) {
        FileInfo item = items.get((Integer) itemView.getTag());
        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        if (multiSelect) {
            checkBox.setChecked(item.isSelected());
            // With onlySelectFile set, directories get no checkbox and only files appear
            // selectable.
            checkBox.setVisibility(!(onlySelectFile && item.isDirectory()) ? View.VISIBLE : View.GONE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        View favourite = itemView.findViewById(R.id.favourite);
        if (favoritesEnabled && !multiSelect && !item.isDirectory()) {
            favourite.setVisibility(View.VISIBLE);
            favourite.setActivated(Favorites.getInstance().contains(item));
        } else {
            favourite.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        // A tag can point past the end when clear or setData shrinks the list before the row is
        // rebound, and such clicks are ignored.
        if (position < items.size()) {
            int id = v.getId();
            if (id == R.id.favourite) {
                FileInfo item = items.get(position);
                // The activated state mirrors membership in Favorites, so flipping it while adding
                // or removing the item keeps the two in step without a rebind.
                if (v.isActivated()) {
                    v.setActivated(false);
                    Favorites.getInstance().remove(item);
                } else {
                    v.setActivated(true);
                    Favorites.getInstance().add(item);
                }
            } else {
                Fragment fragment = sFragment.get();
                // No AdapterView exists here, so the parent argument is null and listeners must
                // rely only on the view and position.
                if (fragment != null && (fragment instanceof AdapterView.OnItemClickListener)) {
                    ((AdapterView.OnItemClickListener) fragment).onItemClick(null, v, position, getItemId(position));
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = (int) v.getTag();
        if (position < items.size()) {
            Fragment fragment = sFragment.get();
            if (fragment != null && (fragment instanceof AdapterView.OnItemLongClickListener)) {
                ((AdapterView.OnItemLongClickListener) fragment).onItemLongClick(null, v, position, getItemId(position));
            }
        }
        // Returning true consumes the long press, so the row's click listener does not also fire.
        return true;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = View.inflate(viewGroup.getContext(), isGridMode() ? R.layout.rentevio__item_file_info2 : R.layout.rentevio__item_file_info, null);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        ViewHolder viewHolder = new ViewHolder(view);
        // The star shares this listener, and onClick tells it apart from the row by view id.
        viewHolder.favourite.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        FileInfo item = items.get(position);
        // Holders are recycled, so the tag must be reset to the current position on every bind.
        viewHolder.itemView.setTag(position);
        viewHolder.favourite.setTag(viewHolder.itemView.getTag());
        viewHolder.name.setText(item.getName());
        Fragment fragment = sFragment.get();
        if (fragment != null) {
            final int defaultIcon = FileUtil.getMIMETypeIcon(item);
            RequestOptions options = new RequestOptions()
                    .placeholder(defaultIcon)
                    .error(defaultIcon)
                    .centerCrop();
            // Only image and video icons load the real thumbnail. Other types load their icon
            // resource through Glide too, which also replaces any thumbnail request still tied to
            // this recycled ImageView.
            if (R.mipmap.rentevio__icon_image == defaultIcon || R.mipmap.rentevio__icon_video == defaultIcon || R.mipmap.rentevio__icon_mp4 == defaultIcon) {
                // The signature keys the cache on the modification time, so an edited file gets a
                // fresh thumbnail. A time of 0 or less leaves the default cache key.
                if (item.dateModified > 0) {
                    options = options.signature(new MediaStoreSignature("", item.dateModified, 0));
                }
                Glide.with(fragment).load(item.getThumbnail()).apply(options).into(viewHolder.image);
            } else {
                Glide.with(fragment).load(Util.resourceIdToUri(viewHolder.image.getContext(), defaultIcon)).apply(options).into(viewHolder.image);
            }
        }
        if (item.isDirectory()) {
            // Directories show their child count, blank when it is zero, and files show a
            // formatted size.
            viewHolder.info.setText(item.count > 0 ? String.valueOf(item.count) : "");
        } else {
            viewHolder.info.setText(formatFileSize(item.size));
        }
        if (multiSelect) {
            viewHolder.checkBox.setChecked(item.isSelected());
            viewHolder.checkBox.setVisibility(!(onlySelectFile && item.isDirectory()) ? View.VISIBLE : View.GONE);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        if (favoritesEnabled && !multiSelect && !item.isDirectory()) {
            viewHolder.favourite.setVisibility(View.VISIBLE);
            viewHolder.favourite.setActivated(Favorites.getInstance().contains(item));
        } else {
            viewHolder.favourite.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Uses the same thresholds as FileUtil.formatFileSize, so 1536 gives "1.5 KB". It omits
     * Locale.US, so the decimal separator follows the device locale and may be a comma.
     */
    private static String formatFileSize(long size) {
        if (size > 1048576L) {
            return String.format(MB_FORMAT, size / 1024f / 1024f);
        }
        if (size > 1024) {
            return String.format(KB_FORMAT, size / 1024f);
        }
        if (size > 0) {
            return String.format(B_FORMAT, (int) size);
        }
        return EMPTY;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView name, info;
        private CheckBox checkBox;
        private View favourite;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
            info = (TextView) itemView.findViewById(R.id.info);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            // The checkbox ignores taps and focus so touches reach the row's click listener. Its
            // checked state is set only from item.isSelected() during binding.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            favourite = itemView.findViewById(R.id.favourite);
        }
    }
}
