package com.rentevio.common.transformation;

import android.content.Context;

/**
 * A user photo in the mask's shape, in grey when the user is offline.
 */
public class PortraitTransform extends MaskTransformation {

    public PortraitTransform(Context context, int maskId, boolean gray) {
        super(context, maskId, gray);
    }
}
