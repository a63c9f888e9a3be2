/*
 * Robolectric tests of FileViewer covering five behaviours: picking a file returns its Uri
 * together with the images beside it, Back leaves the favourites edit mode, a second long press
 * moves the selection, tab state survives recreation, and a browser fragment ignores navigation
 * while its listing loads. The helpers find, row and shown each idle the main looper or search the
 * view tree before reading the UI, so posted work has already landed. find walks the view
 * hierarchy, row lays out the file list and picks a row by its first text, and shown returns the
 * fragment in the content container.
 */
package com.rentevio.ik.fm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rentevio.ik.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FileViewer as MainFragment's file picker: FileBrowserFragment and FavoritesFragment report to it,
 * and it hands Back to the favourites first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileViewerTest {
    /**
     * External storage is shared between tests, but files made here are per test and deleted
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        com.rentevio.ik.Config.init(RuntimeEnvironment.getApplication(), "test", true);
    }

    /**
     * Depth-first in child order: the view itself is returned if it matches, otherwise the first
     * match found among its descendants, otherwise null. row relies on this to read a row's first
     * TextView as its name.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The RecyclerView is measured and laid out at 1000x2000 so that it binds child views. Only
     * rows that fit in that area can be found. A missing name throws an AssertionError carrying
     * the name.
     */
    private static View row(FileViewer viewer, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = find(viewer.findViewById(R.id.rentevio__file_viewer_content), RecyclerView.class);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = find(list.getChildAt(i), TextView.class);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void pickedFileComesBackWithTheImagesBesideIt() throws Exception {
        // Files go in the external storage root because the viewer opens there.
        File dir = Environment.getExternalStorageDirectory();
        assertTrue(dir.isDirectory() || dir.mkdirs());
        for (String name : new String[]{"a.jpg", "b.png", "lesson.pdf"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        // The get_related_files extra asks the viewer to return other files along with the picked
        // one.
        FileViewer viewer = Robolectric.buildActivity(FileViewer.class, new Intent().putExtra("get_related_files", true)).setup().get();

        // One click finishes the activity with RESULT_OK, as the next assertions check.
        row(viewer, "lesson.pdf").performClick();

        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        // The picked file comes back under "uri". "related_files" holds the two images but not
        // lesson.pdf itself.
        assertEquals(Uri.fromFile(new File(dir, "lesson.pdf")), result.getParcelableExtra("uri"));
        Parcelable[] related = result.getParcelableArrayExtra("related_files");
        // Listed newest first: compared as a set.
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(new File(dir, "a.jpg")), Uri.fromFile(new File(dir, "b.png")))),
                new HashSet<>(Arrays.asList(related)));
    }

    @Test
    public void backLeavesTheFavouritesEditModeBeforeATapPicksOne() throws Exception {
        File doc = tmp.newFile("plan.pdf");
        // Favorites is a single shared instance, so it is cleared first to leave plan.pdf as the
        // only entry.
        Favorites.getInstance().clear();
        Favorites.getInstance().add(new FileInfo(Uri.fromFile(doc), false));
        FileViewer viewer = Robolectric.buildActivity(FileViewer.class).setup().get();
        TabLayout tabs = find(viewer.findViewById(android.R.id.content), TabLayout.class);
        // The last tab shows the favourites, where plan.pdf is listed.
        tabs.getTabAt(tabs.getTabCount() - 1).select();

        // A long press enters edit mode. Back must then leave that mode without finishing the
        // activity, and the favourite count stays at 1.
        row(viewer, "plan.pdf").performLongClick();
        viewer.onBackPressed();
        assertFalse(viewer.isFinishing());
        assertEquals(1, Favorites.getInstance().getData().size());

        // Out of the edit mode a tap opens the favourite instead of removing it.
        row(viewer, "plan.pdf").performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Uri.fromFile(doc), shadowOf(viewer).getResultIntent().getParcelableExtra("uri"));
    }

    /**
     * The fragment in the content container, read after idling so pending transactions have been
     * applied.
     */
    private static AbsBrowserFragment shown(FileViewer viewer) {
        shadowOf(Looper.getMainLooper()).idle();
        return (AbsBrowserFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.rentevio__file_viewer_content);
    }

    @Test
    public void longPressInSelectModeLeavesOnlyThatFileSelected() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File photo = new File(dir, "c.jpg");
        assertTrue(photo.createNewFile() && new File(dir, "d.png").createNewFile());
        FileViewer viewer = Robolectric.buildActivity(FileViewer.class).setup().get();

        // The first long press enters select mode and checks d.png. The second, on c.jpg, must
        // uncheck d.png instead of adding to the selection.
        row(viewer, "d.png").performLongClick();
        row(viewer, "c.jpg").performLongClick();

        assertFalse(((CheckBox) row(viewer, "d.png").findViewById(R.id.checkbox)).isChecked());
        assertTrue(((CheckBox) row(viewer, "c.jpg").findViewById(R.id.checkbox)).isChecked());
        // The picked files are found by their Uri in a hash set too.
        assertEquals(new HashSet<>(Arrays.asList(new XFile(Uri.fromFile(photo), false))), new HashSet<>(shown(viewer).getSelectedItems()));
    }

    /** A phone in portrait: the Images tab stays after a rotation, and the favourites open. */
    @Test
    @Config(qualifiers = "w300dp-port")
    public void narrowScreenKeepsTheMediaTabAndShowsTheFavourites() {
        // The narrow portrait qualifier above sets the tab layout these indexes depend on.
        ActivityController<FileViewer> controller = Robolectric.buildActivity(FileViewer.class).setup();
        // Tab index 1 shows the images view, which is FileBrowserFragment.PATH_IMAGE.
        find(controller.get().findViewById(android.R.id.content), TabLayout.class).getTabAt(1).select();
        assertEquals(FileBrowserFragment.PATH_IMAGE, shown(controller.get()).getCurrentDirectory());

        // recreate destroys and rebuilds the activity from its saved state, so the next assertion
        // checks that the Images tab was restored.
        controller.recreate();
        assertEquals(FileBrowserFragment.PATH_IMAGE, shown(controller.get()).getCurrentDirectory());

        // On this narrow layout, tab index 5 shows FavoritesFragment.
        find(controller.get().findViewById(android.R.id.content), TabLayout.class).getTabAt(5).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.rentevio__file_viewer_content) instanceof FavoritesFragment);
    }

    /**
     * A public static subclass with no members gives a concrete AbsBrowserFragment that the
     * fragment manager can create again by class name.
     */
    public static class AsyncBrowser extends AbsBrowserFragment {
    }

    /** Back and a change of directory while a listing loads are dropped; a grid comes back as a grid from the back stack. */
    @Test
    public void browserKeepsItsPlaceWhileLoadingAndFromTheBackStack() throws Exception {
        // AsyncTask background work runs inline on the calling thread, while its result is posted
        // to the paused main looper. The listing therefore counts as loading until the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File root = tmp.newFolder("root");
        File a = new File(root, "a");
        // Layout: root/a/b.txt and root/c. The browser starts in a with root as its top.
        assertTrue(a.mkdir() && new File(a, "b.txt").createNewFile() && new File(root, "c").mkdir());
        FileViewer viewer = Robolectric.buildActivity(FileViewer.class).setup().get();
        AbsBrowserFragment browser = new AsyncBrowser();
        Bundle args = new Bundle();
        args.putString(AbsBrowserFragment.EXTRA_STRING_ROOT_PATH, root.getPath());
        args.putString(AbsBrowserFragment.EXTRA_STRING_INIT_PATH, a.getPath());
        // Three columns give the grid layout checked at the end.
        args.putInt(AbsBrowserFragment.EXTRA_INTEGER_COLUMNS, 3);
        browser.setArguments(args);
        FragmentManager fm = viewer.getSupportFragmentManager();
        // commitNow attaches the fragment synchronously, which starts loading a. That load stays
        // pending until the looper is idled.
        fm.beginTransaction().replace(R.id.rentevio__file_viewer_content, browser).commitNow();

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // While a is loading, Back is consumed (the call returns true) but does not move up a
        // level.
        assertTrue(browser.onKey(null, KeyEvent.KEYCODE_BACK, back));
        // The change to c is dropped during loading, so after idling the browser is still in a.
        browser.changeDirectory(new File(root, "c").getPath(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getPath(), browser.getCurrentDirectory());
        // Once the listing has loaded, Back moves up from a to root.
        assertTrue(browser.onKey(null, KeyEvent.KEYCODE_BACK, back));
        assertEquals(root.getPath(), browser.getCurrentDirectory());

        // Replacing the browser and then popping the back stack destroys and rebuilds its view.
        // This checks that the column count survives and the list comes back as a grid.
        fm.beginTransaction().replace(R.id.rentevio__file_viewer_content, new FavoritesFragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();
        fm.popBackStackImmediate();
        // The same fragment instance is returned from the back stack, not a new one.
        assertSame(browser, shown(viewer));
        assertTrue(find(browser.getView(), RecyclerView.class).getLayoutManager() instanceof GridLayoutManager);
    }
}
