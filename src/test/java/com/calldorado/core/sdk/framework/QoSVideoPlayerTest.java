/*
 * Runs the video quality test against Robolectric's media shadows for one local URL. setUp
 * registers a 5 s clip whose player is ready after 800 ms, bitrate metadata, an H.264 track and a
 * matching decoder, then builds a player whose listener collects each finish status. Tests call
 * initPlayer and advance the main looper so the shadow player prepares and plays through; events
 * scheduled at playback offsets call the player's own listener methods as the platform would. Two
 * shadow subclasses count release calls on the metadata retriever and the extractor, and their
 * static counters are zeroed in setUp.
 */
package com.calldorado.core.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QoSVideoPlayerTest.CountingRetriever.class, QoSVideoPlayerTest.CountingExtractor.class})
public class QoSVideoPlayerTest {
    /** Counts releases, which the platform leaves to native code. */
    @Implements(MediaMetadataRetriever.class)
    public static class CountingRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Static because Robolectric creates a shadow per retriever; the test reads the total
         * across instances.
         */
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    @Implements(MediaExtractor.class)
    public static class CountingExtractor extends ShadowMediaExtractor {
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    private static final String URL = "http://localhost/video.mp4";

    private Application app;
    private final List<Integer> finished = new ArrayList<Integer>();
    private ShadowMediaPlayer.MediaInfo media;
    private QoSVideoPlayer test;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Baseline received-byte count; the complete-run test raises it by 2,550,000 during
        // playback.
        ShadowTrafficStats.setTotalRxBytes(1000000);
        // The device's media: 5 s of H.264 at 1280x720, 30 frames/s, 4000 kbit/s, ready after 800 ms.
        media = new ShadowMediaPlayer.MediaInfo(5000, 800);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), media);
        // Key 20 is MediaMetadataRetriever's bitrate key.
        ShadowMediaMetadataRetriever.addMetadata(URL, 20, "4000000");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        // Profile 8 and level 0x200 come out in the report as ProfileHigh and Level31.
        format.setInteger("profile", 8);
        format.setInteger("level", 0x200);
        format.setInteger("frame-rate", 30);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(URL), format, new byte[0]);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, null));
        test = newTest(URL, "cookie");
        CountingRetriever.released = 0;
        CountingExtractor.released = 0;
    }

    private QoSVideoPlayer newTest(String url, String cookie) {
        // The config id "cfg-1", the value 2 and the cookie all reappear at the end of the report
        // string.
        return new QoSVideoPlayer(app, url, new VideoTestConfig("cfg-1", 2, cookie), new VideoTestBase.VideoTestListener() {
            @Override
            public void onTestFinished(int status) {
                finished.add(status);
            }
        });
    }

    /** What the player reports to its listener at a playback offset. */
    private void atOffset(int offset, final Runnable event) {
        media.scheduleEventAtOffset(offset, new ShadowMediaPlayer.MediaEvent() {
            @Override
            public void run(MediaPlayer mp, ShadowMediaPlayer smp) {
                event.run();
            }
        });
    }

    private void playThrough() {
        test.initPlayer();
        // Ten seconds covers the 800 ms prepare and the 5 s clip, so playback reaches completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void completeRunReportsTheFigures() {
        // Info code 3 is MediaPlayer's rendering-start code, which gives the 300 ms time to first
        // frame.
        media.scheduleInfoAtOffset(300, 3, 0);
        atOffset(1, new Runnable() {
            @Override
            public void run() {
                test.onVideoSizeChanged(null, 1280, 720);
            }
        });
        atOffset(4300, new Runnable() {
            @Override
            public void run() {
                // 2,550,000 bytes over the 5100 ms playback works out to 2,550,000 × 8 / 5100 =
                // 4000 kbit/s, the same figure as the metadata bitrate.
                ShadowTrafficStats.setTotalRxBytes(1000000 + 2550000);
                test.onBufferingUpdate(null, 100);
            }
        });
        playThrough();

        assertEquals(List.of(ErrorCode.COMPLETED.getCode()), finished);
        assertEquals(800, test.getPrepareDuration());
        assertEquals(300, test.getTimeToFirstFrame());
        assertEquals(5100, test.getPlaybackDuration());
        assertEquals(4000.0, test.getAverageBitrate(), 1e-9);
        assertEquals(1, test.getBufferingUpdates());
        assertTrue("the position was polled while playing", test.lastPlaybackPosition > 0);
        assertEquals("[localhost,127.0.0.1]", test.getHostInfo());
        assertEquals("[]", test.getErrorCodes());
        String report = test.toReportString();
        assertTrue(report, report.startsWith("[4000.000000,video/avc,1280,720,"));
        // The tail carries profile, level, clip duration, URL, the config value 2, frame rate 30,
        // config id and cookie in that order.
        assertTrue(report, report.endsWith(",ProfileHigh,Level31,5000," + URL + ",2,30,cfg-1,cookie]"));
    }

    @Test
    public void underrunIsRecordedFromBufferingStartToEnd() {
        // Buffering starts 1000 ms into playback and lasts 1250 ms, which the recorded event ends
        // with.
        media.scheduleBufferUnderrunAtOffset(1000, 1250);
        playThrough();
        assertEquals(1, test.bufferUnderrunEvents.size());
        assertTrue(test.bufferUnderrunEvents.get(0).toString().endsWith(",1250]"));
    }

    @Test
    public void unresolvedHostIsADnsError() {
        // Names under .invalid never resolve, so initPlayer reports a DNS error without the looper
        // being advanced.
        test = newTest("http://video.invalid/video.mp4", null);
        test.initPlayer();
        assertEquals(List.of(ErrorCode.DNS_ERROR.getCode()), finished);
    }

    @Test
    public void playerErrorIsReportedWithMappedCodes() {
        // What 100 and extra -1004 are recorded as one entry whose last two fields are 1 and 1
        // after a leading number.
        media.scheduleErrorAtOffset(1000, 100, -1004);
        playThrough();
        assertEquals(List.of(ErrorCode.ERROR.getCode()), finished);
        assertTrue(test.getErrorCodes(), test.getErrorCodes().matches("\\[\\[\\d+,1,1\\]\\]"));
    }

    @Test
    public void noConnectionAtCompletionIsAConnectivityIssue() {
        // With no active network when playback completes, the outcome becomes a connectivity issue
        // rather than completed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        playThrough();
        assertEquals(List.of(ErrorCode.CONNECTIVITY_ISSUE.getCode()), finished);
    }

    @Test
    public void metadataFailureTurnsCompletedIntoUnableToExtract() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL), new IllegalArgumentException("no metadata"));
        playThrough();
        assertEquals(List.of(ErrorCode.UNABLE_TO_EXTRACT_METADATA.getCode()), finished);
        // The retriever is released even though reading its metadata threw.
        assertEquals(1, CountingRetriever.released);
    }

    @Test
    public void extractorIsReleasedWithNoTrackOrAnUnreadableFormat() {
        // With the track list cleared there is nothing to read, yet the run still completes and
        // the extractor is released.
        ShadowMediaExtractor.reset();
        playThrough();
        assertEquals(List.of(ErrorCode.COMPLETED.getCode()), finished);
        assertEquals(1, CountingExtractor.released);

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        // A float frame rate where an integer is read makes metadata extraction fail; the
        // extractor is still released, making two in all.
        format.setFloat("frame-rate", 29.97f);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(URL), format, new byte[0]);
        test = newTest(URL, "cookie");
        playThrough();
        assertEquals(ErrorCode.UNABLE_TO_EXTRACT_METADATA.getCode(), (int) finished.get(1));
        assertEquals(2, CountingExtractor.released);
    }

    @Test
    public void shutDownBeforePlaybackIsUnableToStart() {
        test.initPlayer();
        // Shutting down before the looper runs, so before playback starts, finishes with
        // unable-to-start.
        test.shutDown();
        assertEquals(List.of(ErrorCode.UNABLE_TO_START.getCode()), finished);
    }

    @Test
    public void reportMarksValuesThatWouldBreakIt() {
        test = newTest("http://localhost/a,b.mp4", "[x]");
        String report = test.toReportString();
        // A comma in the URL and brackets in the cookie would break the report's fields, so both
        // show as -16384; the unplayed frame rate shows as -32768.
        assertTrue(report, report.endsWith(",-16384,2,-32768,cfg-1,-16384]"));
        test = newTest(URL, null);
        // A null cookie shows as -32768.
        assertTrue(test.toReportString().endsWith(",cfg-1,-32768]"));
    }
}
