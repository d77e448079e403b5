package com.calvotor.app.host;

import static org.junit.Assert.assertEquals;

import com.calvotor.app.utils.PrivacyConsent;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import iotengine.ShadowIoTMonitorSessionImpl;

/** The live-view screens through their view managers, on the IoT engine stand-in, logged in. */
@RunWith(RobolectricTestRunner.class)
public class ViewManagersTest {

    private final List<ViewManager> viewManagers = new ArrayList<>();
    private ReactApplicationContext context;

    @Before
    public void setUp() {
        PrivacyConsent.grant(RuntimeEnvironment.getApplication());
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        RnHost.modules(context, viewManagers);
        RnHost.host = null;
        RnHost.views.clear();
        ShadowIoTMonitorSessionImpl.CALLS.clear();
        RnHost.login(context, "user1", "app1", "sig");
    }

    @After
    public void tearDown() {
        RnHost.host.pause().stop().destroy();
    }

    private void command(String call, String args) throws Exception {
        RnHost.command(context, viewManagers, call, args);
        ShadowLooper.idleMainLooper();
    }

    private static int count(String call) {
        return Collections.frequency(ShadowIoTMonitorSessionImpl.CALLS, call);
    }

    @Test
    public void surveyPropsTurnTalkOnAndStopAndRestartTheLiveView() throws Exception {
        command("SurveyWrapperView.liveStatus", "[true]");
        command("SurveyWrapperView.create", "[1001,\"dev1\",\"pid1\",\"p2p\"]");
        assertEquals(1, count("startSession pid1/dev1"));
        command("SurveyWrapperView.isMute", "[false]");
        assertEquals(1, count("startLocalAudio"));
        command("SurveyWrapperView.liveStatus", "[false]");
        assertEquals(1, count("stopSession"));
        command("SurveyWrapperView.liveStatus", "[true]");
        assertEquals(2, count("startSession pid1/dev1"));
    }

    @Test
    public void remoteControlClosesTheLiveViewOnAnotherTabAndReopensItOnItsOwn() throws Exception {
        command("IOTRemoteControlWrapperView.create", "[1001,\"dev2\",\"pid2\",\"p2p\"]");
        assertEquals(1, count("startSession pid2/dev2"));
        command("IOTRemoteControlWrapperView.notifyTabChanged", "[\"1\"]");
        assertEquals(1, count("stopSession"));
        command("IOTRemoteControlWrapperView.notifyTabChanged", "[\"0\"]");
        assertEquals(2, count("startSession pid2/dev2"));
    }
}
