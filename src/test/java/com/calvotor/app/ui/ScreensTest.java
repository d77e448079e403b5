/*
 * Drives the WAWA remote-control activity and a VideoPlayerFragment the way a user would, with
 * touches, clicks and the paused main-looper clock. find locates controls in the view tree by
 * class. The video fragment is added to a plain AppCompatActivity through a FrameLayout with id
 * 4242. The time assertions expect a 10 s clip whose shown position advances one second per second
 * of looper time while playing.
 */
package com.calvotor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.calvotor.app.R;
import com.calvotor.app.view.ControlsExample;
import com.calvotor.app.view.WAWALockControlView;
import com.calvotor.app.view.WAWARotatingCircleColorView;
import com.calvotor.app.view.WAWARotatingCircleView;
import com.tencent.rtmp.TXVodPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The WAWA remote-control screen and the video player, as a user sees and uses them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Depth-first, pre-order search that returns the first view of the given class, or null; the
     * type is checked before descending, so a matching ViewGroup is returned itself.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        // The instanceof test in the loop condition makes leaf views end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theRemoteControlScreenLaysOutItsControlsAndADragTurnsTheDial() {
        WAWARemoteControlActivity activity = Robolectric.setupActivity(WAWARemoteControlActivity.class);
        View content = activity.findViewById(android.R.id.content);
        for (Class<? extends View> control : java.util.List.of(WAWALockControlView.class, WAWARotatingCircleView.class,
                WAWARotatingCircleColorView.class)) {
            View view = find(content, control);
            assertTrue(control.getSimpleName(), view.getWidth() > 0 && view.getHeight() > 0);
        }
        WAWARotatingCircleView dial = find(content, WAWARotatingCircleView.class);
        // drag sends DOWN at 0°, MOVE events at 10° through 80° and UP at 90°; the assertion then
        // expects 80° within one degree, so anything from 79 to 81 passes.
        ControlsExample.drag(dial, 0, 90);
        assertEquals(80f, dial.getRotationAngle(), 1f);
    }

    @Test
    public void theVideoPlayerTimeFollowsPlayEventsAndPauseStopsIt() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        FrameLayout box = new FrameLayout(activity);
        // The id lets the fragment transaction place the fragment into this container.
        box.setId(4242);
        activity.setContentView(box);
        VideoPlayerFragment fragment = VideoPlayerFragment.newInstance("https://media.example.invalid/demo.mp4");
        activity.getSupportFragmentManager().beginTransaction().add(4242, fragment).commitNow();
        TextView time = fragment.requireView().findViewById(R.id.time_text);

        // Runs the start-up work before the clock moves; two 1 s steps then give "00:02".
        ShadowLooper.idleMainLooper();
        for (int second = 0; second < 2; second++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:02/00:10", time.getText().toString());
        // Tapping play/pause pauses playback, so three more seconds leave the time at 00:02.
        fragment.requireView().findViewById(R.id.play_pause_btn).performClick();
        for (int second = 0; second < 3; second++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:02/00:10", time.getText().toString());
    }

    @Test
    public void theVideoPlayerResumesWithOneTapAfterTheAppReturnsAndKeepsItsViewWhenRecreated() throws Exception {
        ActivityController<AppCompatActivity> app = Robolectric.buildActivity(AppCompatActivity.class).setup();
        FrameLayout box = new FrameLayout(app.get());
        box.setId(4242);
        app.get().setContentView(box);
        VideoPlayerFragment fragment = VideoPlayerFragment.newInstance("https://media.example.invalid/demo.mp4");
        FragmentManager fragments = app.get().getSupportFragmentManager();
        fragments.beginTransaction().add(4242, fragment).commitNow();
        // One second plays before the activity is sent to the background.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        app.pause().stop().restart().start().resume();
        fragment.requireView().findViewById(R.id.play_pause_btn).performClick();
        for (int second = 0; second < 2; second++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // 1 s before the background trip plus 2 s after the single tap gives 00:03.
        assertEquals("one tap resumes", "00:03/00:10", ((TextView) fragment.requireView().findViewById(R.id.time_text)).getText().toString());

        fragments.beginTransaction().detach(fragment).commitNow();
        // Detaching and reattaching destroys the fragment's view and creates a new one.
        fragments.beginTransaction().attach(fragment).commitNow();
        ShadowLooper.idleMainLooper();
        View view = fragment.requireView();
        // Integer arithmetic: a width of 400 must give a height of 300.
        assertEquals("4:3 container", view.getWidth() * 3 / 4, view.getHeight());
        java.lang.reflect.Field player = VideoPlayerFragment.class.getDeclaredField("mVodPlayer");
        java.lang.reflect.Field shownIn = TXVodPlayer.class.getDeclaredField("view");
        player.setAccessible(true);
        shownIn.setAccessible(true);
        // Reflection reads the private player and the view it renders into, checking that it now
        // points at the recreated video_view and not the destroyed one.
        assertSame(view.findViewById(R.id.video_view), shownIn.get(player.get(fragment)));
    }
}
