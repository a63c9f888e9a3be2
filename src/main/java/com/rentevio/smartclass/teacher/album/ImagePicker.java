/*
 * Lets the user pick an image and returns its uri as the activity result. `onCreate` groups
 * MediaStore image files by parent folder, puts a camera tile at the front of every album, adds an
 * all-images album at index 0 and shows it through `AlbumFragment`. Tapping the toolbar title
 * opens a popup to switch albums. The camera tile starts a capture activity and returns the new
 * photo's uri on success; any other tile returns its file uri at once.
 */
package com.rentevio.smartclass.teacher.album;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.Util;
import com.rentevio.ik.BaseActivity;
import com.rentevio.ik.CaptureActivityAnyOrientation;
import com.rentevio.smartclass.teacher.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ImagePicker extends BaseActivity implements AlbumItemClickListener {
    private static final int REQUEST_CAMERA = 1;
    /**
     * Replacing by this tag keeps a single album fragment in the container.
     */
    private static final String TAG_CONTENT = AlbumFragment.class.getName();
    /**
     * A marker url for the camera tile rather than a real location; `onAlbumItemClick` compares
     * each url against it.
     */
    private static final String CAMERA_URI = "device://camera";

    private TextView titleTextView;
    /**
     * Holds the target returned when capture starts, and is read back in `onActivityResult`.
     */
    private Uri photoUri;
    /**
     * The position in `names` is both the popup order and the argument to `showAlbum`, and
     * `albums` maps each name to its list.
     */
    private List<String> names;
    private Map<String, ArrayList<AlbumItem>> albums;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teacher_activity_image_picker);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            titleTextView = (TextView) toolbar.findViewById(R.id.title);
            Toolbar.LayoutParams lp = (Toolbar.LayoutParams) titleTextView.getLayoutParams();
            lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            titleTextView.setLayoutParams(lp);
            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_drop_down_white_24dp, 0);
            titleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlbums(v);
                }
            });
        }

        // A `lastModifiedTime` of "9999" makes the newest-first text sort keep the camera tile
        // ahead of every dated photo.
        AlbumItem cameraItem = new AlbumItem("Camera", "image/*", CAMERA_URI, Util.resourceIdToUri(this, R.mipmap.ic_camera_place_holder).toString(), "9999", null);

        HashMap<File, ArrayList<AlbumItem>> dataMap = getImages(this);
        ArrayList<AlbumItem> allImages = new ArrayList<>();
        Set<File> keys = dataMap.keySet();
        names = new ArrayList<>();
        albums = new HashMap<>();
        // Albums are keyed by the folder's simple name, not its full path.
        for (File dir : keys) {
            ArrayList<AlbumItem> datas = dataMap.get(dir);
            // A folder's images are copied into the combined list before the camera tile is
            // inserted, so the combined list gets exactly one camera tile, added below.
            allImages.addAll(datas);
            datas.add(0, cameraItem);
            albums.put(dir.getName(), datas);
            names.add(dir.getName());
        }
        // Folder names are sorted first and the all-images entry is inserted afterwards, so it
        // stays at index 0.
        Collections.sort(names);

        names.add(0, getString(R.string.all_images));
        allImages.add(0, cameraItem);
        albums.put(names.get(0), allImages);
        showAlbum(0);
    }

    private void showAlbum(int index) {
        String name = names.get(index);
        titleTextView.setText(name);
        // `create` sorts the chosen list in place, and the camera tile's time keeps it at the
        // front.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, AlbumFragment.create(albums.get(name)), TAG_CONTENT).commit();
    }

    private void showAlbums(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();
        for (int i = 0; i < names.size(); i++) {
            // The menu order is the index into `names`, which the click handler reads back with
            // `getOrder`.
            menu.add(Menu.NONE, Menu.NONE, i, names.get(i));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int order = item.getOrder();
                showAlbum(order);
                return true;
            }
        });
        popup.show();
    }

    private void submitResult(Uri uri) {
        Intent data = new Intent();
        data.setData(uri);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onAlbumItemClick(List<AlbumItem> albums, int position) {
        AlbumItem item = albums.get(position);
        if (CAMERA_URI.equals(item.url)) {
            // The capture helper returns the uri where the new photo will be stored.
            photoUri = CaptureActivityAnyOrientation.startCaptureActivityForResult(this, REQUEST_CAMERA);
        } else {
            submitResult(Uri.parse(item.url));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            submitResult(photoUri);
            // `finish` does not stop this method, so the media scan still runs to index the new
            // photo.
            FileUtil.fileScan(this, photoUri);
        }
    }

    private static HashMap<File, ArrayList<AlbumItem>> getImages(Context context) {
        HashMap<File, ArrayList<AlbumItem>> map = new HashMap<>();

        File file = null;
        final ContentResolver cr = context.getContentResolver();
        // Only the file-path column is queried; each row is turned into a `File`.
        final Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        String url;

        if (c != null) {
            if (c.moveToFirst()) {
                final int dataIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
                do {
                    url = c.getString(dataIndex);
                    if (url != null) {
                        file = new File(url);
                        if (file.exists()) {
                            url = Uri.fromFile(file).toString();
                            File parent = file.getParentFile();
                            ArrayList<AlbumItem> data = map.get(parent);
                            if (data == null) {
                                data = new ArrayList<>();
                                map.put(parent, data);
                            }
                            // The same file uri serves as both the item url and its thumbnail.
                            data.add(new AlbumItem(file.getName(), "image/*", url, url, datetime(file.lastModified()), null));
                        }
                    }
                } while (c.moveToNext());
            }
            // The cursor is closed once every row has been read.
            c.close();
        }

        return map;
    }

    /**
     * Sorts as text in time order (AlbumItem compares it so), below the camera tile's "9999".
     */
    private static String datetime(long millisSince1970) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisSince1970);
        // `Locale.US` keeps the digits ASCII, so text order matches time order.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(calendar.getTime());
    }
}
