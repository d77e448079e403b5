/*
 * The start command (README): runs the app under Robolectric from its launcher as a phone would
 * and prints what the user sees and what happens next. Not a test; run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.calvotor.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.calvotor.app.LoadingActivity;
import com.calvotor.app.MainActivity;
import com.calvotor.app.MainApplication;
import com.calvotor.app.R;
import com.calvotor.app.http.HttpHelper;
import com.calvotor.app.utils.PrivacyConsent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs under RobolectricTestRunner, so the activities, the main looper and the dialogs are
 * simulated in the JVM; neither test method asserts anything, both only print what they observe.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Each line is prefixed with "[start]" so this walkthrough's output can be told apart from the
     * rest of the Maven output.
     */
    private static void say(String line) {
        System.out.println("[start] " + line);
    }

    /**
     * The MAIN/LAUNCHER intent matches what a home screen sends, and setup() takes the activity
     * through create, start and resume before returning.
     */
    private LoadingActivity launch() {
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Runs the work the activity posted while starting, such as showing a dialog, so the state
        // printed and read next is what the user would see.
        ShadowLooper.idleMainLooper();
        say("launcher opened LoadingActivity; consent given=" + PrivacyConsent.isGranted(controller.get()));
        return controller.get();
    }

    /**
     * Returns null, after printing so, when the latest dialog Robolectric recorded is absent or
     * already dismissed; otherwise it prints the text of tv_content and of both buttons and
     * returns that dialog.
     */
    private Dialog showDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            say("no dialog shown");
            return null;
        }
        TextView content = dialog.findViewById(R.id.tv_content);
        TextView disagree = dialog.findViewById(R.id.btn_disagree);
        TextView agree = dialog.findViewById(R.id.btn_agree);
        say("dialog shows: \"" + content.getText() + "\"");
        say("buttons: [" + disagree.getText() + "] [" + agree.getText() + "]");
        return dialog;
    }

    private void next(LoadingActivity activity) {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // call reports one start, and null once none is left.
        Intent started = shadowOf(activity).getNextStartedActivity();
        say("next activity: " + (started == null ? "none" : started.getComponent().getClassName())
                + "; LoadingActivity finishing=" + activity.isFinishing());
    }

    @Test
    public void agreeThenStartAgain() {
        // Shows whether Robolectric created the app's own Application class and whether its static
        // mainApplication field was filled.
        say("application: " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", MainApplication.mainApplication set=" + (MainApplication.mainApplication != null));
        LoadingActivity activity = launch();
        Dialog dialog = showDialog();
        say("user taps agree");
        dialog.findViewById(R.id.btn_agree).performClick();
        // Lets the click's posted work run before the stored consent and the HTTP base URL are
        // read.
        ShadowLooper.idleMainLooper();
        say("consent stored=" + PrivacyConsent.isGranted(activity) + "; initSdks ran, HTTP API base="
                + HttpHelper.getmUrl() + "; dialog showing=" + dialog.isShowing());
        next(activity);
        // Robolectric does not start the activity named in the recorded intent, so MainActivity is
        // built and set up here by hand.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        android.view.ViewGroup content = main.get().findViewById(android.R.id.content);
        say("MainActivity shows the React root under the launch splash: content children="
                + content.getChildCount() + ", top=" + content.getChildAt(content.getChildCount() - 1).getClass().getSimpleName());
        // Advances the paused looper clock by 8 s, running every task posted with a delay up to
        // then.
        ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
        say("after the splash time: content children=" + content.getChildCount());
        main.destroy();
        say("MainActivity destroyed, splash released");
        say("second start");
        // This second launch runs with consent already stored, so next() shows where
        // LoadingActivity goes without the dialog.
        LoadingActivity again = launch();
        next(again);
    }

    @Test
    public void disagree() {
        LoadingActivity activity = launch();
        Dialog dialog = showDialog();
        say("user taps disagree");
        dialog.findViewById(R.id.btn_disagree).performClick();
        // Runs the click's posted work before consent and isFinishing are read.
        ShadowLooper.idleMainLooper();
        say("consent stored=" + PrivacyConsent.isGranted(activity) + "; exitApp finished the task="
                + activity.isFinishing());
        next(activity);
    }
}
