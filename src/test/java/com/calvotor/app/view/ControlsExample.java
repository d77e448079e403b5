/*
 * The controls example (README): the view/ controls that no screen of this project shows, each in
 * one activity as a screen would show it. It drags each dial a quarter turn and sets one angle
 * past a full turn, which the dial wraps; taps the gradient seek bar and sets a progress past its
 * maximum, which it clamps; starts the ripples and the loading spinner; prints what each listener
 * receives and what each control then holds, and saves a PNG of the screen (-Dpng=FILE, default
 * target/controls.png). Not a test; run it with
 * mvn -q test -Dtest=ControlsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.calvotor.app.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.calvotor.app.R;
import com.calvotor.app.host.RnHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h960dp-mdpi")
public class ControlsExample {

    static void say(String line) {
        System.out.println("[controls] " + line);
    }

    /** A listener of that interface that prints each call (the control itself left out). */
    static Object printing(Class<?> type, String name) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            List<Object> shown = new ArrayList<>();
            for (Object arg : args == null ? new Object[0] : args) if (!(arg instanceof View)) shown.add(arg);
            say(name + " listener: " + method.getName() + shown);
            return null;
        });
    }

    /** A finger on the ring, from one angle to another (degrees, clockwise from 3 o'clock) in steps of 10. */
    public static void drag(View view, int from, int to) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, r = Math.min(cx, cy) - 50;
        long t = SystemClock.uptimeMillis();
        for (int a = from; ; a += 10) {
            int action = a == from ? MotionEvent.ACTION_DOWN : a >= to ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            double rad = Math.toRadians(Math.min(a, to));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + a - from, action,
                    (float) (cx + r * Math.cos(rad)), (float) (cy + r * Math.sin(rad)), 0));
            if (action == MotionEvent.ACTION_UP) return;
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(Color.rgb(32, 33, 36));
        RotatingCircleView dial = new RotatingCircleView(activity);
        RotatingCircleColorView colorDial = new RotatingCircleColorView(activity);
        WAWARotatingCircleView wawaDial = new WAWARotatingCircleView(activity);
        WAWARotatingCircleColorView wawaColorDial = new WAWARotatingCircleColorView(activity);
        GradientSeekBar seekBar = new GradientSeekBar(activity);
        EdgeRippleImageView edgeRipple = new EdgeRippleImageView(activity);
        WaterRippleView waterRipple = new WaterRippleView(activity);
        LoadingView loading = new LoadingView(activity);
        View[][] rows = {{dial, colorDial}, {wawaDial, wawaColorDial}, {seekBar}, {edgeRipple, waterRipple, loading}};
        for (View[] controls : rows) {
            LinearLayout row = new LinearLayout(activity);
            for (View control : controls) row.addView(control, new LinearLayout.LayoutParams(0, -1, 1));
            screen.addView(row, new LinearLayout.LayoutParams(-1, 0, controls.length == 1 ? 0.5f : 1));
        }
        activity.setContentView(screen);
        ShadowLooper.idleMainLooper();

        for (View control : new View[]{dial, colorDial, wawaDial, wawaColorDial}) {
            String name = control.getClass().getSimpleName();
            Class<?> listener = Class.forName(control.getClass().getName() + "$OnRotateListener");
            control.getClass().getMethod("setAngleStep", int.class).invoke(control, 30);
            control.getClass().getMethod("setOnRotateListener", listener).invoke(control, printing(listener, name));
            say(name + ": drag from 0 to 90 degrees");
            drag(control, 0, 90);
            say(name + ": angle " + control.getClass().getMethod("getRotationAngle").invoke(control));
            control.getClass().getMethod("setRotationAngle", float.class).invoke(control, 725f);
            say(name + ": setRotationAngle(725) -> angle " + control.getClass().getMethod("getRotationAngle").invoke(control));
        }

        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener((GradientSeekBar.OnSeekBarChangeListener) printing(
                GradientSeekBar.OnSeekBarChangeListener.class, "GradientSeekBar"));
        say("GradientSeekBar: tap at three quarters of its width");
        long t = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seekBar.getWidth() * 0.75f, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, seekBar.getWidth() * 0.75f, seekBar.getHeight() / 2f, 0));
        seekBar.setProgress(150);
        say("GradientSeekBar: setProgress(150) -> progress " + seekBar.getProgress());

        edgeRipple.setImageDrawable(activity.getDrawable(R.drawable.ic_wawa));
        edgeRipple.setRingCount(0);
        edgeRipple.startRipple();
        waterRipple.setMaxAlpha(400);
        waterRipple.startRipple();
        loading.setLoadingText("Loading");
        loading.startAnimating();
        say("EdgeRippleImageView, WaterRippleView and LoadingView started (ring count 0 and alpha 400 clamped by the views)");
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        RnHost.describe(screen, "");
        RnHost.png(activity, new File(System.getProperty("png", "target/controls.png")));
    }
}
