package com.calldorado.core.sdk.framework;

/**
 * Marker values reported in place of a figure: unset (-32768) for one never measured or unknown,
 * invalid (-16384) for one that was measured but cannot be used.
 */
final class ErrorLimits {
    private static final String TAG = "TUErrorLimits";

    static int unsetInt() {
        return -32768;
    }

    static int invalidInt() {
        return -16384;
    }

    static String unsetString() {
        return String.valueOf(unsetInt());
    }

    static String invalidString() {
        return String.valueOf(invalidInt());
    }

    static String unsetErrorList() {
        return "[]";
    }

    /**
     * A reading that failed or could not be made.
     */
    static int errorValue() {
        return invalidInt();
    }

    /**
     * A reading the source did not provide.
     */
    static int missingValue() {
        return unsetInt();
    }

    static int getDefaultErrorCount() {
        return unsetInt();
    }

    /**
     * Logs where an unknown value was handed out.
     */
    static void trace() {
        DebugLog.debug(TAG, "Unknown value returned by " + new Throwable().getStackTrace()[1]);
    }
}
