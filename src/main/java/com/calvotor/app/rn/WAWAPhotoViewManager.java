/*
 * Exposes a native view to React Native under the name TakePhotoWrapperView that hosts a
 * WAWAPhotoModeFragment inside a FrameLayout container. JavaScript mounts the container first,
 * then sends the "create" command with the view id and device strings, which schedules a fragment
 * transaction placing the fragment into that container. Later "notifyTabChanged" commands and
 * p2pInfo prop updates go to the fragment found by its tag. The fragment reports back through
 * sendEventToReactNative, and when React drops the view the fragment is removed.
 */
package com.calvotor.app.rn;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
import com.calvotor.app.ui.WAWAPhotoModeFragment;

import java.util.Map;

public class WAWAPhotoViewManager extends ViewGroupManager<FrameLayout> implements WAWAPhotoModeFragment.ReactNativeEventEmitter {
    public static final String REACT_CLASS = "TakePhotoWrapperView";
    /**
     * Command ids published through getCommandsMap; React Native hands them back to receiveCommand
     * as decimal strings, so "create" arrives as "1".
     */
    public final int COMMAND_CREATE = 1;
    public final int COMMAND_TAB_CHANGED = 2;
    /**
     * Used both to reach the JS event module and to obtain the fragment manager for every
     * transaction.
     */
    ReactApplicationContext reactContext;
    /**
     * Holds only the most recently created container; each createViewInstance call overwrites it,
     * and sendEventToReactNative addresses every event to this view's id.
     */
    private FrameLayout container;

    public WAWAPhotoViewManager(ReactApplicationContext reactContext) {
        super();
        this.reactContext = reactContext;
    }

    @Override
    public void sendEventToReactNative(String eventName, WritableMap params) {
        // The event is tied to the container's React tag, so JS receives it on the component
        // owning that view, through the prop registered in
        // getExportedCustomDirectEventTypeConstants.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
          container.getId(),
          eventName,
          params);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public FrameLayout createViewInstance(ThemedReactContext reactContext) {
        Log.e("MyViewManager", "createViewInstance");
        // The container fills its parent so the fragment view placed into it later takes the whole
        // area the JS layout gives it.
        container = new ReactFragmentContainerView(reactContext);
        container.setLayoutParams(
          new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        return container;
    }

    @Override
    public @Nullable Map<String, Integer> getCommandsMap() {
        return MapBuilder.of("create", COMMAND_CREATE, "notifyTabChanged", COMMAND_TAB_CHANGED);
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Maps the native event name onCustomEvent to the JS prop of the same name; an event sent
        // under any other name has no registration here.
        return MapBuilder.<String, Object>builder()
          .put("onCustomEvent", MapBuilder.of("registrationName", "onCustomEvent"))
          .build();
    }

    @Override
    public void receiveCommand(FrameLayout root, String commandId, @Nullable ReadableArray args) {
        super.receiveCommand(root, commandId, args);
        Log.e("MyViewManager", "receiveCommand with args count: "+(args != null ? args.size() : 0));
        // Turns the string id back into the integer from getCommandsMap; a non-numeric id throws
        // NumberFormatException before the switch is reached.
        int commandInt = Integer.parseInt(commandId);
        Log.e("MyViewManager", "receiveCommand="+commandId);

        switch (commandInt) {
            case COMMAND_CREATE:
                // Expects args as [viewId, deviceName, productId, p2pinfo]; viewId must equal
                // root's React tag, or the scheduled transaction in createFragment returns without
                // adding anything.
                int reactNativeViewId = args.getInt(0);
                String deviceName = args.getString(1);
                String productId = args.getString(2);
                String p2pinfo = args.getString(3);

                Log.e("MyViewManager", "deviceName="+ args.getString(1));
                Log.e("MyViewManager", "productId="+ args.getString(2));
                Log.e("MyViewManager", "p2pinfo="+ args.getString(3));
                createFragment(root, reactNativeViewId, deviceName, productId, p2pinfo);
                break;
            case COMMAND_TAB_CHANGED:
                // The first argument is only logged; the fragment's handleTabChanged takes no data
                // from it.
                String cmd = args.getString(0);
                Log.e("MyViewManager", "cmd="+cmd);
                // Lookup is by tag rather than by root; a null fragment manager or an absent
                // fragment fails the instanceof check and the command does nothing.
                Fragment fragment = getFragment(root);
                if(fragment instanceof WAWAPhotoModeFragment) {
                    ((WAWAPhotoModeFragment)fragment).handleTabChanged();
                }
                break;
        }
    }

    @ReactProp(name = "p2pInfo")
    public void setP2pInfo(FrameLayout view, @Nullable ReadableMap params) {
        // A null map, as when the prop is cleared, leaves the fragment untouched.
        if (params != null) {
            String deviceName = params.getString("deviceName");
            String productId = params.getString("productId");
            // The key is read as "p2PInfo" with a capital P, so the JS object has to use that
            // exact spelling.
            String p2pInfo = params.getString("p2PInfo");

            // If the prop arrives before the create command's transaction has run, no tagged
            // fragment exists yet and these values are dropped.
            Fragment fragment = getFragment(view);
            if(fragment instanceof WAWAPhotoModeFragment) {
                ((WAWAPhotoModeFragment)fragment).setP2pInfo(deviceName, productId, p2pInfo);
            }
        }
    }

    private Fragment getFragment(FrameLayout root) {
        FragmentManager fragmentManager = ReactFragmentManagerHelper.getActiveFragmentManager(reactContext);
        return fragmentManager == null ? null : fragmentManager.findFragmentByTag("WAWAPhotoModeFragment");
    }

    public void createFragment(FrameLayout root, int reactNativeViewId, String deviceName, String productId, String p2pinfo) {
        Log.e("MyViewManager", "createFragment");
        root.setLayoutParams(
          new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // The fragment work runs in a callback given to ReactFragmentManagerHelper.runWhenResumed;
        // a false result is only logged.
        final boolean ok = ReactFragmentManagerHelper.runWhenResumed(reactContext, fragmentManager -> {
            // Checked when the callback fires: a detached root, or one whose id no longer matches
            // the requested view id, means nothing is added.
            if (!root.isAttachedToWindow()) return;
            if (root.getId() != reactNativeViewId) return;
            WAWAPhotoModeFragment fragment = WAWAPhotoModeFragment.newInstance(deviceName, productId, p2pinfo);
            // Setting this manager as emitter routes the fragment's events through
            // sendEventToReactNative.
            fragment.setEventEmitter(this);
            // replace drops whatever fragment already sits in that container, so a repeated create
            // leaves one fragment there; the tag is what getFragment searches for.
            fragmentManager.beginTransaction().replace(reactNativeViewId, fragment, "WAWAPhotoModeFragment").commit();
        });
        if (!ok) {
            Log.e("MyViewManager", "WAWAPhotoModeFragment: FragmentManager unavailable");
        }
    }

    @Override
    public void onDropViewInstance(FrameLayout view) {
        // Fragment removal is scheduled before the base class runs its own cleanup of the view.
        destroyFragment(view);
        super.onDropViewInstance(view);
    }

    private void destroyFragment(FrameLayout root) {
        final boolean ok = ReactFragmentManagerHelper.runWhenResumed(reactContext, fragmentManager -> {
            // This is how the fragment is created in the first place so we must be able to query it to destroy it
            Fragment fragment = fragmentManager.findFragmentById(root.getId());
            // Skipping a fragment already being removed avoids committing a second remove;
            // handleTabChanged runs first so the fragment goes through its tab-switch handling
            // before it is removed.
            if ((fragment != null) && (!fragment.isRemoving())) {
                if(fragment instanceof WAWAPhotoModeFragment) {
                    ((WAWAPhotoModeFragment)fragment).handleTabChanged();
                }
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        });
        if (!ok) {
            Log.e("MyViewManager", "destroyFragment: FragmentManager unavailable");
        }
    }
}
