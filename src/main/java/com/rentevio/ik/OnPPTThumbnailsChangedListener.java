/*
 * Delivers thumbnail URIs and the current page, which receivers treat as 1-based.
 */
package com.rentevio.ik;

public interface OnPPTThumbnailsChangedListener {
    void onPPTThumbnailsChanged(String[] thumbnails, int pageNo);
}
