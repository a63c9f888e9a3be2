// Stand-in for top.zibin.luban.Luban (the Luban image compressor, not served by any registry).
// Own code written from this project's callers: Luban.with(context).load(file).ignoreBy(kb)
// .setTargetDir(dir).setCompressListener(l).launch() decodes the image with an inSampleSize that
// brings its longer side to at most MAX_SIDE pixels and writes it as JPEG into the target dir, on
// a worker thread; the listener hears onStart, then onSuccess(file) or onError on the main thread.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Luban {

    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 75;

    private Luban() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private File mSource;
        private int mIgnoreKb = 100;
        private String mTargetDir;
        private OnCompressListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder load(File file) {
            mSource = file;
            return this;
        }

        /**
         * Files of at most this many kilobytes are handed back as they are.
         */
        public Builder ignoreBy(int sizeKb) {
            mIgnoreKb = sizeKb;
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            mTargetDir = targetDir;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            mListener = listener;
            return this;
        }

        public void launch() {
            final Handler main = new Handler(Looper.getMainLooper());
            final OnCompressListener listener = mListener;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStart();
                    }
                }
            });
            new Thread("Luban") {
                @Override
                public void run() {
                    try {
                        final File result = compress();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onSuccess(result);
                                }
                            }
                        });
                    } catch (final IOException | RuntimeException e) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(e);
                                }
                            }
                        });
                    }
                }
            }.start();
        }

        private File compress() throws IOException {
            if (mSource == null || !mSource.isFile()) {
                throw new IOException("No image file to compress: " + mSource);
            }
            if (mSource.length() <= mIgnoreKb * 1024L) {
                return mSource;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mSource.getAbsolutePath(), options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new IOException("Not a decodable image: " + mSource);
            }
            int sample = 1;
            // The sample doubles until the longer side fits MAX_SIDE: a 4000×3000 image gives
            // 4000/2=2000, then 4000/4=1000, so 4. Luban itself picks its sample from the side
            // ratio instead. It also rotates JPEGs by their EXIF orientation, which this stub
            // never does.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(mSource.getAbsolutePath(), options);
            if (bitmap == null) {
                throw new IOException("Not a decodable image: " + mSource);
            }
            File dir = mTargetDir != null ? new File(mTargetDir) : mContext.getCacheDir();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                bitmap.recycle();
                throw new IOException("Cannot create " + dir);
            }
            File target = new File(dir, System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + ".jpg");
            boolean written;
            OutputStream out = new FileOutputStream(target);
            try {
                // Encodes at quality 75, where Luban's own engine uses 60.
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            } finally {
                out.close();
                bitmap.recycle();
            }
            if (!written) {
                target.delete();
                throw new IOException("JPEG encoding failed for " + mSource);
            }
            return target;
        }
    }
}
