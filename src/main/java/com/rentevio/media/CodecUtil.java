package com.rentevio.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

/**
 * Looks codecs and their capabilities up in the platform codec list.
 */
final class CodecUtil {

    private static final String TAG = "CodecUtil";

    /**
     * Byte-buffer input layouts the encoders here can fill, in order of preference.
     */
    private static final int[] RECOGNIZED_COLOR_FORMATS = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
    };

    private CodecUtil() {
    }

    static MediaCodecInfo findEncoder(String mime) {
        return findCodec(mime, true);
    }

    static MediaCodecInfo findDecoder(String mime) {
        return findCodec(mime, false);
    }

    private static MediaCodecInfo findCodec(String mime, boolean encoder) {
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (info.isEncoder() != encoder) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The first byte-buffer colour format the codec lists that is in RECOGNIZED_COLOR_FORMATS;
     * 0 when there is none.
     */
    static int findSupportedColorFormat(MediaCodecInfo codecInfo, String mime) {
        int[] formats = codecInfo.getCapabilitiesForType(mime).colorFormats;
        for (int recognized : RECOGNIZED_COLOR_FORMATS) {
            for (int format : formats) {
                if (format == recognized) {
                    return format;
                }
            }
        }
        return 0;
    }

    static boolean isSupportedColorFormat(MediaCodecInfo codecInfo, String mime, int colorFormat) {
        for (int format : codecInfo.getCapabilitiesForType(mime).colorFormats) {
            if (format == colorFormat) {
                return true;
            }
        }
        return false;
    }

    static void listSupportedProfileLevels(MediaCodecInfo codecInfo, String mime) {
        for (MediaCodecInfo.CodecProfileLevel pl : codecInfo.getCapabilitiesForType(mime).profileLevels) {
            Log.d(TAG, codecInfo.getName() + " " + mime + " profile " + pl.profile + " level " + pl.level);
        }
    }

    static String colorFormatName(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return "COLOR_FormatYUV420SemiPlanar";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                return "COLOR_FormatYUV420Planar";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                return "COLOR_FormatYUV420PackedSemiPlanar";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                return "COLOR_FormatYUV420PackedPlanar";
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                return "COLOR_TI_FormatYUV420PackedSemiPlanar";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                return "COLOR_FormatYUV420Flexible";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface:
                return "COLOR_FormatSurface";
            default:
                return "0x" + Integer.toHexString(colorFormat);
        }
    }
}
