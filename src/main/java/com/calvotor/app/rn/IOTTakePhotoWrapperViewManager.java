/*
 * Hosts a native photo-taking fragment inside a React Native view and relays the fragment's events
 * back to JavaScript, each fragment to its own container. createViewInstance builds the container
 * and remembers it in a field that sendEventToReactNative uses as the event target. JavaScript
 * must send "create" with the container's own view id before the fragment exists.
 * "notifyTabChanged" and "destroy" then act on it. Every fragment transaction is deferred through
 * ReactFragmentManagerHelper.runWhenResumed, and its false result is only logged.
 */
package com.calvotor.app.rn;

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
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.calvotor.app.ui.IOTTakePhotoFragment;

import java.util.Map;

public class IOTTakePhotoWrapperViewManager extends ViewGroupManager<FrameLayout> implements IOTTakePhotoFragment.ReactNativeEventEmitter {
    public static final String REACT_CLASS = "IOTTakePhotoWrapperView";
    /**
     * These ids must match the values getCommandsMap publishes, because receiveCommand parses the
     * incoming id string back to an int and switches on these constants.
     */
    public final int COMMAND_CREATE = 1;
    public final int COMMAND_TAB_CHANGED = 2;
    public final int COMMAND_DESTROY = 3;
    ReactApplicationContext reactContext;
    /**
     * Holds only the view created most recently, so sendEventToReactNative addresses events to
     * that view's id; each fragment emits to its own view instead.
     */
    private FrameLayout container;

    public IOTTakePhotoWrapperViewManager(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void sendEventToReactNative(String eventName, WritableMap params) {
        // The event is dispatched to the JavaScript view whose tag is container.getId().
        // JavaScript receives it under the prop that getExportedCustomDirectEventTypeConstants
        // registers for the same event name.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                container.getId(),
                eventName,
                params
        );
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    public FrameLayout createViewInstance(@NonNull ThemedReactContext reactContext) {
        Log.e("MyViewManager","createViewInstance");
        container = new ReactFragmentContainerView(reactContext);
        // The container is sized MATCH_PARENT so the fragment placed into it by createFragment
        // fills the React-managed area.
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return container;
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "create", COMMAND_CREATE,
                "notifyTabChanged", COMMAND_TAB_CHANGED,
                "destroy", COMMAND_DESTROY
        );
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Maps the native event name "onCustomEvent" to the JavaScript prop of the same name,
        // which is how the fragment's events reach a handler.
        return MapBuilder.<String, Object>builder()
                .put(
                        "onCustomEvent",
                        MapBuilder.of("registrationName", "onCustomEvent")
                )
                .build();
    }

    @Override
    public void receiveCommand(@NonNull FrameLayout root, String commandId, @Nullable ReadableArray args) {
        super.receiveCommand(root, commandId, args);
        Log.e("MyViewManager", "receiveCommand with args count: " + (args != null ? args.size() : 0));
        // The id arrives as a decimal string such as "1". A non-numeric string makes parseInt
        // throw NumberFormatException.
        int commandIdInt = Integer.parseInt(commandId);
        Log.e("MyViewManager", "receiveCommand="+commandId);
        switch (commandIdInt) {
            case COMMAND_CREATE -> {
                // The args layout is index 0 for the React view id, then deviceName, productId and
                // p2PInfo at indices 1 to 3.
                String deviceName = args.getString(1);
                String productId = args.getString(2);
                String p2PInfo = args.getString(3);
                int reactNativeViewId = args.getInt(0);
                Log.e("MyViewManager", "deviceName="+args.getString(1));
                Log.e("MyViewManager", "productId="+args.getString(2));
                Log.e("MyViewManager", "p2pinfo="+args.getString(3));
                createFragment(root, reactNativeViewId,deviceName,productId, p2PInfo);
            }
            case COMMAND_TAB_CHANGED -> {
                // The fragment is found by root's id, so the fragment in the view that sent the
                // command answers. Argument 0 is only logged.
                Log.e("MyViewManager", "cmd="+args.getString(0));
                Fragment fragment = getFragment(root);
                if (fragment instanceof IOTTakePhotoFragment) {
                    ((IOTTakePhotoFragment) fragment).handleTabChanged();
                }
            }
            case COMMAND_DESTROY -> destroyFragment(root);
        }
    }

    @ReactProp(name = "p2pInfo")
    public void setP2pInfo(FrameLayout view, @Nullable ReadableMap p2pInfoMap) {
        if (p2pInfoMap != null) {
            String deviceName = p2pInfoMap.getString("deviceName");
            String productId = p2pInfoMap.getString("productId");
            String p2PInfo = p2pInfoMap.getString("p2PInfo");
        }
    }

    private Fragment getFragment(FrameLayout root) {
        // Returns null whenever the helper reports no active FragmentManager.
        FragmentManager fragmentManager = ReactFragmentManagerHelper.getActiveFragmentManager(reactContext);
        if (fragmentManager == null) {
            return null;
        }
        return fragmentManager.findFragmentById(root.getId());
    }

    public void createFragment(FrameLayout root, int reactNativeViewId, String deviceName, String productId, String p2PInfo) {
        Log.e("MyViewManager", "createFragment");
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (!ReactFragmentManagerHelper.runWhenResumed(reactContext, fm -> {
            // The check runs inside the deferred block because the view may be detached or
            // re-tagged before the host resumes. In that case nothing is added. The fragment is
            // placed into the container whose id equals reactNativeViewId.
            if (root.isAttachedToWindow() && root.getId() == reactNativeViewId) {
                IOTTakePhotoFragment fragment = IOTTakePhotoFragment.newInstance(deviceName, productId, p2PInfo);
                // The fragment's events are dispatched to this view's id.
                fragment.setEventEmitter((eventName, params) -> reactContext
                        .getJSModule(RCTEventEmitter.class).receiveEvent(root.getId(), eventName, params));
                fm.beginTransaction()
                        .replace(reactNativeViewId, fragment, "IOTTakePhotoFragment")
                        .commit();
            }
        })) {
            Log.e("MyViewManager", "IOTTakePhotoFragment: FragmentManager unavailable");
        }
    }

    @Override
    public void onDropViewInstance(FrameLayout view) {
        // Runs the same removal as the "destroy" command before React releases the view.
        destroyFragment(view);
        super.onDropViewInstance(view);
    }

    public void destroyFragment(FrameLayout root) {
        Log.e("MyViewManager", "destroyFragment");
        if (!ReactFragmentManagerHelper.runWhenResumed(reactContext, fm -> {
            Fragment fragment = fm.findFragmentById(root.getId());
            // isRemoving guards against a second removal when both the "destroy" command and
            // onDropViewInstance reach the same fragment.
            if (fragment != null && !fragment.isRemoving()) {
                if (fragment instanceof IOTTakePhotoFragment) {
                    ((IOTTakePhotoFragment) fragment).handleTabChanged();
                }
                fm.beginTransaction()
                        .remove(fragment)
                        .commit();
                Log.e("MyViewManager", "Fragment destroyed");
            }
        })) {
            Log.e("MyViewManager", "destroyFragment: FragmentManager unavailable");
        }
    }
}
