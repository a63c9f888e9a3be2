// Stand-in for com.coolerfall.download.DownloadCallback (a download manager library, not served
// by any registry). Written from this project's callers: each step of a download is reported on
// the main thread; override the ones wanted.
package com.coolerfall.download;

public class DownloadCallback {

    /**
     * The server answered; totalBytes is -1 when it sent no length.
     */
    public void onStart(int downloadId, long totalBytes) {
    }

    public void onRetry(int downloadId) {
    }

    /**
     * Called when the downloaded share grows by a percent; only when the length is known.
     */
    public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
    }

    public void onSuccess(int downloadId, String filePath) {
    }

    /**
     * statusCode is the HTTP status of a refused request, or 0 when no answer could be read or the
     * file could not be written.
     */
    public void onFailure(int downloadId, int statusCode, String errMsg) {
    }
}
