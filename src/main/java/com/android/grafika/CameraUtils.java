package com.android.grafika;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Camera (android.hardware.Camera) lookups and preview settings for CameraLiveActivity.
 */
@SuppressWarnings("deprecation")
public final class CameraUtils {

    private static final String TAG = "CameraUtils";

    private CameraUtils() {
    }

    public static boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    public static boolean hasBackCamera() {
        return hasFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static boolean hasFrontCamera() {
        return hasFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static boolean hasFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0, n = Camera.getNumberOfCameras(); i < n; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the preview size to width x height when the camera has it, else to the supported size
     * whose area is closest to it.
     */
    public static void choosePreviewSize(Camera.Parameters parms, int width, int height) {
        List<Camera.Size> sizes = parms.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return;
        }
        Camera.Size best = null;
        long wanted = (long) width * height;
        for (Camera.Size size : sizes) {
            if (size.width == width && size.height == height) {
                best = size;
                break;
            }
            if (best == null || Math.abs((long) size.width * size.height - wanted) < Math.abs((long) best.width * best.height - wanted)) {
                best = size;
            }
        }
        Log.i(TAG, "preview size " + best.width + "x" + best.height + " for " + width + "x" + height);
        parms.setPreviewSize(best.width, best.height);
    }

    /**
     * Sets a preview frame-rate range for the wanted rate (in thousandths of a frame per second):
     * a fixed range at that rate if there is one, else the narrowest range holding it, else the
     * range whose top is nearest.
     *
     * @return the frame rate to expect, in thousandths of a frame per second
     */
    public static int chooseFixedPreviewFps(Camera.Parameters parms, int desiredThousandFps) {
        List<int[]> ranges = parms.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) {
            return desiredThousandFps;
        }
        int[] holding = null;
        int[] nearest = null;
        for (int[] range : ranges) {
            int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            if (min == desiredThousandFps && max == desiredThousandFps) {
                parms.setPreviewFpsRange(min, max);
                return desiredThousandFps;
            }
            if (min <= desiredThousandFps && desiredThousandFps <= max
                    && (holding == null || max - min < holding[1] - holding[0])) {
                holding = new int[]{min, max};
            }
            if (nearest == null || Math.abs(max - desiredThousandFps) < Math.abs(nearest[1] - desiredThousandFps)) {
                nearest = new int[]{min, max};
            }
        }
        if (holding != null) {
            parms.setPreviewFpsRange(holding[0], holding[1]);
            return desiredThousandFps;
        }
        parms.setPreviewFpsRange(nearest[0], nearest[1]);
        return nearest[1];
    }
}
