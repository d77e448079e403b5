/*
 * Runs fragment transactions only when the current React activity is a live FragmentActivity in a
 * resumed state. getActiveFragmentManager returns null when there is no such activity or its
 * fragment manager is destroyed. runWhenResumed either runs the action at once or registers a
 * lifecycle observer that runs it after the next ON_RESUME; the observer removes itself on resume
 * or destroy.
 */
package com.calvotor.app.rn;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.facebook.react.bridge.ReactApplicationContext;

final class ReactFragmentManagerHelper {
    private ReactFragmentManagerHelper() {
    }

    interface FragmentManagerAction {
        void run(@NonNull FragmentManager fragmentManager);
    }

    @Nullable
    static FragmentManager getActiveFragmentManager(@NonNull ReactApplicationContext reactContext) {
        FragmentActivity activity = getActiveFragmentActivity(reactContext);
        if (activity == null) {
            return null;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // A destroyed manager is reported as null, so callers cannot start transactions on it.
        return fragmentManager.isDestroyed() ? null : fragmentManager;
    }

    static boolean runWhenResumed(@NonNull ReactApplicationContext reactContext, @NonNull FragmentManagerAction action) {
        FragmentActivity activity = getActiveFragmentActivity(reactContext);
        if (activity == null) {
            return false;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // A saved state also defers the action, because committing a transaction after
        // onSaveInstanceState throws IllegalStateException.
        if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                || fragmentManager.isDestroyed()
                || fragmentManager.isStateSaved()) {
            // Defer the action until the activity is resumed again
            LifecycleEventObserver observer = new LifecycleEventObserver() {
                @Override
                public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        // If the activity is destroyed first, the observer is removed and the
                        // action never runs.
                        source.getLifecycle().removeObserver(this);
                        return;
                    }
                    if (event != Lifecycle.Event.ON_RESUME) {
                        return;
                    }

                    source.getLifecycle().removeObserver(this);
                    // Posted to the decor view so it runs after the resume completes; the manager
                    // is fetched again because the current activity may have changed.
                    activity.getWindow().getDecorView().post(() -> {
                        FragmentManager activeFragmentManager = getActiveFragmentManager(reactContext);
                        if (activeFragmentManager != null && !activeFragmentManager.isStateSaved()) {
                            action.run(activeFragmentManager);
                        }
                    });
                }
            };
            activity.getLifecycle().addObserver(observer);
            // true means the action was scheduled, not that it has already run.
            return true;
        }

        action.run(fragmentManager);
        return true;
    }

    @Nullable
    private static FragmentActivity getActiveFragmentActivity(@NonNull ReactApplicationContext reactContext) {
        Activity activity = reactContext.getCurrentActivity();
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        // A finishing or destroyed activity counts as unavailable.
        return fragmentActivity.isFinishing() || fragmentActivity.isDestroyed() ? null : fragmentActivity;
    }
}
