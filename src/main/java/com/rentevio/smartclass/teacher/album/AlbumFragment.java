/*
 * Shows a list of `AlbumItem`s as a vertical grid of thumbnails. `create` sorts the list in place
 * and stores it in a static field, while the attached `Bundle` stays empty; `onCreateView`
 * requires that bundle to be non-null before building the grid. The column count comes from the
 * screen width divided by a thumbnail dimension, and an `AlbumItemAdapter` fills the grid. A tap
 * is passed to the hosting context if it implements `AlbumItemClickListener`; otherwise the item's
 * url is opened with `FileManager`.
 */
package com.rentevio.smartclass.teacher.album;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentevio.smartclass.teacher.R;
import com.rentevio.smartclass.teacher.utils.FileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumFragment extends Fragment implements AlbumItemClickListener {
    private static final String ARG_DATA = "data";
    /**
     * Shared by all instances: each `create` call overwrites it, so any fragment whose view is
     * created later shows the most recent list.
     */
    private static ArrayList<AlbumItem> data;

    public static AlbumFragment create(ArrayList<AlbumItem> data) {
        // Sorts the caller's own list with `AlbumItem.compareTo`, so the caller sees the new order
        // too.
        Collections.sort(data);
        Bundle args = new Bundle();
        AlbumFragment.data = data;
        AlbumFragment fragment = new AlbumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private AlbumItemAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.album_fragment, container, false);
        Bundle args = getArguments();
        // Only fragments built through `create` have arguments; any other instance shows an empty
        // layout.
        if (args != null) {
            List<AlbumItem> data = AlbumFragment.data;
            if (data != null && data.size() > 0) {
                RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
                Resources res = getResources();
                // The first item's type decides the placeholder, cell size and detail labels for
                // the whole list.
                boolean isVideo = data.get(0).mimeType.startsWith("video");

                int placeHolder = isVideo ? R.mipmap.rentevio__icon_video : R.mipmap.rentevio__icon_image;
                // Video cells use `video_thumbnail_width` and image cells use
                // `video_thumbnail_height`. Integer division gives the span count, for example
                // 1080 px / 300 px = 3 columns. The cell dimension must not exceed the screen
                // width, because `GridLayoutManager` requires at least one span.
                int itemWidth = res.getDimensionPixelSize(isVideo ? R.dimen.video_thumbnail_width : R.dimen.video_thumbnail_height);
                int rowWidth = res.getDisplayMetrics().widthPixels;
                int rowItemCount = rowWidth / itemWidth;
                int rowItemSpace = res.getDimensionPixelSize(R.dimen.item_horizontal_space);
                int columnItemSpace = res.getDimensionPixelSize(R.dimen.item_vertical_space);
                GridLayoutManager layoutManager = new GridLayoutManager(getContext(), rowItemCount);
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.addItemDecoration(new SpaceItemDecoration(rowItemCount, rowItemSpace, columnItemSpace));
                // Focus is requested so the grid can be navigated with keys or a remote without a
                // touch first.
                recyclerView.setFocusableInTouchMode(true);
                recyclerView.requestFocus();

                adapter = new AlbumItemAdapter(this, data, placeHolder, isVideo);
                adapter.setAlbumItemClickListener(this);
                recyclerView.setAdapter(adapter);
            }
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // Detaching the listener stops the adapter from calling back into this fragment once
            // its view is gone.
            adapter.setAlbumItemClickListener(null);
        }
    }

    @Override
    public void onAlbumItemClick(List<AlbumItem> data, int position) {
        final Context context = getContext();
        if (context != null) {
            // A host activity that listens takes precedence over opening the file directly.
            if (context instanceof AlbumItemClickListener) {
                ((AlbumItemClickListener) context).onAlbumItemClick(data, position);
            } else {
                Uri uri = Uri.parse(data.get(position).url);
                FileManager.openUri(context, uri);
            }
        }
    }
}
