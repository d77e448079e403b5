/*
 * Supplies the React Native view named RemoteControlView. Each instance is an inflated placeholder
 * layout, and its fragment_host frame receives a new RemoteControlFragment once a task posted to
 * that frame runs. The fragment is added through the current activity's support FragmentManager,
 * and any failure in that step is only logged; dropping the view removes its fragment.
 */
package com.calvotor.app.rn;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.calvotor.app.R;
import com.calvotor.app.ui.RemoteControlFragment;

public class RemoteControlViewManager extends SimpleViewManager<View> {
    private ReactApplicationContext reactContext;
    private ThemedReactContext mContext;

    public RemoteControlViewManager(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RemoteControlView";
    }

    @ReactProp(name = "adType")
    public void loadAdView(FrameLayout container, String type) {
    }


    @ReactMethod
    public void loadFragment(String name) {
    }

    @Override
    protected View createViewInstance(ThemedReactContext reactContext) {
        mContext = reactContext;

        // 加载占位布局
        View hostView = View.inflate(reactContext, R.layout.fragment_rn, null);
        FrameLayout container = hostView.findViewById(R.id.fragment_host);

        // 等容器布局完成后再挂载 Fragment
        container.post(() -> {
            try {
                // 取当前 Activity 的 FragmentActivity
                FragmentActivity activity = (FragmentActivity) reactContext.getCurrentActivity();

                // With no activity, or one that is finishing, no fragment is added and the view
                // stays empty.
                if (activity == null || activity.isFinishing()) {
                    Log.e("RemoteControlView", "activity == null");
                    return;
                }

                Log.e("RemoteControlView", "activity != null");

                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // 添加 Fragment
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Log.e("RemoteControlView", "container.getId()=" + container.getId());

                // Each created view adds a new fragment under the same tag into its container, the
                // inflated root, whose id React sets to the view's tag.
                transaction.add(container.getId(), new RemoteControlFragment(), "remote_fragment");
                // Runs the transaction synchronously and still proceeds if the activity has
                // already saved its state.
                transaction.commitNowAllowingStateLoss();
                Log.e("RemoteControlView", "commitNowAllowingStateLoss");

            } catch (Exception e) {
                // A current activity that is not a FragmentActivity fails the cast and also ends
                // up here.
                Log.e("RemoteControlView", "Failed to add fragment", e);
            }
        });

        return hostView;
    }

    @Override
    public void onDropViewInstance(View view) {
        FragmentManager fragmentManager = ReactFragmentManagerHelper.getActiveFragmentManager(reactContext);
        Fragment fragment = fragmentManager == null ? null : fragmentManager.findFragmentById(view.getId());
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
        // The manager outlives the activity, so it does not hold the themed context past a drop.
        mContext = null;
        super.onDropViewInstance(view);
    }
}
