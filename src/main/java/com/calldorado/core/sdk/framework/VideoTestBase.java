package com.calldorado.core.sdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;

/**
 * State and scheduling shared by video tests. A figure not yet measured holds the unset marker.
 * Player callbacks and scheduled runnables run on the main thread.
 */
abstract class VideoTestBase {
    interface VideoTestListener {
        void onTestFinished(int status);
    }

    final Context context;
    final VideoTestListener listener;
    final Handler handler = new Handler(Looper.getMainLooper());

    // A test counts as completed until something goes wrong.
    int testStatus = ErrorCode.COMPLETED.getCode();
    boolean playing = false;
    boolean errorOccurred = false;
    boolean buffering = false;
    int bufferPercent = 0;

    // Elapsed-realtime ms, except the timestamps, which are wall-clock ms.
    long prepareStartTime = 0;
    long playbackStartCallTime = 0;
    long firstFrameTime = 0;
    long playbackStartTimestamp = ErrorLimits.unsetInt();
    long fullyBufferedTime = -32768L;
    long bufferingStartTime = 0;
    long bufferingStartTimestamp = -16384L;
    final ArrayList<Object> bufferUnderrunEvents = new ArrayList<Object>();
    int lastPlaybackPosition = 0;

    int trafficType = ElapsedTimes.TRAFFIC_DEVICE;
    int trafficSettings = Process.myUid();
    long startBytes = 0;
    long bufferedBytes = 0;
    long downloadedBytes = ErrorLimits.unsetInt();

    int videoDuration = ErrorLimits.unsetInt();
    int videoWidth = ErrorLimits.unsetInt();
    int videoHeight = ErrorLimits.unsetInt();
    String videoMimeType = ErrorLimits.unsetString();
    double metadataBitrate = ErrorLimits.unsetInt();
    String codecProfile = ErrorLimits.unsetString();
    String codecLevel = ErrorLimits.unsetString();
    int frameRate = ErrorLimits.unsetInt();
    String decoderName = ErrorLimits.unsetString();
    int stallCount = ErrorLimits.unsetInt();
    int playbackTime = ErrorLimits.unsetInt();
    int totalStartupTime = ErrorLimits.unsetInt();
    int totalTestTime = ErrorLimits.unsetInt();

    String videoLink = null;
    final String cookie;
    final int testIndex;

    VideoTestBase(Context context, VideoTestConfig config, VideoTestListener listener) {
        this.context = context;
        this.listener = listener;
        cookie = config.getCookie();
        testIndex = config.getTestIndex();
    }

    abstract void initPlayer();

    abstract void shutDown();

    abstract boolean isPlaybackStalled(long currentPlaybackPosition);

    abstract String toReportString();

    void scheduleRunnable(Runnable runnable) {
        handler.post(runnable);
    }

    void removeRunnable(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /**
     * Counts a stall each time the test reports the position as stalled.
     */
    void updatePlaybackPosition(int currentPlaybackPosition) {
        if (isPlaybackStalled(currentPlaybackPosition)) {
            stallCount = Math.max(stallCount, 0) + 1;
        }
    }
}
