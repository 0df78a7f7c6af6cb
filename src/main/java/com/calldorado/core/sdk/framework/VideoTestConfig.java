package com.calldorado.core.sdk.framework;

/**
 * What the caller sets for one video test: the configuration it comes from, the test's index in
 * its series and a cookie that the report carries back.
 */
final class VideoTestConfig {
    private final String configId;
    private final int testIndex;
    private final String cookie;

    VideoTestConfig(String configId, int testIndex, String cookie) {
        this.configId = configId;
        this.testIndex = testIndex;
        this.cookie = cookie;
    }

    String getConfigId() {
        return configId;
    }

    int getTestIndex() {
        return testIndex;
    }

    String getCookie() {
        return cookie;
    }
}
