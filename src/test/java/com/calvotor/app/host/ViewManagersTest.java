/*
 * Drives the React Native view managers the way JS does, through RnHost.command, which takes a
 * "Manager.method" name and a JSON argument array. Each test then checks the live session by
 * counting the call strings that ShadowIoTMonitorSessionImpl.CALLS records. Every test starts from
 * a reset: the managers are registered, RnHost's static host and view map are emptied, the
 * recorded calls are cleared, and a user is logged in, in that order. mount re-keys each created
 * view so that several views of one manager can coexist. The last test instead builds
 * RemoteControlView instances directly and checks the fragment each one holds.
 */
package com.calvotor.app.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calvotor.app.ui.IOTTakePhotoFragment;
import com.calvotor.app.utils.PrivacyConsent;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.view.ReactViewGroup;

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
import rnbridge.ShadowReactContext;

/** The live-view screens through their view managers, on the IoT engine stand-in, logged in. */
@RunWith(RobolectricTestRunner.class)
public class ViewManagersTest {

    /**
     * Filled by RnHost.modules in setUp and passed to every command, so a command reaches the
     * manager whose name it begins with.
     */
    private final List<ViewManager> viewManagers = new ArrayList<>();
    private ReactApplicationContext context;

    @Before
    public void setUp() {
        PrivacyConsent.grant(RuntimeEnvironment.getApplication());
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        RnHost.modules(context, viewManagers);
        // RnHost.host and RnHost.views are static and outlive a test, so they are cleared here;
        // otherwise a view or activity from the previous test would answer this test's commands.
        RnHost.host = null;
        RnHost.views.clear();
        // CALLS is static too, and the counts below assume it starts empty in each test.
        ShadowIoTMonitorSessionImpl.CALLS.clear();
        // Login comes after the reset, so the logged-in state applies to this test's fresh host.
        RnHost.login(context, "user1", "app1", "sig");
    }

    @After
    public void tearDown() {
        // Runs the host activity through pause, stop and destroy, so each test ends with its
        // activity destroyed.
        RnHost.host.pause().stop().destroy();
    }

    private void command(String call, String args) throws Exception {
        RnHost.command(context, viewManagers, call, args);
        // The command's effects run through the main looper; without idling it, the counts below
        // would be read before the session calls are made.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Counts exact matches only, so "startSession pid1/dev1" counts only sessions for product pid1
     * and device dev1, the third and second create arguments.
     */
    private static int count(String call) {
        return Collections.frequency(ShadowIoTMonitorSessionImpl.CALLS, call);
    }

    @Test
    public void surveyPropsTurnTalkOnAndStopAndRestartTheLiveView() throws Exception {
        // liveStatus is set before create, so the create call itself starts the session, and the
        // count is 1.
        command("SurveyWrapperView.liveStatus", "[true]");
        command("SurveyWrapperView.create", "[1001,\"dev1\",\"pid1\",\"p2p\"]");
        assertEquals(1, count("startSession pid1/dev1"));
        command("SurveyWrapperView.isMute", "[false]");
        assertEquals(1, count("startLocalAudio"));
        // Turning liveStatus off stops the session, and turning it back on starts a second one for
        // the same device, so the start count goes from 1 to 2.
        command("SurveyWrapperView.liveStatus", "[false]");
        assertEquals(1, count("stopSession"));
        command("SurveyWrapperView.liveStatus", "[true]");
        assertEquals(2, count("startSession pid1/dev1"));
    }

    @Test
    public void remoteControlClosesTheLiveViewOnAnotherTabAndReopensItOnItsOwn() throws Exception {
        command("IOTRemoteControlWrapperView.create", "[1001,\"dev2\",\"pid2\",\"p2p\"]");
        assertEquals(1, count("startSession pid2/dev2"));
        // A tab value of "1" moves away from the live view and stops it, and "0" brings it back
        // and starts it again without another create.
        command("IOTRemoteControlWrapperView.notifyTabChanged", "[\"1\"]");
        assertEquals(1, count("stopSession"));
        command("IOTRemoteControlWrapperView.notifyTabChanged", "[\"0\"]");
        assertEquals(2, count("startSession pid2/dev2"));
    }

    /** Mounts another view of the named manager, as JS does, with its own id and device. */
    private View mount(String name) throws Exception {
        // The id grows with the map size. For an empty map the first view gets 1001 and device
        // "dev1001", and after it is re-keyed the next one gets 1002. Entries that the test itself
        // puts under the bare name also raise the size, so the ids stay distinct.
        int id = 1001 + RnHost.views.size();
        command(name + ".create", "[" + id + ",\"dev" + id + "\",\"pid\",\"p2p\"]");
        // The view that create just registered under the bare manager name is moved to name plus
        // id, so the next create of the same manager cannot replace it.
        View view = RnHost.views.remove(name);
        RnHost.views.put(name + id, view);
        return view;
    }

    /**
     * Returns the third element of the first "receiveEvent" emission, which the test compares with
     * a view id. It returns null when no such event was emitted.
     */
    private static Object eventTarget() {
        for (Object[] call : ShadowReactContext.EMITTED) {
            if ("receiveEvent".equals(call[1])) return call[2];
        }
        return null;
    }

    @Test
    public void twoMountedLiveViewsEachGetTheirOwnEventsAndTabChanges() throws Exception {
        // The same checks run for each of the three manager names, with views of earlier names
        // left in the map.
        for (String name : List.of("IOTRemoteControlWrapperView", "IOTTakePhotoWrapperView", "TakePhotoSecWrapperView")) {
            View first = mount(name);
            View second = mount(name);
            // The fragments are looked up by the id of the view they were mounted into.
            FragmentManager fragments = RnHost.host.get().getSupportFragmentManager();
            // Emissions are cleared, so the event that eventTarget finds is the one fired next, on
            // the first view's fragment with code 1003.
            ShadowReactContext.EMITTED.clear();
            ((IOTTakePhotoFragment) fragments.findFragmentById(first.getId())).xp2pEventNotify("dev", "", 1003);
            assertEquals(name, first.getId(), eventTarget());

            // This is the baseline for the stop count, which earlier iterations of the loop have
            // already raised.
            int stops = count("stopSession");
            // Putting a view back under the bare name makes it the view the next command
            // addresses.
            RnHost.views.put(name, first);
            command(name + ".notifyTabChanged", "[\"1\"]");
            // Only the most recently mounted view's fragment holds the live session, so a tab
            // change on the first view leaves the stop count unchanged.
            assertEquals(name + ": the first view's fragment does not hold the live view", stops, count("stopSession"));
            RnHost.views.put(name, second);
            command(name + ".notifyTabChanged", "[\"1\"]");
            assertEquals(name + ": the second view's fragment closes it", stops + 1, count("stopSession"));
        }
    }

    @Test
    public void remoteControlViewsHoldTheirOwnFragmentAtTheirSizeUntilDropped() {
        // The manager is found by its registered name; get() throws if RnHost.modules registered
        // no manager with that name.
        ViewManager manager = viewManagers.stream().filter(m -> m.getName().equals("RemoteControlView")).findFirst().get();
        AppCompatActivity activity = RnHost.hostActivity(context);
        // React's own view group passes no layout request up, as under a React root.
        ReactViewGroup parent = new ReactViewGroup(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(parent);
        List<View> views = new ArrayList<>();
        for (int tag : new int[]{2001, 2002}) {
            // The tags 2001 and 2002 become the view ids, which is how the fragments are found
            // below.
            View view = manager.createView(tag, new ThemedReactContext(context, activity), null, null, new JSResponderHandler());
            parent.addView(view);
            // Each view is measured and laid out by hand at 300 by 200, which gives the hosted
            // fragment view the width checked below.
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 300, 200);
            views.add(view);
        }
        // The fragment transactions that the views queue only run when the main looper idles.
        ShadowLooper.idleMainLooper();
        FragmentManager fragments = activity.getSupportFragmentManager();
        for (View view : views) {
            Fragment fragment = fragments.findFragmentById(view.getId());
            // Each fragment's view must sit directly inside its own managed view and be 300 px
            // wide.
            assertSame(view, fragment.getView().getParent());
            assertEquals(300, fragment.getView().getWidth());
        }
        // Dropping the first view removes only its fragment, 2001, and the fragment of 2002 stays.
        manager.onDropViewInstance(views.get(0));
        assertNull(fragments.findFragmentById(2001));
        assertNotNull(fragments.findFragmentById(2002));
    }
}
