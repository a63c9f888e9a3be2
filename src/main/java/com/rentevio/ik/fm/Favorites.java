/*
 * Keeps a process-wide list of favorite paths with display names, saved as a JSON array of
 * path/name objects in a file named favorites in the app's files directory. The single instance is
 * created lazily by getInstance and reads the file once in its constructor, and each method that
 * changes the list rewrites the whole file. Edits go through synchronized methods, but getData
 * returns the live list, which FavoritesAdapter reads directly, so changes made here appear there
 * after a notify.
 */
package com.rentevio.ik.fm;

import android.util.JsonWriter;

import com.rentevio.ik.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Favorites {

    /**
     * One favorite; path is the key for duplicate checks and matching, and name is only displayed.
     */
    public static class Item {

        public String path;

        public String name;

        private Item(String path, String name) {
            this.path = path;
            this.name = name;
        }
    }

    private static final String KEY_PATH = "path";

    private static final String KEY_NAME = "name";

    private static Favorites instance;

    /**
     * Double-checked creation under the class lock. The constructor reads the file, so the first
     * call does disk I/O on whichever thread makes it.
     */
    public static Favorites getInstance() {
        if (instance == null) {
            synchronized (Favorites.class) {
                if (instance == null) {
                    instance = new Favorites();
                }
            }
        }
        return instance;
    }

    private List<Item> data = new ArrayList<>();

    private File favoritesDir;

    private File favoritesFile;

    private Favorites() {
        favoritesDir = Config.getApp().getFilesDir();
        favoritesFile = new File(favoritesDir, "favorites");
        restore();
    }

    /**
     * Paths are compared as exact strings, so adding a path that is already present does nothing
     * and keeps the first name.
     */
    public synchronized void add(FileInfo fileInfo) {
        for (Item item : data) {
            if (item.path.equals(fileInfo.getUri().getPath())) {
                return;
            }
        }
        data.add(new Item(fileInfo.getUri().getPath(), fileInfo.getName()));
        save();
    }

    public synchronized void remove(FileInfo fileInfo) {
        int i = 0;
        for (Item item : data) {
            if (item.path.equals(fileInfo.getUri().getPath())) {
                // Returning right after the removal stops the loop from continuing over the
                // changed list.
                data.remove(i);
                save();
                return;
            }
            i++;
        }
    }

    /**
     * An out-of-range index throws from List.remove before anything is saved.
     */
    public synchronized void remove(int location) {
        data.remove(location);
        save();
    }

    public synchronized void clear() {
        // Skips the file write when the list is already empty.
        if (data.size() > 0) {
            data.clear();
            save();
        }
    }

    public synchronized boolean contains(FileInfo fileInfo) {
        for (Item item : data) {
            if (item.path.equals(fileInfo.getUri().getPath())) {
                return true;
            }
        }
        return false;
    }

    public List<Item> getData() {
        return data;
    }

    private void restore() {
        // A missing or empty file leaves the list empty. The file is read as UTF-8 into one buffer
        // sized from its length. If parsing fails partway, the entries read before the error stay
        // in the list and the error is only printed.
        if (!favoritesFile.exists() || favoritesFile.length() <= 0) {
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(favoritesFile);
            byte[] buffer = new byte[(int) favoritesFile.length()];
            fis.read(buffer);
            JSONArray jsonArray = new JSONArray(new String(buffer, "UTF-8"));
            data.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                data.add(new Item(jsonObject.getString(KEY_PATH), jsonObject.getString(KEY_NAME)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void save() {
        // Writes the full list on every call, replacing the previous file. I/O errors are only
        // printed, so the list in memory can differ from the file.
        if (!favoritesDir.exists()) {
            favoritesDir.mkdirs();
        }
        OutputStreamWriter out = null;
        JsonWriter jsonWriter = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(favoritesFile), "UTF-8");
            jsonWriter = new JsonWriter(out);

            jsonWriter.beginArray();
            for (Item item : data) {
                jsonWriter.beginObject();
                jsonWriter.name(KEY_PATH).value(item.path);
                jsonWriter.name(KEY_NAME).value(item.name);
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (jsonWriter != null) {
                try {
                    jsonWriter.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
