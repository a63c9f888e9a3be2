package com.rentevio.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * 截屏
 *
 * @see MediaProjection
 */
@SuppressWarnings({"MismatchedReadAndWriteOfArray", "TryFinallyCanBeTryWithResources", "ResultOfMethodCallIgnored", "TryWithIdenticalCatches", "WeakerAccess", "unused"})
public final class ScreenCapture {

    // Looked up once and shared by all instances. It stays null if the lookup fails, and then
    // every system capture ends in a caught exception and returns null.
    private static Method screenshot = null;
    private File saveFile;
    private Rect cropRect; // 截图区域
    private int maxWidth; // 图片最大宽度
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

    /**
     * 设置保存图片的格式
     */
    public ScreenCapture setSaveFormat(Bitmap.CompressFormat format) {
        this.format = format;
        return this;
    }

    /**
     * 设置保存图片的文件名
     *
     * @param file 指定保存的文件
     */
    public ScreenCapture setSaveFile(File file) {
        this.saveFile = file;
        return this;
    }

    /**
     * 设置裁剪区域
     *
     * @param rect 屏幕裁剪的区域
     */
    public ScreenCapture setCropRect(Rect rect) {
        this.cropRect = rect;
        return this;
    }

    /**
     * 设置生成图片的最大宽度
     *
     * @param maxWidth 如果设置了该值，生成图片的宽高比与原图片一致
     */
    public ScreenCapture setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    /**
     * 截屏(SDK版本要求5.0及以上)
     *
     * @param context         Context
     * @param mediaProjection MediaProjection
     * @return 截屏图片文件
     * @see MediaProjection
     */
    public File capture(Context context, MediaProjection mediaProjection) {
        // Stops the MediaProjection after capturing.
        return capture(context, mediaProjection, true);
    }

    /**
     * 截屏(SDK版本要求5.0及以上)
     *
     * @param context         Context
     * @param mediaProjection MediaProjection
     * @param release         是否停止MediaProjection
     * @return 截屏图片文件
     * @see MediaProjection
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public File capture(Context context, MediaProjection mediaProjection, boolean release) {
        Point displayRealSize = Utils.getDisplayRealSize(context);
        int screenWidth = displayRealSize.x;
        int screenHeight = displayRealSize.y;

        // acquireLatestImage drops older frames, which needs room for at least two images in the
        // reader.
        ImageReader imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        DisplayMetrics dm = new DisplayMetrics();
        // 获取屏幕信息
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        VirtualDisplay virtualDisplay = null;
        Image image = null;
        File imageFile = null;
        try {
            virtualDisplay = mediaProjection.createVirtualDisplay("screen-capture-display", screenWidth,
                    screenHeight, dm.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, imageReader.getSurface(),
                    null, null);
            // The virtual display needs time to deliver its first frame. This waits at most ten
            // times 100 ms, about one second, before giving up with no image and returning null.
            int requestCount = 10;
            while (requestCount-- > 0 && image == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                image = imageReader.acquireLatestImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (image != null) {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();

            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows may be padded past the visible width. The bitmap is widened by the padding in
            // pixels so copyPixelsFromBuffer consumes whole rows, then cut back. For example,
            // width 1080, pixel stride 4 and row stride 4352 give 32 bytes of padding, which is 8
            // extra pixels.
            int rowPadding = rowStride - pixelStride * screenWidth;

            // Create bitmap
            Bitmap bitmap = Bitmap.createBitmap(screenWidth + rowPadding / pixelStride, screenHeight, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, screenHeight);
            // The image goes back to the reader as soon as its pixels are copied.
            image.close();

            if (bitmap != null) {
                // 裁剪
                if (cropRect != null && cropRect.left >= 0 && cropRect.top >= 0 &&
                        cropRect.right <= screenWidth && cropRect.bottom <= screenHeight) {
                    // The crop applies only when the rectangle lies wholly on screen. Otherwise it
                    // is skipped and the full image is kept.
                    Bitmap cropBitmap = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                    if (cropBitmap != null) {
                        bitmap.recycle();
                        bitmap = cropBitmap;
                    }
                }
                // 按比例缩放
                int maxWidth = this.maxWidth;
                // The height follows the bitmap's aspect ratio, so maxWidth 960 on a 1920x1080
                // bitmap gives 540. An unset maxWidth of 0 yields 0 and skips scaling.
                int maxHeight = maxWidth * bitmap.getHeight() / bitmap.getWidth();
                if (maxWidth > 0 && maxHeight > 0) {
                    Bitmap thumbBitmap = Utils.zoomBitmap(bitmap, maxWidth, maxHeight);
                    if (thumbBitmap != null) {
                        bitmap.recycle();
                        bitmap = thumbBitmap;
                    }
                }
                // 定义保存路径
                File parentDir = new File(context.getCacheDir(), "Screenshots");
                String imageName = "screenshot_" + System.nanoTime();
                if (saveFile != null) {
                    // Any file already at the target path is deleted first.
                    if (saveFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        saveFile.delete();
                    }
                    parentDir = saveFile.getParentFile();
                    imageName = saveFile.getName();
                    // A .jpg or .png ending, in any letter case, is cut from the name passed on.
                    // Other extensions stay in the name.
                    if (imageName.toLowerCase().endsWith(".jpg") || imageName.toLowerCase().endsWith(".png")) {
                        imageName = imageName.substring(0, imageName.length() - 4);
                    }
                } else {
                    File[] oldShots = parentDir.listFiles();
                    // Once the cache folder holds more than 20 shots, all of them are deleted, not
                    // only the oldest. Default names are kept distinct by System.nanoTime.
                    if (oldShots != null && oldShots.length > 20) {
                        for (File shot : oldShots) {
                            //noinspection ResultOfMethodCallIgnored
                            shot.delete();
                        }
                    }
                }
                // Saved at quality 70.
                imageFile = Utils.saveBitmap(bitmap, parentDir, imageName, format, 70);
                bitmap.recycle();
            }
        }

        // Cleanup runs whether or not an image was captured. The projection is stopped only when
        // release is true.
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (release) {
            mediaProjection.stop();
        }
        imageReader.close();
        return imageFile;
    }

    /**
     * 截屏
     *
     * @param context Context
     * @return 截屏图片文件
     */
    public File capture(Context context) {
        // Same crop, scale and save steps as the MediaProjection path, but starting from a system
        // screenshot.
        Bitmap bitmap = sysCapture(context);
        File image = null;
        if (bitmap != null) {
            // 裁剪: checked against the shot, which sysCapture may have turned to landscape
            if (cropRect != null && cropRect.left >= 0 && cropRect.top >= 0 &&
                    cropRect.right <= bitmap.getWidth() && cropRect.bottom <= bitmap.getHeight()) {
                Bitmap cropBitmap = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                if (cropBitmap != null) {
                    bitmap.recycle();
                    bitmap = cropBitmap;
                }
            }
            // 按比例缩放
            int maxWidth = this.maxWidth;
            int maxHeight = maxWidth * bitmap.getHeight() / bitmap.getWidth();
            if (maxWidth > 0 && maxHeight > 0) {
                Bitmap thumbBitmap = Utils.zoomBitmap(bitmap, maxWidth, maxHeight);
                if (thumbBitmap != null) {
                    bitmap.recycle();
                    bitmap = thumbBitmap;
                }
            }
            // 定义保存路径
            File parentDir = new File(context.getCacheDir(), "Screenshots");
            String imageName = "screenshot_" + System.nanoTime();
            if (saveFile != null) {
                if (saveFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    saveFile.delete();
                }
                parentDir = saveFile.getParentFile();
                imageName = saveFile.getName();
                if (imageName.toLowerCase().endsWith(".jpg") || imageName.toLowerCase().endsWith(".png")) {
                    imageName = imageName.substring(0, imageName.length() - 4);
                }
            } else {
                File[] oldShots = parentDir.listFiles();
                if (oldShots != null && oldShots.length > 20) {
                    for (File shot : oldShots) {
                        //noinspection ResultOfMethodCallIgnored
                        shot.delete();
                    }
                }
            }
            // 保存图片
            image = Utils.saveBitmap(bitmap, parentDir, imageName, format, 70);
            bitmap.recycle();
        }
        return image;
    }

    /**
     * 系统截图
     *
     * @param context Context
     * @return Bitmap
     */
    private static Bitmap sysCapture(Context context) {
        if (screenshot == null) {
            try {
                Class<?> cls = Class.forName("android.view.SurfaceControl");
                screenshot = cls.getMethod("screenshot", int.class, int.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Bitmap bitmap = null;
        // 宽高度
        Point displayRealSize = Utils.getDisplayRealSize(context);
        int screenWidth = displayRealSize.x;
        int screenHeight = displayRealSize.y;
        try {
            bitmap = (Bitmap) screenshot.invoke(null, screenWidth, screenHeight);
            // A null or empty result is retried once with width and height swapped.
            if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // 宽高互换后重试
                try {
                    bitmap = (Bitmap) screenshot.invoke(null, screenHeight, screenWidth);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A portrait result is rotated 270 degrees so the returned bitmap is wider than tall. The
        // source is recycled only when the rotation returned a new bitmap.
        if (bitmap != null && bitmap.getWidth() < bitmap.getHeight()) {
            Bitmap rotated = Utils.rotateBitmapByDegree(bitmap, 270);
            if (rotated != bitmap) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = rotated;
            }
        }
        return bitmap;
    }
}
