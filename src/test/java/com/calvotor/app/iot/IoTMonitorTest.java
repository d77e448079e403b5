/*
 * Checks the live-view monitor of IOTTakePhotoWrapperViewManager inside a real activity: a session
 * starts only after a user logs in, and talk starts only once connected. setUp builds the
 * activity, makes a root view with id 4242, logs the engine out, clears the recorded session calls
 * and shows the root view. The test then plays the JS side, sending the create command and the
 * microphone and mute broadcasts. Time is advanced on the main looper, and real sleeps are used
 * where the fragment measures wall-clock time.
 */
package com.calvotor.app.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvotor.app.host.RnHost;
import com.calvotor.app.rn.IOTTakePhotoWrapperViewManager;
import com.calvotor.app.utils.PrivacyConsent;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.tencent.liteav.iot.TXIoTEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import iotengine.ShadowIoTMonitorSessionImpl;

@RunWith(RobolectricTestRunner.class)
public class IoTMonitorTest {

    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private IOTTakePhotoWrapperViewManager manager;
    private FrameLayout root;

    @Before
    public void setUp() {
        PrivacyConsent.grant(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplicationContext());
        // Marks the activity as the context's resumed host, so the manager has a current activity
        // to work in.
        context.onHostResume(activity);
        manager = new IOTTakePhotoWrapperViewManager(context);
        root = manager.createViewInstance(new ThemedReactContext(context, activity));
        // This id is the first argument that create sends.
        root.setId(4242);
        // Logging out makes each test start with no user, so login timing is under the test's
        // control.
        TXIoTEngine.getInstance(activity).logout();
        ShadowIoTMonitorSessionImpl.CALLS.clear();
        activity.setContentView(root);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** What JS does: "create" with the view id, device name, product id and P2P info. */
    private void create() {
        // Command "1" is create, with the arguments in the same order the JS side sends them.
        manager.receiveCommand(root, "1", JavaOnlyArray.of(4242, "dev1", "pid1", "p2p-info"));
        ShadowLooper.idleMainLooper();
    }

    /** As the RN side does; the fragment drops a broadcast within 200 ms (wall clock) of the last. */
    private void broadcast(String action) throws InterruptedException {
        // Sleeping 250 ms, more than the 200 ms window, keeps this broadcast from being dropped as
        // too close to the previous one.
        Thread.sleep(250);
        // sendBroadcastSync delivers on this thread before returning, and the idle then runs
        // whatever the receiver posted.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theLiveViewStartsOnceAUserIsLoggedInAndTalkOpensOnlyWhenConnected() throws Exception {
        create();
        // This microphone request arrives before login and before any connection, and the asserts
        // below expect it not to start audio.
        broadcast("com.calvotor.app.MIC_OPEN");
        RnHost.login(activity, "user1", "app1", "sig");
        // 400 ms of looper time lets the start that waited for login run.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(ShadowIoTMonitorSessionImpl.CALLS.toString(),
                ShadowIoTMonitorSessionImpl.CALLS.contains("startSession pid1/dev1"));
        assertFalse("talk asked before the connection is dropped",
                ShadowIoTMonitorSessionImpl.CALLS.contains("startLocalAudio"));

        // The same request once connected does start local audio.
        broadcast("com.calvotor.app.MIC_OPEN");
        assertTrue(ShadowIoTMonitorSessionImpl.CALLS.contains("startLocalAudio"));
        broadcast("com.calvotor.app.MUTE_CLOSE");
        // The mute close must be the most recent call, sent on channel 2 with mute=false.
        assertEquals("muteRemoteAudio channel=2 mute=false",
                ShadowIoTMonitorSessionImpl.CALLS.get(ShadowIoTMonitorSessionImpl.CALLS.size() - 1));

        // Command "2" with a tab argument ends the session.
        manager.receiveCommand(root, "2", JavaOnlyArray.of("tab"));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowIoTMonitorSessionImpl.CALLS.contains("stopSession"));
    }

    @Test
    public void withNoLoggedInUserTheMonitorGivesUpAfterTheLoginWait() throws Exception {
        create();
        // Four seconds of looper time goes past the login wait with no user logged in, so no
        // session is ever started.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(ShadowIoTMonitorSessionImpl.CALLS.toString().contains("startSession"));
        // The microphone request afterwards also does nothing, since there is no connection.
        broadcast("com.calvotor.app.MIC_OPEN");
        assertFalse(ShadowIoTMonitorSessionImpl.CALLS.contains("startLocalAudio"));
    }
}
