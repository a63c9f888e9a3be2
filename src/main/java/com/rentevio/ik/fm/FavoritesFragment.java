/*
 * Shows the saved favorites as a vertical grid whose column count depends on screen width, and
 * lets the user open, remove or clear them. A long click puts the adapter into edit mode: clicks
 * then remove entries, the clear action is hidden, and Back leaves edit mode. Clearing asks for
 * confirmation in a dialog that reports back to this fragment, and the positive button empties the
 * shared Favorites instance. Opening an entry hands the file to the hosting context if it
 * implements OnOpenFileListener. If the file no longer exists, a Snackbar is shown instead.
 */
package com.rentevio.ik.fm;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.rentevio.ik.BaseFragment;
import com.rentevio.ik.IRemoteControl;
import com.rentevio.ik.R;

import java.io.File;

public class FavoritesFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, IPositiveButtonDialogListener {

    private FavoritesAdapter adapter;
    private ActionBar actionBar;

    /**
     * Columns are 144dp tiles fitting beside the menu, floored by integer division. At density 2,
     * a 1920px screen and a 320px menu: (1920 - 320) / 288 = 5 columns. A narrower screen still
     * gets one column.
     */
    private int getNumColumns() {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int itemWidth = Math.round(144 * dm.density);
        int menuWidth = res.getDimensionPixelSize(R.dimen.rentevio__menu_min_width);
        return Math.max(1, (dm.widthPixels - menuWidth) / itemWidth);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would never receive onCreateOptionsMenu or
        // onPrepareOptionsMenu, so the clear action would not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        GridLayoutManager layoutManager = new GridLayoutManager(context, getNumColumns());
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // The adapter is only created here, and the menu, back, click and update callbacks all
        // dereference it, so they rely on the view having been created first.
        adapter = new FavoritesAdapter(this);
        RecyclerView filesView = (RecyclerView) inflater.inflate(R.layout.rentevio__recyclerview, container, false);
        filesView.setLayoutManager(layoutManager);
        filesView.setAdapter(adapter);
        return filesView;
    }

    /**
     * actionBar is only filled in onCreateOptionsMenu, so until the menu has been built this call
     * does nothing.
     */
    private void invalidateOptionsMenu() {
        if (actionBar != null) {
            actionBar.invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.rentevio__menu_favorites, menu);
        Activity activity = getActivity();
        if (activity != null && activity instanceof AppCompatActivity) {
            // The action bar is kept so that entering or leaving edit mode can ask it to rebuild
            // the menu, which runs onPrepareOptionsMenu again.
            actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_clear);
        if (item != null) {
            // The clear action is hidden while editing and shown again after edit mode ends and
            // the menu is invalidated.
            item.setVisible(!adapter.isEditMode());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (R.id.action_clear == id) {
            // The dialog is targeted at this fragment with request code R.id.action_clear, so its
            // positive button arrives in onPositiveButtonClicked with that same code.
            SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.rentevio__message_clear_favorites)
                    .setPositiveButtonText(android.R.string.ok)
                    .setTargetFragment(this, R.id.action_clear)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUpdateUI(final IRemoteControl remoteControl) {
        super.onUpdateUI(remoteControl);
        // Rebinds every item whenever the base fragment reports a remote-control update.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the Back press, so the first Back only leaves edit mode and a
        // second Back goes to the base handling.
        if (adapter.isEditMode()) {
            adapter.setEditMode(false);
            invalidateOptionsMenu();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Only the clear-favorites dialog is handled; other request codes are ignored.
        if (requestCode == R.id.action_clear) {
            Favorites.getInstance().clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is ignored: a long click on any item switches the whole grid into edit
        // mode.
        adapter.setEditMode(true);
        invalidateOptionsMenu();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter.isEditMode()) {
            // While editing, a click removes the entry instead of opening it.
            adapter.remove(position);
        } else {
            String path = adapter.getItem(position).path;
            File file = new File(path);
            // Existence is checked at click time because a favorite can point to a file deleted
            // since it was saved.
            if (file.exists()) {
                Context context = view.getContext();
                // If the context does not implement the listener, the click on an existing file
                // does nothing.
                if (context instanceof OnOpenFileListener) {
                    OnOpenFileListener listener = (OnOpenFileListener) context;
                    listener.onOpenFile(file);
                }
            } else {
                // The Snackbar is anchored to the activity's content view; if that view is
                // missing, the message is skipped.
                View v = getActivity().findViewById(android.R.id.content);
                if (v == null) {
                    return;
                }
                Snackbar.make(v, R.string.rentevio__file_not_found, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Implemented by the hosting context to receive a favorite file that exists on disk.
     */
    public interface OnOpenFileListener {
        void onOpenFile(File file);
    }
}
