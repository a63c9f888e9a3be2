package com.rentevio.ik.fm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FileViewer as MainFragment's file picker: FileBrowserFragment and FavoritesFragment report to it,
 * and it hands Back to the favourites first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileViewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        com.rentevio.ik.Config.init(RuntimeEnvironment.getApplication(), "test", true);
    }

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
        File dir = Environment.getExternalStorageDirectory();
        assertTrue(dir.isDirectory() || dir.mkdirs());
        for (String name : new String[]{"a.jpg", "b.png", "lesson.pdf"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        FileViewer viewer = Robolectric.buildActivity(FileViewer.class, new Intent().putExtra("get_related_files", true)).setup().get();

        row(viewer, "lesson.pdf").performClick();

        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(Uri.fromFile(new File(dir, "lesson.pdf")), result.getParcelableExtra("uri"));
        Parcelable[] related = result.getParcelableArrayExtra("related_files");
        // Listed newest first: compared as a set.
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(new File(dir, "a.jpg")), Uri.fromFile(new File(dir, "b.png")))),
                new HashSet<>(Arrays.asList(related)));
    }

    @Test
    public void backLeavesTheFavouritesEditModeBeforeATapPicksOne() throws Exception {
        File doc = tmp.newFile("plan.pdf");
        Favorites.getInstance().clear();
        Favorites.getInstance().add(new FileInfo(Uri.fromFile(doc), false));
        FileViewer viewer = Robolectric.buildActivity(FileViewer.class).setup().get();
        TabLayout tabs = find(viewer.findViewById(android.R.id.content), TabLayout.class);
        tabs.getTabAt(tabs.getTabCount() - 1).select();

        row(viewer, "plan.pdf").performLongClick();
        viewer.onBackPressed();
        assertFalse(viewer.isFinishing());
        assertEquals(1, Favorites.getInstance().getData().size());

        // Out of the edit mode a tap opens the favourite instead of removing it.
        row(viewer, "plan.pdf").performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Uri.fromFile(doc), shadowOf(viewer).getResultIntent().getParcelableExtra("uri"));
    }
}
