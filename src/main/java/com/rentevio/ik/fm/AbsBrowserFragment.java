/*
 * Browses a local directory tree in a RecyclerView: a click opens a folder or a file, and a long
 * press or the arguments switch on multi-select, while the Back key walks a stack of visited
 * directories. Setup comes from saved state first, then from fields kept on this instance, then
 * from the arguments, and all three feed init, which builds the filter and the adapter, picks a
 * list or grid layout and loads the start directory. Every listing goes through viewFiles, which
 * pushes the previous directory onto directoryHistory, records currentDirectory and lists through
 * getFiles, either on an AsyncTask or inline. A listing that arrives while the fragment is not
 * resumed waits in pendingData until onResume. The hosting activity hears of mode changes and
 * selection changes, and can take over open and context-menu actions, through optional listener
 * interfaces; subclasses adjust behavior through createFileFilter, enableAsyncLoad and
 * enableFavorites.
 */
package com.rentevio.ik.fm;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.rentevio.ik.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public abstract class AbsBrowserFragment extends Fragment implements View.OnKeyListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Keys shared by the arguments and the saved state: onSaveInstanceState writes them and
     * onCreateView reads them back, so a restored fragment reopens at the directory it last
     * showed.
     */
    public static final String EXTRA_BOOLEAN_MULTI_SELECT_MODE = "multi_select_mode";
    public static final String EXTRA_STRING_ROOT_PATH = "root_path";
    public static final String EXTRA_STRING_INIT_PATH = "init_path";
    public static final String EXTRA_BOOLEAN_ONLY_SELECT_FILE = "only_select_file";
    public static final String EXTRA_INTEGER_COLUMNS = "columns";

    private RecyclerView filesView;
    private FileViewAdapter adapter;
    private FileFilter fileFilter;

    /**
     * Listing that finished while the fragment was not resumed; onResume hands it to the adapter
     * and onDestroyView drops it.
     */
    private List<FileInfo> pendingData;


    /**
     * Items chosen in multi-select mode; getFiles checks this list so entries stay marked when a
     * directory is listed again.
     */
    private List<FileInfo> selectedItems = new ArrayList<>();

    /**
     * Directories left behind while navigating; getRootPath treats the bottom entry as the root.
     */
    private Stack<String> directoryHistory = new Stack<>();

    private int numColumns;

    /**
     * True from onPreExecute to onPostExecute of an async listing; while it is set, viewFiles,
     * changeDirectory and Back navigation do nothing.
     */
    private boolean isLoading;

    /**
     * Directory last passed to viewFiles, or null before the first load; setMultiSelectMode does
     * nothing while it is null.
     */
    private String currentDirectory;

    private ProgressBar progressBar;

    private boolean isMultiSelect;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        FrameLayout root = new FrameLayout(getActivity());

        filesView = (RecyclerView) inflater.inflate(R.layout.rentevio__recyclerview, container, false);
        filesView.setLayoutManager(layoutManager);
        filesView.setOnKeyListener(this);
        filesView.setFocusable(true);
        filesView.setFocusableInTouchMode(true);
        filesView.requestFocus();

        // The middle branch runs when the view is recreated on an instance that still holds its
        // adapter: it restores grid mode if needed, reattaches the adapter and lists the current
        // directory again.
        if (savedInstanceState != null) {
            init(savedInstanceState.getString(EXTRA_STRING_ROOT_PATH), savedInstanceState.getString(EXTRA_STRING_INIT_PATH), savedInstanceState.getBoolean(EXTRA_BOOLEAN_MULTI_SELECT_MODE, false),
                    savedInstanceState.getBoolean(EXTRA_BOOLEAN_ONLY_SELECT_FILE, false), savedInstanceState.getInt(EXTRA_INTEGER_COLUMNS, 0));
        } else if (currentDirectory != null && adapter != null) {
            if (adapter.isGridMode()) {
                filesView.setLayoutManager(new GridLayoutManager(getContext(), numColumns));
            }
            filesView.setAdapter(adapter);
            viewFiles(currentDirectory);
        } else {
            Bundle data = getArguments();
            if (data != null) {
                init(data.getString(EXTRA_STRING_ROOT_PATH), data.getString(EXTRA_STRING_INIT_PATH), data.getBoolean(EXTRA_BOOLEAN_MULTI_SELECT_MODE, false),
                        data.getBoolean(EXTRA_BOOLEAN_ONLY_SELECT_FILE, false), data.getInt(EXTRA_INTEGER_COLUMNS, 0));
            } else {
                init(null, null, false, false, 0);
            }
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(filesView, lp);

        // Added after the list so it is drawn on top and centered; its visibility is later set by
        // the loader and again in onResume.
        progressBar = new ProgressBar(getActivity());
        progressBar.setVisibility(View.INVISIBLE);
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        root.addView(progressBar, lp);
        return root;
    }

    /**
     * An empty root becomes the file-system root, and columns above zero select grid mode with
     * that many columns. The start path is used only when it differs from the root and is an
     * existing directory, and the root is then pushed so that Back returns to it. Example on a
     * fresh instance: root /sdcard with initPath /sdcard/DCIM, which exists, gives history
     * [/sdcard] and current /sdcard/DCIM.
     */
    private void init(String rootPath, final String initPath, boolean multiSelect, boolean onlySelectFile, int columns) {
        if (TextUtils.isEmpty(rootPath)) {
            rootPath = File.separator;
        }
        // The filter is built for the root here; changeDirectory rebuilds it for each new target.
        fileFilter = createFileFilter(rootPath);
        adapter = new FileViewAdapter(this, enableFavorites(), columns > 0);
        adapter.setOnlySelectFile(onlySelectFile);

        isMultiSelect = multiSelect;
        numColumns = columns;
        // Starting in multi-select tells the activity through onSelectMode, just as
        // setMultiSelectMode does.
        if (isMultiSelect) {
            adapter.setMultiSelect(true);
            if (getActivity() instanceof OnWorkingModeChangedListener) {
                ((OnWorkingModeChangedListener) getActivity()).onSelectMode(this);
            }
        } else {
            adapter.setMultiSelect(false);
        }

        if (adapter.isGridMode()) {
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), numColumns);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            filesView.setLayoutManager(layoutManager);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            filesView.setLayoutManager(layoutManager);
        }

        filesView.setAdapter(adapter);
        if (TextUtils.isEmpty(initPath) || initPath.equals(rootPath)) {
            viewFiles(rootPath);
        } else {
            File file = new File(initPath);
            if (file.exists() && file.isDirectory()) {
                directoryHistory.push(rootPath);
                viewFiles(initPath);
            } else {
                viewFiles(rootPath);
            }
        }
    }

    public FileFilter getFileFilter() {
        return fileFilter;
    }

    /**
     * Collects the URIs of adapter items whose name suffix is one of FileUtil's supported image
     * types, in adapter order. Returns null rather than an empty array when there is no adapter,
     * when it is empty, or when it holds no images.
     */
    public Uri[] getRelatedImages() {
        if (adapter != null) {
            int count = adapter.getItemCount();
            if (count > 0) {
                List<Uri> uris = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    FileInfo info = adapter.getItem(i);
                    String suffix = FileUtil.getFileSuffix(info.getName());
                    if (FileUtil.contains(FileUtil.SUPPORT_IMAGE_TYPE_ARRAY, suffix)) {
                        uris.add(info.getUri());
                    }
                }
                if (uris.size() > 0) {
                    Uri[] data = new Uri[uris.size()];
                    uris.toArray(data);
                    return data;
                }
            }
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The root is the bottom history entry, or the current directory when the history is empty.
        outState.putString(EXTRA_STRING_ROOT_PATH, getRootPath());
        // The current directory is saved as the start path. A restore with root /sdcard and start
        // path /sdcard/DCIM therefore rebuilds history [/sdcard] through init.
        outState.putString(EXTRA_STRING_INIT_PATH, getCurrentDirectory());
        outState.putBoolean(EXTRA_BOOLEAN_MULTI_SELECT_MODE, isMultiSelectMode());
        outState.putBoolean(EXTRA_BOOLEAN_ONLY_SELECT_FILE, isOnlySelectFile());
        outState.putInt(EXTRA_INTEGER_COLUMNS, numColumns);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load can start or finish while the fragment is paused, so the progress bar state and
        // any parked listing are applied here.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        if (pendingData != null) {
            adapter.setData(pendingData);
            pendingData = null;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back first leaves multi-select mode, then walks the history. It is not consumed once the
        // history is empty, and is consumed but dropped while a listing loads.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (isMultiSelect) {
                setMultiSelectMode(false);
                return true;
            }
            if (isLoading) {
                return true;
            }
            if (!directoryHistory.isEmpty()) {
                // The popped entry is the directory to return to. The entry below it is popped
                // into currentDirectory only so that viewFiles pushes it back. Example: history
                // [/, /a] and current /a/b; popping gives /a, current becomes /, and viewFiles(/a)
                // pushes / again, leaving history [/] and current /a. With one entry left, current
                // becomes null, nothing is pushed, and the history ends up empty.
                String dir = directoryHistory.pop();
                if (directoryHistory.isEmpty()) {
                    setCurrentDirectory(null);
                } else {
                    setCurrentDirectory(directoryHistory.pop());
                }
                viewFiles(dir);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileInfo info = adapter.getItem(position);
        if (isMultiSelect) {
            // In file-only mode directories cannot be selected, so clicks on them are ignored
            // while multi-select is on.
            if (info.isDirectory() && adapter.isOnlySelectFile()) {
                return;
            }
            info.setSelected(!info.isSelected());
            if (info.isSelected()) {
                selectedItems.add(info);
            } else {
                selectedItems.remove(info);
            }
            notifySelectedItemChanged();
            // The clicked row view is passed to the adapter after its item's selected flag has
            // been toggled.
            adapter.updateItem(view);
        } else {
            if (info.isDirectory()) {
                // The folder is opened by its URI path through viewFiles, so the directory being
                // left is added to the history.
                viewFiles(info.getUri().getPath());
            } else {
                notifyOpenUri(view.getContext(), info.getUri());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The long press is always consumed; notifyShowContextMenu decides what it does.
        notifyShowContextMenu(view, adapter.getItem(position));
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pendingData = null;
    }

    /**
     * Hook for subclasses; the default null makes getFiles list every entry.
     */
    protected FileFilter createFileFilter(String currentDir) {
        return null;
    }

    private void notifySelectedItemChanged() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof OnSelectedItemChangedListener) {
            ((OnSelectedItemChangedListener) activity).onSelectedItemChanged(this);
        }
    }

    private void notifyOpenUri(Context context, Uri uri) {
        Activity activity = getActivity();
        // If an intercepting activity returns true, it handles the open itself; otherwise
        // FileUtil.openUri opens the file using the row's context.
        if (activity != null && activity instanceof OnInterceptActionListener) {
            if (((OnInterceptActionListener) activity).onOpenUri(uri)) {
                return;
            }
        }
        FileUtil.openUri(context, uri);
    }

    private void notifyShowContextMenu(View anchor, FileInfo fileInfo) {
        Activity activity = getActivity();
        // A listener returning true consumes the long press. Otherwise the press enters
        // multi-select with this item as the only selected one.
        if (activity != null && activity instanceof OnInterceptActionListener) {
            if (((OnInterceptActionListener) activity).onShowContextMenu(anchor, fileInfo)) {
                return;
            }
        }
        // A directory in file-only mode gets neither a menu nor a selection.
        if (fileInfo.isDirectory() && adapter.isOnlySelectFile()) {
            return;
        }

        setMultiSelectMode(true);
        // clearSelectedItems also notifies the activity and redraws the rows, so the previous
        // selection is gone before this item is added.
        clearSelectedItems();
        fileInfo.setSelected(true);
        selectedItems.add(fileInfo);
        notifySelectedItemChanged();
    }

    private String getRootPath() {
        return directoryHistory.empty() ? currentDirectory : directoryHistory.get(0);
    }

    private void setCurrentDirectory(String currentDirectory) {
        this.currentDirectory = currentDirectory;
    }

    public String getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * true           异步加载，后台线程加载目录
     * false           同步加载。UI线程加载目录
     *
     */
    protected boolean enableAsyncLoad() {
        return true;
    }

    /**
     * Default false; init passes it to the adapter it creates.
     */
    protected boolean enableFavorites() {
        return false;
    }

    /**
     * Runs on the loader thread when async loading is on. Returns an empty list when the directory
     * cannot be read or has no matching entries. Each subdirectory is listed with the same filter,
     * and it is dropped when that listing is empty or unreadable, so only non-empty folders
     * appear. Each file gets a count of 1 and its modification time. The result is sorted with
     * FileInfo.FileComparator.
     */
    protected List<FileInfo> getFiles(String dir) {
        File directory = new File(dir);
        File[] files;
        if (fileFilter != null) {
            files = directory.listFiles(fileFilter);
        } else {
            files = directory.listFiles();
        }

        if (files == null || files.length == 0) {
            return new ArrayList<>();
        }

        ArrayList<FileInfo> fileList = new ArrayList<>();
        File[] temp;
        for (File file : files) {
            FileInfo fileInfo = new FileInfo(Uri.fromFile(file), file.isDirectory());
            fileInfo.size = file.length();
            // Entries equal to an item in selectedItems are marked again, so a selection survives
            // reloads.
            fileInfo.setSelected(selectedItems.contains(fileInfo));
            if (fileInfo.isDirectory()) {
                if (fileFilter != null) {
                    temp = file.listFiles(fileFilter);
                } else {
                    temp = file.listFiles();
                }
                if (temp != null) {
                    fileInfo.count = temp.length;
                }
                if (fileInfo.count > 0) {
                    fileList.add(fileInfo);
                }
            } else {
                fileInfo.count = 1;
                fileInfo.dateModified = file.lastModified();
                fileList.add(fileInfo);
            }
        }
        Collections.sort(fileList, new FileInfo.FileComparator());
        return fileList;
    }

    /**
     * Ignored while another load runs. The previous directory is pushed only when it differs from
     * dir, so reloading the same directory adds no history. The async path clears the adapter
     * first, so the old listing is not shown while the new one loads.
     */
    protected void viewFiles(final String dir) {
        if (isLoading) {
            return;
        }
        String current = getCurrentDirectory();
        if (current != null && !current.equals(dir)) {
            directoryHistory.push(current);
        }
        setCurrentDirectory(dir);
        if (enableAsyncLoad()) {
            adapter.clear();
            new AsyncTask<String, Void, List<FileInfo>>() {

                @Override
                protected void onPreExecute() {
                    isLoading = true;
                    // isResumed guards the UI updates; a listing that finishes while the fragment
                    // is paused is parked in pendingData for onResume.
                    if (isResumed()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected List<FileInfo> doInBackground(String... params) {
                    return getFiles(params[0]);
                }

                @Override
                protected void onPostExecute(List<FileInfo> fileInfos) {
                    isLoading = false;
                    if (fileInfos != null) {
                        if (isResumed()) {
                            progressBar.setVisibility(View.INVISIBLE);
                            adapter.setData(fileInfos);
                            pendingData = null;
                        } else {
                            pendingData = fileInfos;
                        }
                    }
                }
            }.execute(dir);
        } else {
            // Synchronous path: getFiles runs on the calling thread.
            List<FileInfo> fileInfos = getFiles(dir);
            if (fileInfos != null) {
                adapter.setData(fileInfos);
                pendingData = null;
            }
        }
    }

    /**
     * Does nothing before any directory has been shown or when the mode is unchanged. Leaving the
     * mode clears the selection before the adapter and the activity are told.
     */
    public void setMultiSelectMode(boolean multiSelectMode) {
        String dir = getCurrentDirectory();
        if (dir == null) {
            return;
        }

        if (isMultiSelect != multiSelectMode) {
            if (multiSelectMode) {
                isMultiSelect = true;
                adapter.setMultiSelect(true);
                if (getActivity() instanceof OnWorkingModeChangedListener) {
                    ((OnWorkingModeChangedListener) getActivity()).onSelectMode(this);
                }
            } else {
                isMultiSelect = false;
                clearSelectedItems();
                adapter.setMultiSelect(false);
                if (getActivity() instanceof OnWorkingModeChangedListener) {
                    ((OnWorkingModeChangedListener) getActivity()).onBrowseMode(this);
                }
            }
        }
    }

    private boolean isOnlySelectFile() {
        return adapter.isOnlySelectFile();
    }

    public boolean isMultiSelectMode() {
        return isMultiSelect;
    }

    public void changeDirectory(String dir) {
        changeDirectory(dir, false);
    }

    public void changeDirectory(String dir, boolean clearHistory) {
        String cur = getCurrentDirectory();
        // Opening the current directory again, or any directory while a listing loads, does
        // nothing. Otherwise the filter is rebuilt and the selection dropped before loading.
        if (!isLoading && (cur == null || !cur.equals(dir))) {
            fileFilter = createFileFilter(dir);
            selectedItems.clear();
            viewFiles(dir);
            notifySelectedItemChanged();
            // The history is cleared after viewFiles, so the directory just left is dropped too
            // and Back has nothing to return to.
            if (clearHistory) {
                directoryHistory.clear();
            }
        }
    }

    /**
     * The target equals the current directory, so no history is pushed; this does nothing before a
     * directory is set or while a load runs.
     */
    public void reload() {
        String dir = getCurrentDirectory();
        if (dir != null) {
            viewFiles(dir);
        }
    }

    public void clearSelectedItems() {
        // Unmarks each held item before emptying the list, then notifies the activity and redraws
        // every row.
        for (FileInfo info : selectedItems) {
            info.setSelected(false);
        }
        selectedItems.clear();
        notifySelectedItemChanged();
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies the URI, directory flag, size and count of each selected item into new XFile objects,
     * in selection order.
     */
    public ArrayList<XFile> getSelectedItems() {
        ArrayList<XFile> data = new ArrayList<>(selectedItems.size());
        for (FileInfo fileInfo : selectedItems) {
            XFile file = new XFile(fileInfo.getUri(), fileInfo.isDirectory());
            file.size = fileInfo.size;
            file.count = fileInfo.count;
            data.add(file);
        }
        return data;
    }

    /**
     * Optional callbacks that the hosting activity may implement; each is found with an instanceof
     * check on getActivity().
     */
    public interface OnWorkingModeChangedListener {
        void onSelectMode(AbsBrowserFragment fragment);

        void onBrowseMode(AbsBrowserFragment fragment);
    }

    public interface OnSelectedItemChangedListener {
        void onSelectedItemChanged(AbsBrowserFragment fragment);
    }

    /**
     * Returning true from either method means the activity handled the action, and the fragment's
     * default handling is skipped.
     */
    public interface OnInterceptActionListener {
        /**
         * 尝试打开URI
         *
         */
        boolean onOpenUri(Uri uri);

        /**
         * 尝试显示上下文菜单
         *
         */
        boolean onShowContextMenu(View anchor, FileInfo fileInfo);
    }
}
