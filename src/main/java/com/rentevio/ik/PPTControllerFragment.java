/*
 * Shows the current PPT's page thumbnails as a horizontal strip, and a tap on one moves the remote
 * presentation to that page. onUpdateUI registers the fragment as the thumbnail listener and draws
 * the current state, and onPause unregisters it, so changes only arrive between those two calls.
 * Page numbers from the remote control are 1-based: they become 0-based positions here and go back
 * to 1-based when a thumbnail is clicked. Each refresh builds a new adapter instead of updating
 * the old one.
 */
package com.rentevio.ik;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.SoftReference;

public class PPTControllerFragment extends BaseFragment implements OnPPTThumbnailsChangedListener {

    private RecyclerView gallery;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rentevio__fragment_ppt_controller, container, false);
        gallery = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        gallery.setLayoutManager(layoutManager);
        return view;
    }

    @Override
    protected void onUpdateUI(IRemoteControl remoteControl) {
        super.onUpdateUI(remoteControl);
        remoteControl.setOnPPTThumbnailsChangedListener(this);
        // getPPTCurrentPage is 1-based; a value of 0 becomes -1, which showThumbnails treats as no
        // selection, with no highlight and no scroll.
        showThumbnails(remoteControl.getPPTThumbnails(), remoteControl.getPPTCurrentPage() - 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            // After this, thumbnail changes no longer reach this fragment or its gallery until
            // onUpdateUI registers it again.
            remoteControl.setOnPPTThumbnailsChangedListener(null);
        }
    }

    @Override
    public void onPPTThumbnailsChanged(String[] thumbnails, int pageNo) {
        showThumbnails(thumbnails, pageNo - 1);
    }

    private void showThumbnails(String[] thumbnails, int pageNo) {
        // Detaching first means a null thumbnails array leaves the strip empty instead of still
        // showing the previous deck.
        gallery.setAdapter(null);
        if (thumbnails != null) {
            ThumbnailAdapter adapter = new ThumbnailAdapter(this, thumbnails, pageNo);
            gallery.setAdapter(adapter);
            if (pageNo >= 0) {
                final float density = getDisplayDensity();
                // 每个item按256dp计算的像素宽度
                int width = Math.round(128 * 2 * density);
                // 屏幕可容纳的item数目的一半，作为前后偏移量，让当前页尽量居中
                int offset = getResources().getDisplayMetrics().widthPixels / width / 2;
                // Steps back by the offset so the current page lands near the middle; e.g. a 1080
                // px screen at density 2 gives width 512, offset 1080/512/2 = 1, so page index 5
                // scrolls to 4.
                pageNo -= offset;
                gallery.scrollToPosition(pageNo);
            }
        }
    }

    /**
     * Holds the fragment only through a SoftReference, and Glide loads are skipped once it has
     * been collected; clicks go straight to Config's current remote control.
     */
    private static class ThumbnailAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

        private SoftReference<PPTControllerFragment> sFragment;
        private String[] thumbnails;
        private int selectedPosition;

        ThumbnailAdapter(PPTControllerFragment f, @Nullable String[] thumbnails, int selectedPosition) {
            this.sFragment = new SoftReference<>(f);
            this.thumbnails = thumbnails;
            this.selectedPosition = selectedPosition;
        }

        @Override
        public void onClick(View v) {
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null && remoteControl.isOnline()) {
                // The tag is the 0-based position set in onBindViewHolder, so adding 1 sends the
                // 1-based page number; clicks while offline are ignored.
                remoteControl.showPPTPage(((int) v.getTag()) + 1);
            }
        }

        @Override
        public int getItemCount() {
            // showThumbnails only builds an adapter for a non-null array, so thumbnails is never
            // null here.
            return thumbnails.length;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = View.inflate(parent.getContext(), R.layout.rentevio__item_ppt_thumbnail, null);
            v.setOnClickListener(this);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.itemView.setTag(position);
            // The label shows the 1-based page number, e.g. position 0 reads "1".
            holder.name.setText(String.valueOf(position + 1));

            // The activated state marks the selected page; a selectedPosition of -1 matches no
            // item.
            holder.image.setActivated(selectedPosition == position);

            PPTControllerFragment f = sFragment.get();
            if (f != null) {
                RequestOptions options = new RequestOptions().fitCenter()
                        .placeholder(R.drawable.ic_load_image_default)
                        .error(R.drawable.ic_load_image_error);
                // Shows the placeholder while the thumbnail URI loads and the error drawable if
                // loading fails.
                Glide.with(f).load(Uri.parse(thumbnails[position])).apply(options).into(holder.image);
            }
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }

}
