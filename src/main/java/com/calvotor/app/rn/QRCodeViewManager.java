/*
 * Exposes a container view to React Native and places a QRCodeScanFragment inside it in response
 * to JS commands. The "create" command passes the container's view id, and the fragment is put
 * into that id with a replace transaction once the activity is resumed; both the "destroy" command
 * and dropping the view remove it the same way. The manager also serves as the fragment's event
 * emitter and forwards events as onCustomEvent to the container saved by the most recent
 * createViewInstance. The scanFrame prop turns a square given in dp into a pixel Rect and stores
 * it on the container, and also passes it to the viewfinder if one exists.
 */
package com.calvotor.app.rn;

import android.graphics.Rect;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.calvotor.app.R;
import com.calvotor.app.ui.QRCodeScanFragment;
import com.calvotor.app.view.CustomViewfinderView;

import java.util.Map;

public class QRCodeViewManager extends ViewGroupManager<FrameLayout> implements QRCodeScanFragment.ReactNativeEventEmitter {

    /**
     * The application context, used both to look up the fragment manager and to send events to JS.
     */
    ReactApplicationContext reactContext;
    /**
     * Set by createViewInstance; with several instances it holds the latest one, and every emitted
     * event uses its id.
     */
    private FrameLayout container;
    /**
     * receiveCommand parses the string command id into an int and matches it against these values.
     */
    public final int COMMAND_CREATE = 1;
    public final int COMMAND_TAB_CHANGED = 2;
    public final int COMMAND_DESTROY = 3;

    public static final String REACT_CLASS = "QRCodeScanWrapperView";

    public QRCodeViewManager(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void sendEventToReactNative(String eventName, WritableMap event) {
        // Needs createViewInstance to have run first, because container supplies the target view
        // id.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(container.getId(), eventName, event);
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "scanFrame")
    public void setScanFrame(FrameLayout container, @Nullable ReadableMap frame) {
        Rect scanFrameRect = null;
        if (frame != null) {
            // Example: left 10, top 20 and size 200 dp at density 2 give Rect(20, 40, 420, 440).
            int left = Math.round(PixelUtil.toPixelFromDIP(frame.getDouble("left")));
            int top = Math.round(PixelUtil.toPixelFromDIP(frame.getDouble("top")));
            int size = Math.round(PixelUtil.toPixelFromDIP(frame.getDouble("size")));
            scanFrameRect = new Rect(left, top, left + size, top + size);
        }

        // Stored on the container under the viewfinder's id as its key, so the frame is kept even
        // when no viewfinder exists yet; a null frame clears it.
        container.setTag(R.id.zxing_viewfinder_view, scanFrameRect);

        CustomViewfinderView viewfinderView = container.findViewById(R.id.zxing_viewfinder_view);
        if (viewfinderView != null) {
            viewfinderView.setScanFrame(scanFrameRect);
        }
    }

    @Override
    @NonNull
    public FrameLayout createViewInstance(@NonNull ThemedReactContext reactContext) {
        Log.e("MyViewManager", "createViewInstance");
        FrameLayout container = new ReactFragmentContainerView(reactContext);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        this.container = container;
        return container;
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "create", COMMAND_CREATE,
                "notifyTabChanged", COMMAND_TAB_CHANGED,
                "destroy", COMMAND_DESTROY
        );
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.<String, Object>builder()
                .put(
                        "onCustomEvent",
                        MapBuilder.of("registrationName", "onCustomEvent")
                )
                .build();
    }

    @Override
    public void receiveCommand(@NonNull FrameLayout reactNativeViewId, String commandId, @Nullable ReadableArray args) {
        super.receiveCommand(reactNativeViewId, commandId, args);

        Log.e("MyViewManager", "receiveCommand with args count: " + (args != null ? args.size() : 0));

        // Commands arrive as strings such as "1"; a non-numeric id makes parseInt throw
        // NumberFormatException.
        int commandIdInt = Integer.parseInt(commandId);

        Log.e("MyViewManager", "receiveCommand=" + commandId);

        switch (commandIdInt) {
            case COMMAND_CREATE:
                // create needs the target view id as its first argument and does nothing without
                // it.
                if (args == null || args.size() == 0) {
                    Log.e("MyViewManager", "QRCodeScanFragment: missing view id");
                    return;
                }
            {
                int viewId = args.getInt(0);
                createFragment(reactNativeViewId, viewId);
            }
            break;
            case COMMAND_TAB_CHANGED:
                // Only logs the first argument; nothing else reacts to a tab change here.
                Log.e("MyViewManager", "COMMAND_TAB_CHANGED=" + args.getString(0));
                break;
            case COMMAND_DESTROY:
                destroyFragment(reactNativeViewId);
                break;
        }
    }

    private Fragment getFragment(FrameLayout view) {
        FragmentManager fragmentManager = ReactFragmentManagerHelper.getActiveFragmentManager(reactContext);
        if (fragmentManager == null) {
            return null;
        }
        return fragmentManager.findFragmentByTag("QRCodeScanFragment");
    }

    public void createFragment(FrameLayout view, int viewId) {
        Log.e("MyViewManager", "createFragment");
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Runs at once if the activity is resumed, otherwise on its next resume.
        boolean scheduled = ReactFragmentManagerHelper.runWhenResumed(reactContext, fragmentManager -> {
            // When the action is deferred, the view may have been detached or given a new id by
            // then, so it is skipped.
            if (!view.isAttachedToWindow() || view.getId() != viewId) {
                return;
            }

            Fragment existingFragment = fragmentManager.findFragmentById(viewId);
            // A fragment already in place and not being removed is reused with its emitter bound
            // again, so no second fragment is added.
            if (existingFragment instanceof QRCodeScanFragment && !existingFragment.isRemoving()) {
                ((QRCodeScanFragment) existingFragment).setEventEmitter(this);
                return;
            }

            QRCodeScanFragment myFragment = QRCodeScanFragment.newInstance();
            myFragment.setEventEmitter(this);
            fragmentManager.beginTransaction()
                    .replace(viewId, myFragment, "QRCodeScanFragment")
                    .commit();
        });
        // runWhenResumed returns false only when there is no usable FragmentActivity.
        if (!scheduled) {
            Log.e("MyViewManager", "QRCodeScanFragment: FragmentManager unavailable");
        }
    }

    @Override
    public void onDropViewInstance(@NonNull FrameLayout view) {
        // The fragment is removed before React drops the container it lives in.
        destroyFragment(view);
        super.onDropViewInstance(view);
    }

    public void destroyFragment(FrameLayout view) {
        Log.e("MyViewManager", "destroyFragment");
        boolean scheduled = ReactFragmentManagerHelper.runWhenResumed(reactContext, fragmentManager -> {
            // Found by the container's id, because create places the fragment into that id.
            Fragment fragment = fragmentManager.findFragmentById(view.getId());
            if (fragment != null && !fragment.isRemoving()) {
                fragmentManager.beginTransaction()
                        .remove(fragment)
                        .commit();
                Log.e("MyViewManager", "Fragment destroyed");
            }
        });
        if (!scheduled) {
            Log.e("MyViewManager", "destroyFragment: FragmentManager unavailable");
        }
    }
}
