/*
 * Exercises how apps carrying this SDK decide which one of them tracks: a periodic job asks peers
 * by broadcast, a registered receiver answers requests and reads responses, and the side with the
 * earlier request timestamp keeps running. Tests send peer broadcasts into the app, idle the main
 * looper so the receiver runs, and inspect the broadcasts Robolectric recorded as sent. setUp
 * clears the broadcaster's static flags and the controller's service and marks the SDK stopped,
 * because these survive between tests in one process. restoreSdk puts SDK_INT back to 35 after a
 * test lowers it to 33.
 */
package com.calldorado.core.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SdkRunningBroadcasterTest {
    private static final String REQUEST = "com.runningsdk.action.REQUEST_SDK_RUNNING_ACTION";
    private static final String RESPONSE = "com.runningsdk.action.RESPONSE_SDK_RUNNING_ACTION";
    /**
     * A receiver in another package with a filter for the request action, so explicit requests and
     * replies are aimed at it.
     */
    private static final ComponentName PEER = new ComponentName("com.peer.app", "com.peer.app.RunningReceiver");

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkConfig.setContext(app);
        // The broadcaster's state is process-wide; each test starts as a fresh process would.
        ReflectionHelpers.setStaticField(SdkRunningBroadcaster.class, "receiverRegistered", false);
        ReflectionHelpers.setStaticField(SdkRunningBroadcaster.class, "initTimeoutPassed", false);
        ReflectionHelpers.setStaticField(LocationServiceController.class, "service", null);
        SdkRunningState.setStopped(true);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private void addPeer() {
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(PEER);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(PEER, new IntentFilter(REQUEST));
    }

    /** Whether the running receiver is registered; the manifest's receiver is always there. */
    private boolean answering() {
        // The dynamic receiver filters on the short action name, which tells it apart from the
        // manifest receiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction("REQUEST_SDK_RUNNING_ACTION")) {
                return true;
            }
        }
        return false;
    }

    private long ownTimestamp() {
        return ReflectionHelpers.getStaticField(SdkRunningBroadcaster.class, "requestTimestamp");
    }

    /** Another app's broadcast, as it arrives at the receiver. */
    private void receive(String action, long timestamp) {
        Intent intent = new Intent(action);
        intent.putExtra("REQUEST_SDK_RUNNING_PACKAGE_EXTRA", "com.peer.app");
        intent.putExtra("REQUEST_SDK_RUNNING_TS_EXTRA", timestamp);
        // Sent implicitly and then the main looper is idled, so the registered receiver has
        // handled it on return.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> sent() {
        return shadowOf(app).getBroadcastIntents();
    }

    private Intent lastSent() {
        List<Intent> sent = sent();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void periodicJobIsScheduledFoundAndCancelled() {
        SdkRunningBroadcaster.scheduleJob(app, AnaSDKService.class);
        assertTrue(SdkRunningBroadcaster.isJobPending(app, true));
        // The job sits under id 11195028 and is scheduled as periodic.
        assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(11195028).isPeriodic());
        SdkRunningBroadcaster.cancelJob(app);
        assertFalse(SdkRunningBroadcaster.isJobPending(app, false));
    }

    @Test
    public void jobOfAnotherServiceUnderTheIdCountsOnlyWhenNotCheckingSelf() {
        SdkRunningBroadcaster.scheduleJob(app, SdkRunningReceiver.class);
        // Checking without self counts any job under the id; checking self also requires the job's
        // service to be the broadcaster's own.
        assertTrue(SdkRunningBroadcaster.isJobPending(app, false));
        assertFalse(SdkRunningBroadcaster.isJobPending(app, true));
    }

    @Test
    public void jobStartAsksPeersAndStartsTrackingAfterTheTimeout() {
        addPeer();
        AnaSDKService service = Robolectric.buildService(AnaSDKService.class).create().get();
        // onStartJob returns true, keeping the job open until the timeout work finishes it.
        assertTrue(service.onStartJob(null));
        assertTrue(answering());
        Intent request = lastSent();
        assertEquals(REQUEST, request.getAction());
        assertEquals(PEER, request.getComponent());
        // The request carries this app's own request timestamp, which peers compare with theirs.
        assertEquals(ownTimestamp(), request.getLongExtra("REQUEST_SDK_RUNNING_TS_EXTRA", 0));
        // Tracking does not begin until the init timeout has passed on the ReceiverFlags looper.
        assertEquals("STOPPED", ConfigPreferences.getSdkState(app));

        shadowOf(ReceiverFlags.getLooper()).idleFor(Duration.ofMillis(AnaSDKService.INIT_TIMEOUT));
        assertTrue(SdkRunningState.isRunning());
        assertTrue(shadowOf(service).getIsJobFinished());

        // Stopping the job stops tracking and unregisters the receiver.
        service.onStopJob(null);
        assertFalse(SdkRunningState.isRunning());
        assertFalse(answering());
    }

    @Test
    public void jobStartDoesNotTrackWhenAnEarlierPeerAnswered() {
        AnaSDKService service = Robolectric.buildService(AnaSDKService.class).create().get();
        service.onStartJob(null);
        // A response timestamped one before the own request means the peer asked first, so
        // tracking never starts.
        receive("RESPONSE_SDK_RUNNING_ACTION", ownTimestamp() - 1);
        shadowOf(ReceiverFlags.getLooper()).idleFor(Duration.ofMillis(AnaSDKService.INIT_TIMEOUT));
        assertFalse(SdkRunningState.isRunning());
    }

    @Test
    public void requestIsAnsweredWithTimestampAndStateBeforeApi34() {
        // Below API 34 the answer goes out implicitly, as the null component shows.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        SdkRunningBroadcaster.registerReceiver(app);
        SdkRunningState.setStopped(false);
        // The peer's later timestamp does not stop this SDK; the request is answered with the own
        // timestamp and running state.
        receive("REQUEST_SDK_RUNNING_ACTION", ownTimestamp() + 1);
        Intent response = lastSent();
        assertEquals("RESPONSE_SDK_RUNNING_ACTION", response.getAction());
        assertNull(response.getComponent());
        assertEquals(app.getPackageName(), response.getStringExtra("REQUEST_SDK_RUNNING_PACKAGE_EXTRA"));
        assertEquals(ownTimestamp(), response.getLongExtra("REQUEST_SDK_RUNNING_TS_EXTRA", 0));
        assertTrue(response.getBooleanExtra("REQUEST_SDK_RUNNING_IS_RUNNING_EXTRA", false));
    }

    @Test
    public void requestIsAnsweredToEachPeerFromApi34ThroughTheManifestReceiver() {
        addPeer();
        SdkRunningBroadcaster.registerReceiver(app);
        // From API 34 the request arrives explicitly at the manifest receiver.
        Intent request = new Intent(REQUEST).setComponent(new ComponentName(app, SdkRunningReceiver.class));
        request.putExtra("REQUEST_SDK_RUNNING_PACKAGE_EXTRA", "com.peer.app");
        request.putExtra("REQUEST_SDK_RUNNING_TS_EXTRA", ownTimestamp() + 1);
        app.sendBroadcast(request);
        shadowOf(Looper.getMainLooper()).idle();
        Intent response = lastSent();
        assertEquals(RESPONSE, response.getAction());
        // The reply is sent explicitly to each peer with the full response action; it reports not
        // running because setUp marked the SDK stopped.
        assertEquals(PEER, response.getComponent());
        assertFalse(response.getBooleanExtra("REQUEST_SDK_RUNNING_IS_RUNNING_EXTRA", true));
    }

    @Test
    public void ownBroadcastsAreIgnored() {
        SdkRunningBroadcaster.registerReceiver(app);
        SdkRunningBroadcaster.setInitTimeoutPassed(true);
        Intent intent = new Intent("REQUEST_SDK_RUNNING_ACTION");
        intent.putExtra("REQUEST_SDK_RUNNING_PACKAGE_EXTRA", app.getPackageName());
        intent.putExtra("REQUEST_SDK_RUNNING_TS_EXTRA", 1L);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SdkRunningBroadcaster.isNoOtherSdkRunning());
        // The single recorded broadcast is the test's own, so the receiver sent no reply to its
        // own package.
        assertEquals(1, sent().size());
    }

    @Test
    public void earlierPeerBeforeTheTimeoutOnlyClearsTheFlag() {
        SdkRunningBroadcaster.registerReceiver(app);
        SdkRunningState.setStopped(false);
        receive("REQUEST_SDK_RUNNING_ACTION", ownTimestamp() - 1);
        assertFalse(SdkRunningBroadcaster.isNoOtherSdkRunning());
        assertTrue(SdkRunningState.isRunning());
        // Before the init timeout an earlier peer only clears the no-other-SDK flag; the only
        // recorded broadcast is the test's own.
        assertEquals("no reply", 1, sent().size());
    }

    @Test
    public void earlierPeerAfterTheTimeoutStopsTheRunningService() {
        SdkRunningBroadcaster.registerReceiver(app);
        LocationServiceController.start(app);
        SdkRunningBroadcaster.setInitTimeoutPassed(true);
        receive("REQUEST_SDK_RUNNING_ACTION", ownTimestamp() - 1);
        // After the timeout an earlier peer stops the service and the receiver is unregistered.
        assertFalse(SdkRunningState.isRunning());
        assertFalse("it no longer answers", answering());
    }

    @Test
    public void earlierPeerAfterTheTimeoutCancelsThePendingJob() {
        SdkRunningBroadcaster.scheduleJob(app, AnaSDKService.class);
        SdkRunningBroadcaster.registerReceiver(app);
        SdkRunningBroadcaster.setInitTimeoutPassed(true);
        receive("RESPONSE_SDK_RUNNING_ACTION", ownTimestamp() - 1);
        // After the timeout an earlier response also cancels the periodic job.
        assertFalse(SdkRunningBroadcaster.isJobPending(app, false));
    }

    @Test
    public void laterOrZeroResponsesAreIgnored() {
        SdkRunningBroadcaster.scheduleJob(app, AnaSDKService.class);
        SdkRunningBroadcaster.registerReceiver(app);
        SdkRunningBroadcaster.setInitTimeoutPassed(true);
        // A zero timestamp and one later than the own request both leave the flag set and the job
        // pending.
        receive("RESPONSE_SDK_RUNNING_ACTION", 0);
        receive("RESPONSE_SDK_RUNNING_ACTION", ownTimestamp() + 1);
        assertTrue(SdkRunningBroadcaster.isNoOtherSdkRunning());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(11195028));
    }
}
