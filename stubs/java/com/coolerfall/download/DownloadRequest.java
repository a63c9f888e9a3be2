// Stand-in for com.coolerfall.download.DownloadRequest (a download manager library, not served by
// any registry). Written from this project's callers: what to fetch, where to write it and whom to
// tell, built with DownloadRequest.Builder.
package com.coolerfall.download;

import android.net.Uri;

public final class DownloadRequest {

    final Uri uri;
    final String destinationFilePath;
    final DownloadCallback callback;

    private DownloadRequest(Builder builder) {
        uri = builder.uri;
        destinationFilePath = builder.destinationFilePath;
        callback = builder.callback != null ? builder.callback : new DownloadCallback();
    }

    public static final class Builder {
        private Uri uri;
        private String destinationFilePath;
        private DownloadCallback callback;

        public Builder uri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder destinationFilePath(String filePath) {
            this.destinationFilePath = filePath;
            return this;
        }

        public Builder downloadCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Both a uri and a destination are needed.
         */
        public DownloadRequest build() {
            if (uri == null) {
                throw new IllegalArgumentException("uri == null");
            }
            if (destinationFilePath == null) {
                throw new IllegalArgumentException("destinationFilePath == null");
            }
            return new DownloadRequest(this);
        }
    }
}
