package com.calldorado.core.sdk.framework;

/**
 * Outcome of a test, as its listener and report receive it.
 */
enum ErrorCode {
    COMPLETED(0),
    ERROR(1),
    UNKNOWN_STATUS(2),
    TIMEOUT(3),
    DNS_ERROR(4),
    UNABLE_TO_START(5),
    MEDIA_INVALID_STATE(6),
    VIDEO_CONNECTIVITY_CHANGE(7),
    CONNECTIVITY_ISSUE(8),
    UNABLE_TO_EXTRACT_METADATA(9);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
