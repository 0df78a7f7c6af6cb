/*
 * Runs one video playback test with Android's MediaPlayer and records quality metrics. initPlayer
 * resolves the URL's host, takes a traffic-byte baseline and a prepare start time, and prepares
 * asynchronously. onPrepared then starts muted playback and a 500 ms position poller, while onInfo
 * and onBufferingUpdate record first-frame time, buffer underruns and buffering progress, and
 * onError maps error codes. Natural completion, errors and shutDown all end in onCompletion, which
 * releases the player, derives timing and bitrate figures, may probe the stream's metadata and
 * decoder, and reports testStatus to the listener. These callbacks write state shared with the
 * base class (playing, testStatus, timestamps), so they depend on MediaPlayer calling them in its
 * usual order.
 */
package com.calldorado.core.sdk.framework;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;

final class QoSVideoPlayer extends VideoTestBase implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
    /**
     * Milliseconds from the start() call to the first frame; set in onPrepared, replaced by
     * RENDERING_START, and raised by the poller.
     */
    private int timeToFirstFrame = ErrorLimits.unsetInt();
    /**
     * Computed in onCompletion from downloaded bytes over playbackDuration; keeps this initial
     * value when either input is missing.
     */
    private double averageBitrate = -32768.0d;
    private final String configId;
    private int prepareDuration = ErrorLimits.unsetInt();
    private int bufferingUpdates = ErrorLimits.unsetInt();
    private int playbackDuration = ErrorLimits.unsetInt();
    /**
     * Converted wall-clock time of the latest onError; keeps its initial value when no error
     * occurred.
     */
    private long errorTime = -16384L;
    /**
     * Compact codes from the mappings in onError, reported by getErrorCodes.
     */
    private int errorWhat = ErrorLimits.invalidInt();
    private int errorExtra = ErrorLimits.invalidInt();
    private MediaPlayer player;
    private String hostName = ErrorLimits.unsetString();
    private String hostAddress = ErrorLimits.unsetString();
    /**
     * Used for playback, metadata retrieval and track extraction alike.
     */
    private final String videoUrl;
    // Polls the playback position every 500 ms while the test is playing.
    private Runnable stallDetector = new Runnable() {
        // Set the first time the position moves past 0, so first-frame timing is inferred at most
        // once per player.
        private boolean firstFrameRecorded = false;

        @Override
        public final void run() {
            // Stops rescheduling once playing is cleared or the player is nulled, so shutDown and
            // onCompletion end the loop together with removeRunnable.
            if (player != null && playing) {
                int currentPlaybackPosition;
                try {
                    currentPlaybackPosition = player.getCurrentPosition();

                    if (!firstFrameRecorded && currentPlaybackPosition != 0) {
                        firstFrameRecorded = true;
                        // Back-dates the first frame by the position already played: 1,200 ms
                        // played at elapsed time 10,000 puts the first frame at 8,800.
                        long firstFrameTS = SystemClock.elapsedRealtime() - currentPlaybackPosition;
                        long newPlaybackStartTimestamp = DataConverter.convertTimestamp(System.currentTimeMillis() - currentPlaybackPosition);
                        long newTimeToFirstFrame = firstFrameTS - playbackStartCallTime;
                        // Only ever raises the value from onPrepared, which measured only how long
                        // start() took to return.
                        if (newTimeToFirstFrame > timeToFirstFrame) {
                            timeToFirstFrame = (int) newTimeToFirstFrame;
                        }
                        if (newPlaybackStartTimestamp > playbackStartTimestamp) {
                            playbackStartTimestamp = newPlaybackStartTimestamp;
                        }
                    }

                    // updatePlaybackPosition runs before lastPlaybackPosition is overwritten, so
                    // during that call the field still holds the previous sample.
                    updatePlaybackPosition(currentPlaybackPosition);

                    lastPlaybackPosition = currentPlaybackPosition;

                    handler.postDelayed(this, 500);
                } catch (Exception e) {
                    // Any exception, such as getCurrentPosition on a player in a wrong state, ends
                    // polling instead of rescheduling.
                    removeRunnable(stallDetector);
                    DebugLog.log(LogLevel.WARNING.level, "TTQoSVideoPlayer", "Ex in stall detector.", e);
                }
            }
        }
    };

    QoSVideoPlayer(Context context, String videoMp4Url, VideoTestConfig videoTestConfig, VideoTestBase.VideoTestListener listener) {
        super(context, videoTestConfig, listener);
        videoUrl = videoMp4Url;
        // videoLink is the base class field printed by toReportString; videoUrl stays the playback
        // source.
        videoLink = videoMp4Url;
        configId = videoTestConfig.getConfigId();
    }

    @Override
    final void shutDown() {

        DebugLog.log(LogLevel.DEBUG.level, "TTQoSVideoPlayer", "Video test shut down - " + testStatus, null);
        if (player != null && playing) {
            // Cleared before stop() so the poller does not reschedule itself.
            playing = false;
            player.stop();
        }
        onCompletion(player);
    }

    @Override
    final void initPlayer() {
        try {
            // Muted so the test plays silently; every player callback is routed back to this
            // object.
            player = new MediaPlayer();
            player.setVolume(0.0f, 0.0f);
            player.setOnPreparedListener(this);
            player.setOnVideoSizeChangedListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            // A failed DNS lookup is reported as DNS_ERROR before any data source is set; on
            // success the resolved name and address feed getHostInfo.
            if (resolveHost(videoUrl)) {
                // Traffic baseline for downloadedBytes; prepareStartTime also anchors
                // prepareDuration and totalTestTime.
                startBytes = ElapsedTimes.getTrafficBytes(true, trafficType, trafficSettings);
                prepareStartTime = SystemClock.elapsedRealtime();
                player.setDataSource(videoUrl);
                // prepareAsync is skipped if errorOccurred is already set, for example by onError.
                if (!errorOccurred) {
                    player.prepareAsync();
                }
                return;
            }
            listener.onTestFinished(ErrorCode.DNS_ERROR.getCode());
        } catch (IOException e) {

            DebugLog.log(LogLevel.WARNING.level, "TTQoSVideoPlayer", "VideoTest Init Error - Network not available", e);
            listener.onTestFinished(ErrorCode.UNABLE_TO_START.getCode());
        } catch (IllegalStateException e) {

            DebugLog.log(LogLevel.WARNING.level, "TTQoSVideoPlayer", "VideoTest Init Error - IllegalState", e);
            listener.onTestFinished(ErrorCode.MEDIA_INVALID_STATE.getCode());
        } catch (Exception e) {

            DebugLog.log(LogLevel.ERROR.level, "TTQoSVideoPlayer", "VideoTest Init Error", e);
            listener.onTestFinished(ErrorCode.ERROR.getCode());
        }
    }

    /**
     * Records how long preparation took and starts playback only once; the playing flag stops a
     * second prepared callback from restarting it.
     */
    public final void onPrepared(MediaPlayer mp) {

        prepareDuration = (int) (SystemClock.elapsedRealtime() - prepareStartTime);
        if (!playing) {
            videoDuration = player.getDuration();
            scheduleRunnable(stallDetector);
            // playbackStartCallTime is read just before start(), and onInfo and the poller measure
            // first-frame time from it.
            playbackStartCallTime = SystemClock.elapsedRealtime();
            player.start();
            playing = true;
            firstFrameTime = SystemClock.elapsedRealtime();
            // A provisional first-frame estimate equal to the time start() took; RENDERING_START
            // or the poller replace it later.
            timeToFirstFrame = (int) (firstFrameTime - playbackStartCallTime);
            playbackStartTimestamp = DataConverter.convertTimestamp(System.currentTimeMillis());
            DebugLog.log(LogLevel.DEBUG.level, "TTQoSVideoPlayer", "Video Playback STARTED", null);
        }
    }

    /**
     * Only a higher percent counts, so repeated or lower reports are ignored. Each counted update
     * refreshes bufferedBytes, and the last one becomes the end point of the download total. For
     * example, reports 10, 10, 40 and 100 count as three updates when bufferPercent starts below
     * 10, and the 100 stamps fullyBufferedTime.
     */
    public final void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (percent > bufferPercent) {
            DebugLog.log(LogLevel.DEBUG.level, "TTQoSVideoPlayer", "BUFFERING UPDATE: " + percent, null);
            bufferPercent = percent;
            bufferedBytes = ElapsedTimes.getTrafficBytes(true, trafficType, trafficSettings);
            // Moves the counter from its unset marker to 0 before the first increment, so a test
            // without updates keeps reporting unset.
            if (bufferingUpdates == ErrorLimits.unsetInt()) {
                bufferingUpdates = 0;
            }
            bufferingUpdates++;
            if (percent == 100) {
                fullyBufferedTime = SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * A zero dimension means the size is not known yet or there is no video, so it is stored as
     * unset instead of 0.
     */
    public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        DebugLog.log(LogLevel.DEBUG.level, "TTQoSVideoPlayer", "onVideoSizeChanged " + width + ", " + height, null);
        if (width == 0) {
            videoWidth = ErrorLimits.unsetInt();
        } else {
            videoWidth = width;
        }
        if (height == 0) {
            videoHeight = ErrorLimits.unsetInt();
        } else {
            videoHeight = height;
        }
    }

    /**
     * Both clocks are read once up front so an event's monotonic duration and its wall-clock
     * timestamp describe the same instant. Returns true for the three handled codes and false for
     * any other.
     */
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        long onInfoTime = SystemClock.elapsedRealtime();
        long onInfoTimeMillis = System.currentTimeMillis();

        DebugLog.log(LogLevel.DEBUG.level, "TTQoSVideoPlayer", "ON INFO - " + what + " " + extra, null);
        switch (what) {
            // Ignored if start() has not been called yet.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                if (playbackStartCallTime > 0) {
                    firstFrameTime = onInfoTime;
                    // Replaces the provisional values from onPrepared with the actual rendering
                    // time.
                    playbackStartTimestamp = DataConverter.convertTimestamp(onInfoTimeMillis);
                    timeToFirstFrame = (int) (firstFrameTime - playbackStartCallTime);

                    DebugLog.log(LogLevel.DEBUG.level, "TTQoSVideoPlayer", "FIRST FRAME UPDATED - RENDERING_START", null);
                }
                return true;
            default:
                switch (what) {
                    // A start that arrives while already buffering is ignored, so one event
                    // spans from the first start to the next end.
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        // A start that arrives while already buffering is ignored, so one event
                        // spans from the first start to the next end.
                        if (player.getCurrentPosition() >= 0 && !buffering) {
                            buffering = true;
                            bufferingStartTimestamp = onInfoTimeMillis;
                            bufferingStartTime = onInfoTime;
                            DebugLog.log(LogLevel.DEBUG.level, "TTQoSVideoPlayer", "START BUFFERING", null);
                        }
                        return true;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        if (buffering) {
                            // Duration uses the monotonic clock: a start at elapsed 5,000 and an
                            // end at 6,250 give a 1,250 ms event.
                            BufferUnderrunEvent bufferUnderrunEvent = new BufferUnderrunEvent(DataConverter.convertTimestamp(bufferingStartTimestamp), (int) (onInfoTime - bufferingStartTime));
                            // Start values are cleared so no stale start survives into the next
                            // underrun.
                            bufferingStartTime = 0;
                            bufferingStartTimestamp = -16384L;
                            bufferUnderrunEvents.add(bufferUnderrunEvent);

                            DebugLog.log(LogLevel.DEBUG.level, "TTQoSVideoPlayer", "STARTING PLAYBACK AFTER BUFFER UNDERRUN: " + bufferUnderrunEvent, null);
                            buffering = false;
                        }
                        return true;
                    default:
                        return false;
                }
        }
    }

    /**
     * Records the error with a wall-clock time, marks the test as ERROR and finishes it through
     * onCompletion. Returning true tells MediaPlayer the error is handled, so it does not call
     * onCompletion a second time on its own.
     */
    public final boolean onError(MediaPlayer mp, int what, int extra) {

        errorOccurred = true;
        errorTime = DataConverter.convertTimestamp(System.currentTimeMillis());
        // MediaPlayer error codes are mapped to compact report codes
        // MEDIA_ERROR_UNKNOWN and unlisted values become 0, SERVER_DIED becomes 1,
        // NOT_VALID_FOR_PROGRESSIVE_PLAYBACK becomes 2.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                errorWhat = 0;
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorWhat = 1;
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                errorWhat = 2;
                break;
            default:
                errorWhat = 0;
                break;
        }
        // IO becomes 1, MALFORMED 2, UNSUPPORTED 3, TIMED_OUT 4, MEDIA_ERROR_SYSTEM
        // (Integer.MIN_VALUE) 5, and others 0.
        switch (extra) {
            case Integer.MIN_VALUE:
                errorExtra = 5;
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                errorExtra = 3;
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                errorExtra = 2;
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                errorExtra = 1;
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorExtra = 4;
                break;
            default:
                errorExtra = 0;
                break;
        }
        // Set before onCompletion so the error is reported and metadata probing is skipped.
        testStatus = ErrorCode.ERROR.getCode();
        onCompletion(player);
        return true;
    }

    /**
     * Tears down the player, derives the summary metrics and reports testStatus to the listener. A
     * null argument skips the metrics and reports ERROR unless the status is UNKNOWN_STATUS, which
     * returns silently.
     */
    public final void onCompletion(MediaPlayer mediaPlayer) {

        if (mediaPlayer != null) {
            long completedTime = SystemClock.elapsedRealtime();
            // The poller is removed before release so it cannot query a released player.
            removeRunnable(stallDetector);

            DebugLog.log(LogLevel.DEBUG.level, "TTQoSVideoPlayer", "ON COMPLETION", null);
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // reset and release free the native player, and player is nulled even if they
                // throw.
                mediaPlayer.reset();
                mediaPlayer.release();
                player = null;
            } catch (Exception e) {
                player = null;
            }

            // UNKNOWN_STATUS returns without notifying the listener, but only after the player has
            // been released.
            if (testStatus == ErrorCode.UNKNOWN_STATUS.getCode()) {
                DebugLog.log(LogLevel.DEBUG.level, "TTQoSVideoPlayer", "RETURN ON UNKNOWN STATUS", null);
                return;
            }
            if (stallCount == ErrorLimits.unsetInt()) {
                stallCount = 0;
            }
            // Metrics are derived only if playback started; otherwise the test becomes
            // UNABLE_TO_START unless an error was already recorded.
            if (playbackStartTimestamp > 0) {
                playbackTime = (int) (completedTime - firstFrameTime);
                // With a prepareDuration of 800 and a timeToFirstFrame of 200, totalStartupTime is
                // 1,000; if full buffering came 5,000 ms after the first frame, playbackDuration
                // is 6,000.
                totalStartupTime = prepareDuration + timeToFirstFrame;
                if (fullyBufferedTime != -32768L) {
                    playbackDuration = (int) ((fullyBufferedTime - firstFrameTime) + totalStartupTime);
                }

                // Both traffic readings must be positive, or downloadedBytes keeps its previous
                // value.
                if (bufferedBytes > 0 && startBytes > 0) {
                    downloadedBytes = bufferedBytes - startBytes;
                }
                if (playbackDuration > 0 && downloadedBytes > 0) {
                    // Bytes per millisecond times 8 is kbit/s: 1,000,000 bytes over 4,000 ms gives
                    // 250 × 8 = 2,000.
                    averageBitrate = ((double) downloadedBytes / playbackDuration) * 8.0d;
                }

                try {
                    // Metadata is probed only when the test was not ended by a connectivity
                    // change, a timeout or an error, and only while a connection exists; without
                    // one the status becomes CONNECTIVITY_ISSUE.
                    if (testStatus != ErrorCode.VIDEO_CONNECTIVITY_CHANGE.getCode() && testStatus != ErrorCode.TIMEOUT.getCode() && testStatus != ErrorCode.ERROR.getCode()) {
                        ConnectivityState connectivityState = ConnectivityHelper.getConnectivityState(context);
                        if (DataConverter.hasPrimaryConnection(connectivityState) || DataConverter.hasSecondaryConnection(connectivityState)) {
                            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                            try {
                                mediaMetadataRetriever.setDataSource(videoUrl, Collections.<String, String>emptyMap());
                                // The bitrate is in bit/s. Dividing by 1000 gives kbit/s, the
                                // same unit as averageBitrate.
                                String bitrateString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                                if (bitrateString != null) {
                                    metadataBitrate = Double.parseDouble(bitrateString) / 1000.0d;
                                }
                            } finally {
                                mediaMetadataRetriever.release();
                            }
                            MediaExtractor mediaExtractor = new MediaExtractor();
                            try {
                                mediaExtractor.setDataSource(videoUrl);
                                // Only the first track's format is read.
                                if (mediaExtractor.getTrackCount() > 0) {
                                    MediaFormat mediaFormat = mediaExtractor.getTrackFormat(0);
                                    if (mediaFormat.containsKey("mime")) {
                                        videoMimeType = mediaFormat.getString("mime");
                                    }
                                    // Stays invalid below Lollipop, and the M-only level lookup
                                    // always follows the Lollipop lookup, because M implies
                                    // Lollipop.
                                    int mimeType = ErrorLimits.invalidInt();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        mimeType = CodecUtils.getMimeTypeCode(videoMimeType);
                                        if (mediaFormat.containsKey("profile")) {
                                            codecProfile = CodecUtils.getProfileName(mimeType, mediaFormat.getInteger("profile"));
                                        }

                                    }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mediaFormat.containsKey("level")) {
                                        codecLevel = CodecUtils.getLevelName(mimeType, mediaFormat.getInteger("level"));
                                    }

                                    if (mediaFormat.containsKey("frame-rate")) {
                                        frameRate = mediaFormat.getInteger("frame-rate");
                                    }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        // Creates and at once releases a decoder, only to learn
                                        // which codec the platform picks for this MIME type.
                                        MediaCodec codec = MediaCodec.createDecoderByType(videoMimeType);
                                        decoderName = codec.getName();
                                        codec.release();
                                    }
                                }
                            } finally {
                                mediaExtractor.release();
                            }
                        } else if (testStatus != ErrorCode.TIMEOUT.getCode()) {
                            testStatus = ErrorCode.CONNECTIVITY_ISSUE.getCode();
                        }

                    }
                } catch (Exception e) {
                    // A probing failure downgrades only a COMPLETED status; other statuses are
                    // kept.
                    if (testStatus == ErrorCode.COMPLETED.getCode()) {
                        testStatus = ErrorCode.UNABLE_TO_EXTRACT_METADATA.getCode();
                    }

                    DebugLog.log(LogLevel.WARNING.level, "TTQoSVideoPlayer", "Connectivity Issue while extracting video info", e);
                }
            } else if (testStatus != ErrorCode.ERROR.getCode()) {
                testStatus = ErrorCode.UNABLE_TO_START.getCode();
            }
            // Measured from prepareStartTime, so it covers preparation, playback and probing.
            totalTestTime = (int) (SystemClock.elapsedRealtime() - prepareStartTime);
        } else if (testStatus == ErrorCode.UNKNOWN_STATUS.getCode()) {
            DebugLog.log(LogLevel.DEBUG.level, "TTQoSVideoPlayer", "RETURN N UNKNOWN STATUS", null);
            return;
        } else {
            testStatus = ErrorCode.ERROR.getCode();
        }
        listener.onTestFinished(testStatus);
    }

    @Override
    final boolean isPlaybackStalled(long currentPlaybackPosition) {
        return false;
    }

    @Override
    final String toReportString() {
        String sanitizedLink = ErrorLimits.invalidString();
        String sanitizedCookie = ErrorLimits.unsetString();
        if (videoLink != null && !videoLink.matches(".*[\\[,\\]].*")) {
            sanitizedLink = videoLink;
        }
        if (cookie != null) {
            sanitizedCookie = ErrorLimits.invalidString();
            if (!cookie.matches(".*[\\[,\\]].*")) {
                sanitizedCookie = cookie;
            }
        }
        // Field order is fixed for the report; metadataBitrate is printed with %f, so it has six
        // decimals.
        return String.format(Locale.ENGLISH, "[%f,%s,%d,%d,%s,%s,%s,%d,%s,%d,%d,%s,%s]", metadataBitrate, videoMimeType, videoWidth, videoHeight, decoderName, codecProfile, codecLevel, videoDuration, sanitizedLink, testIndex, frameRate, configId, sanitizedCookie);
    }

    /**
     * Resolves the URL's host with a blocking lookup and stores its address and name. A malformed
     * URL and a failed lookup both return false.
     */
    private boolean resolveHost(String videoUrl) {
        try {
            URL url = new URL(videoUrl);
            InetAddress ipAddress = InetAddress.getByName(url.getHost());
            hostAddress = ipAddress.getHostAddress();
            hostName = ipAddress.getHostName();
            return true;
        } catch (Exception e) {

            DebugLog.log(LogLevel.WARNING.level, "TTQoSVideoPlayer", "Cannot get host for video test.", e);
            return false;
        }
    }

    final String getHostInfo() {
        return DataConverter.toArrayString(new String[]{hostName, hostAddress});
    }

    final int getTimeToFirstFrame() {
        return timeToFirstFrame;
    }

    final double getAverageBitrate() {
        return averageBitrate;
    }

    final int getPrepareDuration() {
        return prepareDuration;
    }

    final int getBufferingUpdates() {
        return bufferingUpdates;
    }

    final int getPlaybackDuration() {
        return playbackDuration;
    }

    /**
     * Returns a single [time,what,extra] triple inside an outer list, such as [[t,1,4]] for a
     * server-died error that timed out.
     */
    final String getErrorCodes() {
        if (errorWhat == errorTime && errorWhat == errorExtra && errorWhat == ErrorLimits.invalidInt()) {
            return ErrorLimits.unsetErrorList();
        }
        return String.format(Locale.ENGLISH, "[[%d,%d,%d]]", errorTime, errorWhat, errorExtra);
    }

    /**
     * Immutable record of one underrun: converted wall-clock start and monotonic duration in
     * milliseconds, printed as [timestamp,duration].
     */
    static final class BufferUnderrunEvent {
        private final long timestamp;
        private final int duration;

        BufferUnderrunEvent(long timestamp, int duration) {
            this.timestamp = timestamp;
            this.duration = duration;
        }

        @Override
        public final String toString() {
            return String.format(Locale.ENGLISH, "[%d,%d]", timestamp, duration);
        }
    }
}
