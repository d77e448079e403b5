/*
 * Plays PAG clips through MiniTaskPAGViewManager and MiniTaskPAGSurfaceViewManager and counts the
 * "topAnimationEnd" events they emit by playToken. A prop batch is applied as RN applies it: the
 * setters first, then onAfterUpdateTransaction. After each batch the helper waits in real time for
 * the loading thread and advances the main looper for playback. Each view must play a clip to its
 * end once per token, and a source that cannot be loaded must emit nothing.
 */
package com.calvotor.app.rn;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rnbridge.ShadowReactContext;

@RunWith(RobolectricTestRunner.class)
public class MiniTaskPAGViewTest {

    private MiniTaskPAGViewManager manager;
    private MiniTaskPAGViewManager.MiniTaskPAGView view;

    /** What RN does for a prop batch: the setters, then the end of the transaction. */
    private void play(String source, int playToken) throws InterruptedException {
        manager.setSource(view, source);
        manager.setPlayToken(view, playToken);
        manager.onAfterUpdateTransaction(view);
        letTheClipPlay();
    }

    /** Lets the one-second clip load on its thread and play through on the main looper. */
    private static void letTheClipPlay() throws InterruptedException {
        // 20 rounds give 1 s of wall-clock time for the loading thread and 2 s of looper time,
        // enough to play a one-second clip to its end.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static List<Object> animationEnds() {
        List<Object> tokens = new ArrayList<>();
        for (Object[] call : ShadowReactContext.EMITTED) {
            // call[3] holds the event name and call[4] its payload; the token comes back as a
            // double, which is why the expected lists read "[1.0]".
            if (call.length > 4 && "topAnimationEnd".equals(call[3])) tokens.add(((ReadableMap) call[4]).toHashMap().get("playToken"));
        }
        return tokens;
    }

    @Test
    public void aClipPlaysOnceToItsEndPerPlayTokenAndAMissingFileDoesNotPlay() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        manager = new MiniTaskPAGViewManager();
        view = manager.createViewInstance(new ThemedReactContext(new ReactApplicationContext(activity), activity));
        activity.setContentView(view);
        // Emissions from mounting are cleared, so only end events from the plays below are
        // counted.
        ShadowReactContext.EMITTED.clear();

        play("test_clip", 1);
        assertEquals("[1.0]", animationEnds().toString());
        // Replaying with the same token adds no end event.
        play("test_clip", 1);
        assertEquals("the same token does not replay", "[1.0]", animationEnds().toString());
        // A missing clip with a new token adds nothing either.
        play("missing_clip", 2);
        assertEquals("[1.0]", animationEnds().toString());
    }

    @Test
    public void aSurfaceViewPlaysItsClipOnceToItsEndAndAMissingFileDoesNotPlay() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MiniTaskPAGSurfaceViewManager surfaceManager = new MiniTaskPAGSurfaceViewManager();
        MiniTaskPAGSurfaceViewManager.SurfacePAGView surface =
                surfaceManager.createViewInstance(new ThemedReactContext(new ReactApplicationContext(activity), activity));
        activity.setContentView(surface);
        ShadowReactContext.EMITTED.clear();

        surfaceManager.setSource(surface, "test_clip");
        // Token 3 with a loadable clip gives one end event carrying 3.
        surfaceManager.setPlayToken(surface, 3);
        surfaceManager.onAfterUpdateTransaction(surface);
        letTheClipPlay();
        assertEquals("[3.0]", animationEnds().toString());
        // Token 4 with a source that cannot be loaded leaves the list unchanged.
        surfaceManager.setSource(surface, "missing_clip");
        surfaceManager.setPlayToken(surface, 4);
        surfaceManager.onAfterUpdateTransaction(surface);
        letTheClipPlay();
        assertEquals("[3.0]", animationEnds().toString());
    }
}
