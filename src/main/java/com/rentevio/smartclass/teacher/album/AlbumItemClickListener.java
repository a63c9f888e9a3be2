/*
 * Callback for a tapped album entry, given the whole list and the index tapped.
 */
package com.rentevio.smartclass.teacher.album;

import java.util.List;

public interface AlbumItemClickListener {
    void onAlbumItemClick(List<AlbumItem> albums, int position);
}
