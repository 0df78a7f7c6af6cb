package com.calldorado.core.sdk.framework;

import android.media.MediaCodecInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Names of the codec profiles and levels that MediaFormat reports as numbers, read from the
 * constants of MediaCodecInfo.CodecProfileLevel: AVC's profile 8 is "ProfileHigh", its level
 * 0x200 is "Level31".
 */
final class CodecUtils {
    private static final String[] MIME_TYPES = {"video/avc", "video/hevc", "video/x-vnd.on2.vp8", "video/x-vnd.on2.vp9", "video/av01", "video/mp4v-es", "video/3gpp", "video/mpeg2", "video/dolby-vision"};
    // The prefix of each MIME type's constants, in the same order.
    private static final String[] CONSTANT_PREFIXES = {"AVC", "HEVC", "VP8", "VP9", "AV1", "MPEG4", "H263", "MPEG2", "DolbyVision"};

    /**
     * The MIME type's index, or the invalid marker for a type not listed.
     */
    static int getMimeTypeCode(String mimeType) {
        for (int i = 0; i < MIME_TYPES.length; i++) {
            if (MIME_TYPES[i].equals(mimeType)) {
                return i;
            }
        }
        return ErrorLimits.invalidInt();
    }

    static String getProfileName(int mimeTypeCode, int profile) {
        return getConstantName(mimeTypeCode, "Profile", profile);
    }

    static String getLevelName(int mimeTypeCode, int level) {
        return getConstantName(mimeTypeCode, "Level", level);
    }

    /**
     * Without a matching constant, the invalid marker.
     */
    private static String getConstantName(int mimeTypeCode, String kind, int value) {
        if (mimeTypeCode < 0 || mimeTypeCode >= CONSTANT_PREFIXES.length) {
            return ErrorLimits.invalidString();
        }
        String prefix = CONSTANT_PREFIXES[mimeTypeCode];
        try {
            for (Field field : MediaCodecInfo.CodecProfileLevel.class.getFields()) {
                String name = field.getName();
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class && name.startsWith(prefix) && name.contains(kind) && field.getInt(null) == value) {
                    return name.substring(prefix.length());
                }
            }
        } catch (IllegalAccessException e) {
            DebugLog.logError("TUCodecUtils", "Cannot read the codec constants", e);
        }
        return ErrorLimits.invalidString();
    }
}
