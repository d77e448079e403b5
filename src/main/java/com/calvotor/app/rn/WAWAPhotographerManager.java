/*
 * Exposes a native view to React Native under the name TakePhotoSecWrapperView that hosts a
 * WAWAPhotographerFragment inside a FrameLayout container. The "create" command carries the view
 * id and device strings and schedules a transaction that places the fragment into that container
 * under the tag WAWAPhotographerFragment; "notifyTabChanged" looks the fragment up by that
 * container's id and calls handleTabChanged. Each fragment's events go to its own container's JS
 * component. Dropping the view removes whatever fragment sits in its container.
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
import com.calvotor.app.ui.WAWAPhotographerFragment;

import java.util.Map;

public class WAWAPhotographerManager extends ViewGroupManager<FrameLayout> implements WAWAPhotoModeFragment.ReactNativeEventEmitter, WAWAPhotographerFragment.ReactNativeEventEmitter {
    public static final String REACT_CLASS = "TakePhotoSecWrapperView";
    /**
     * Published through getCommandsMap and received back as strings, so "notifyTabChanged" arrives
     * in receiveCommand as "2".
     */
    public final int COMMAND_CREATE = 1;
    public final int COMMAND_TAB_CHANGED = 2;
    /**
     * Source of both the JS event module and, through ReactFragmentManagerHelper, the fragment
     * manager used for lookups and transactions.
     */
    ReactApplicationContext reactContext;
    /**
     * Overwritten by each createViewInstance call; sendEventToReactNative sends to the last
     * container created, while each fragment emits to its own.
     */
    private FrameLayout container;

    public WAWAPhotographerManager(ReactApplicationContext reactContext) {
        super();
        this.reactContext = reactContext;
    }

    @Override
    public void sendEventToReactNative(String eventName, WritableMap params) {
        // Dispatches to the container's React tag under the given event name, which JS sees only
        // for names registered as direct events below.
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
        // Sized to fill its parent so the fragment's view can take the whole area assigned by the
        // JS layout.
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
        // Registers onCustomEvent as both the native event name and the JS prop that receives it.
        return MapBuilder.<String, Object>builder()
          .put("onCustomEvent", MapBuilder.of("registrationName", "onCustomEvent"))
          .build();
    }

    @Override
    public void receiveCommand(FrameLayout root, String commandId, @Nullable ReadableArray args) {
        super.receiveCommand(root, commandId, args);
        // Parsed before logging, so a non-numeric id throws NumberFormatException and nothing
        // below runs.
        int commandInt = Integer.parseInt(commandId);
        Log.e("MyViewManager", "receiveCommand with args count: "+(args != null ? args.size() : 0));
        switch (commandInt) {
            case COMMAND_CREATE:
                // Expects four args in order viewId, deviceName, productId, p2pinfo; viewId has to
                // match root's React tag or the later transaction adds nothing.
                int reactNativeViewId = args.getInt(0);
                String deviceName = args.getString(1);
                String productId = args.getString(2);
                String p2pinfo = args.getString(3);

                Log.e("MyViewManager", "receiveCommand="+commandId);
                Log.e("MyViewManager", "deviceName="+ args.getString(1));
                Log.e("MyViewManager", "productId="+ args.getString(2));
                Log.e("MyViewManager", "p2pinfo="+ args.getString(3));
                createFragment(root, reactNativeViewId, deviceName, productId, p2pinfo);
                break;
            case COMMAND_TAB_CHANGED:
                // Only logged; the tab change is passed on without arguments.
                String cmd = args.getString(0);
                Log.e("MyViewManager", "cmd="+cmd);
                // Found by root's id; with no fragment manager or no matching fragment, the command
                // is ignored.
                Fragment fragment = getFragment(root);
                if(fragment instanceof WAWAPhotographerFragment) {
                    ((WAWAPhotographerFragment)fragment).handleTabChanged();
                }
                break;
        }
    }

    @ReactProp(name = "p2pInfo")
    public void setP2pInfo(FrameLayout view, @Nullable ReadableMap params) {
        // A null map leaves everything unchanged.
        if (params != null) {
            String deviceName = params.getString("deviceName");
            String productId = params.getString("productId");
            // Read with the key "p2PInfo", capital P included, so the JS object must match that
            // spelling.
            String p2pInfo = params.getString("p2PInfo");

            // The values are forwarded only when the fragment found is a WAWAPhotoModeFragment;
            // any other result, including null, drops them.
            Fragment fragment = getFragment(view);
            if(fragment instanceof WAWAPhotoModeFragment) {
                ((WAWAPhotoModeFragment)fragment).setP2pInfo(deviceName, productId, p2pInfo);
            }
        }
    }

    private Fragment getFragment(FrameLayout root) {
        FragmentManager fragmentManager = ReactFragmentManagerHelper.getActiveFragmentManager(reactContext);
        return fragmentManager == null ? null : fragmentManager.findFragmentById(root.getId());
    }

    public void createFragment(FrameLayout root, int reactNativeViewId, String deviceName, String productId, String p2pinfo) {
        Log.e("MyViewManager", "createFragment");
        root.setLayoutParams(
          new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Fragment creation is deferred to the callback run through runWhenResumed; a false result
        // is just logged.
        final boolean ok = ReactFragmentManagerHelper.runWhenResumed(reactContext, fragmentManager -> {
            // Re-checked at callback time: a root that is detached or whose id differs from the
            // requested view id gets no fragment.
            if (!root.isAttachedToWindow()) return;
            if (root.getId() != reactNativeViewId) return;
            WAWAPhotographerFragment fragment = WAWAPhotographerFragment.newInstance(deviceName, productId, p2pinfo);
            // The fragment's events reach JS on this view's id.
            fragment.setEventEmitter((eventName, params) -> reactContext
                    .getJSModule(RCTEventEmitter.class).receiveEvent(root.getId(), eventName, params));
            // replace swaps out any fragment already in the container, keeping one per container,
            // where getFragment finds it again.
            fragmentManager.beginTransaction().replace(reactNativeViewId, fragment, "WAWAPhotographerFragment").commit();
        });
        if (!ok) {
            Log.e("MyViewManager", "WAWAPhotographerFragment: FragmentManager unavailable");
        }
    }

    @Override
    public void onDropViewInstance(FrameLayout view) {
        // Schedules the fragment's removal before the base class cleans up the view.
        destroyFragment(view);
        super.onDropViewInstance(view);
    }

    private void destroyFragment(FrameLayout root) {
        final boolean ok = ReactFragmentManagerHelper.runWhenResumed(reactContext, fragmentManager -> {
            // This is how the fragment is created in the first place so we must be able to query it to destroy it
            Fragment fragment = fragmentManager.findFragmentById(root.getId());
            // A fragment already marked as removing is left alone so it is not removed twice; a
            // WAWAPhotographerFragment gets handleTabChanged before the remove is committed.
            if ((fragment != null) && (!fragment.isRemoving())) {
                if(fragment instanceof WAWAPhotographerFragment) {
                    ((WAWAPhotographerFragment)fragment).handleTabChanged();
                }
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        });
        if (!ok) {
            Log.e("MyViewManager", "destroyFragment: FragmentManager unavailable");
        }
    }
}
