/*
 * Glide bitmap transformation that center-crops the source to the output size and copies it into a
 * fresh ARGB bitmap only where the mask drawable has alpha, optionally desaturated to grey. Cache
 * identity (equals, hashCode, disk key) rests on the mask resource and the grey flag only, so two
 * instances with those equal share cached results.
 */
package com.rentevio.common.transformation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Crops the image to the target size and keeps it only where the mask drawable is opaque, e.g. a
 * round or badge-shaped user photo.
 */
public class MaskTransformation extends BitmapTransformation {

    /**
     * Prefix of the disk cache key.
     */
    private static final String ID = "com.rentevio.common.transformation.MaskTransformation";

    private final Context context;
    private final int maskId;
    private final boolean gray;

    public MaskTransformation(Context context, int maskId) {
        this(context, maskId, false);
    }

    MaskTransformation(Context context, int maskId, boolean gray) {
        // Keeps the application context, so a cached transformation does not hold the caller's
        // context.
        this.context = context.getApplicationContext();
        this.maskId = maskId;
        this.gray = gray;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        // ARGB_8888 with alpha, because the pixels outside the mask must stay transparent.
        Bitmap result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);
        Canvas canvas = new Canvas(result);
        Drawable mask = ContextCompat.getDrawable(context, maskId);
        if (mask != null) {
            mask.setBounds(0, 0, outWidth, outHeight);
            // The mask is drawn first and becomes the destination whose alpha the next draw is
            // clipped against.
            mask.draw(canvas);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps source pixels only where the mask pixels are opaque; with no mask, SRC
        // copies the crop unchanged.
        paint.setXfermode(new PorterDuffXfermode(mask != null ? PorterDuff.Mode.SRC_IN : PorterDuff.Mode.SRC));
        if (gray) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        canvas.drawBitmap(cropped, 0, 0, paint);
        // Detaches the result from the canvas before it is handed back.
        canvas.setBitmap(null);
        // centerCrop may return the input itself when it already has the output size; that bitmap
        // is not ours to pool.
        if (cropped != toTransform) {
            pool.put(cropped);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Must agree with hashCode and updateDiskCacheKey; the context takes no part in identity.
        return o != null && o.getClass() == getClass()
                && ((MaskTransformation) o).maskId == maskId && ((MaskTransformation) o).gray == gray;
    }

    @Override
    public int hashCode() {
        return (getClass().getName().hashCode() * 31 + maskId) * 31 + (gray ? 1 : 0);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + getClass().getName()).getBytes(Charset.forName("UTF-8")));
        // Five bytes: maskId big-endian, then 1 or 0 for grey, e.g. maskId 0x7f020001 with grey
        // gives 7f 02 00 01 01.
        messageDigest.update(ByteBuffer.allocate(5).putInt(maskId).put((byte) (gray ? 1 : 0)).array());
    }
}
