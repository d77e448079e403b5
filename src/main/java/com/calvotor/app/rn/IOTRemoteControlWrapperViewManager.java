/*
 * Exposes to React Native a FrameLayout that hosts a remote-control fragment. JS creates the view
 * and then sends numbered commands. receiveCommand parses each command and routes it to create,
 * tab-change, destroy or RTC-reconnect handling. Fragment work is handed to
 * ReactFragmentManagerHelper.runWhenResumed, which reports whether it could schedule the work. The
 * fragment is found again by the container's view id. Each fragment's events go to JS against its
 * own container's id, and dropping the view removes the fragment.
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
import com.calvotor.app.ui.IOTRemoteControlFragment;

import java.util.Map;

public class IOTRemoteControlWrapperViewManager extends ViewGroupManager<FrameLayout>
        implements IOTRemoteControlFragment.ReactNativeEventEmitter {
    // JS端发送这个ViewManager的常量
    public static final String REACT_CLASS = "IOTRemoteControlWrapperView";
    // 命令索引
    public final int COMMAND_CREATE = 1;
    public final int COMMAND_TAB_CHANGED = 2;
    public final int COMMAND_DESTROY = 3;
    public final int COMMAND_RECONNECT_RTC = 4;
    ReactApplicationContext reactContext;

    public IOTRemoteControlWrapperViewManager(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void sendEventToReactNative(String eventName, WritableMap params) {
        // Events are addressed by the React tag of the container field, so JS receives them on the
        // view most recently created by this manager.
        reactContext.getJSModule(RCTEventEmitter.class)
                .receiveEvent(container.getId(), eventName, params);
    }

    /**
     * Holds only the latest view; createViewInstance overwrites it on every call.
     */
    private FrameLayout container;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public FrameLayout createViewInstance(@NonNull ThemedReactContext reactContext) {
        Log.e("MyViewManager", "createViewInstance");

        // 创建用于承载Fragment的原生 FragmentContainerView
        container = new ReactFragmentContainerView(reactContext);
        // Fills the parent so the fragment placed inside takes the whole area.
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        return container;
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        // Command names JS may send. receiveCommand parses the id with Integer.parseInt, so
        // "notifyTabChanged" has to arrive as "2".
        return MapBuilder.of("create", COMMAND_CREATE,
                "notifyTabChanged", COMMAND_TAB_CHANGED,
                "destroy", COMMAND_DESTROY,
                "reconnectRTC", COMMAND_RECONNECT_RTC);
    }

    @Override
    public @Nullable Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Registers onCustomEvent as a direct event, so a JS prop of that name receives events
        // sent from this view.
        return MapBuilder.<String, Object>builder()
                .put("onCustomEvent", MapBuilder.of("registrationName", "onCustomEvent"))
                .build();
    }

    @ReactProp(name = "p2pInfo")
    public void setP2pInfo(FrameLayout view, @Nullable ReadableMap props) {
        if (props != null) {
            String deviceName = props.getString("deviceName");
            String productId = props.getString("productId");
            String p2pInfo = props.getString("p2PInfo");
        }
    }

    @Override
    public void receiveCommand(FrameLayout root, String commandId, @Nullable ReadableArray args) {
        super.receiveCommand(root, commandId, args);
        Log.e("MyViewManager","receiveCommand with args count: " + (args != null ? args.size() : 0));
        int commandIdInt = Integer.parseInt(commandId);
        Log.e("MyViewManager", "receiveCommand=" + commandId);
        switch (commandIdInt) {
            // Create expects its arguments in order: view id, device name, product id, P2P info.
            case COMMAND_CREATE:
                String deviceName = args.getString(1);
                String productId = args.getString(2);
                String p2pInfo = args.getString(3);
                int viewId = args.getInt(0);
                Log.e("MyViewManager", "deviceName=" + args.getString(1));
                Log.e("MyViewManager", "productId=" + args.getString(2));
                Log.e("MyViewManager", "p2pinfo=" + args.getString(3));
                createFragment(root, viewId, deviceName, productId, p2pInfo);
                break;
            case COMMAND_TAB_CHANGED:
                // The tab arrives as a string at index 0 and is passed on only if the fragment
                // in this view is the remote-control type.
                String tabIndex = args.getString(0);
                Log.e("MyViewManager", "COMMAND_TAB_CHANGED=" + tabIndex);
                Fragment fragment = getFragment(root);
                if (fragment instanceof IOTRemoteControlFragment) {
                    ((IOTRemoteControlFragment) fragment).handleTabChanged(tabIndex);
                }
                break;
            case COMMAND_DESTROY:
                destroyFragment(root);
                break;
            case COMMAND_RECONNECT_RTC:
                reconnectRTC(root);
                break;
        }
    }

    /**
     * Looks the fragment up by the container's view id, so each view reaches its own fragment.
     * Returns null when no fragment manager is active.
     */
    private Fragment getFragment(FrameLayout root) {
        FragmentManager fragmentManager;
        fragmentManager = ReactFragmentManagerHelper.getActiveFragmentManager(reactContext);
        if (fragmentManager == null) {
            return null;
        }
        return fragmentManager.findFragmentById(root.getId());
    }

    public void createFragment(FrameLayout root, int reactNativeViewId, String deviceName, String productId, String p2pInfo) {
        Log.e("MyViewManager", "createFragment");
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // The work runs once the host is resumed. It exits early if the view has been detached or
        // its id no longer matches the id JS sent, so a late transaction cannot land on a dropped
        // or reused view.
        boolean scheduled = ReactFragmentManagerHelper.runWhenResumed(reactContext, fragmentManager -> {
            if (!root.isAttachedToWindow() || root.getId() != reactNativeViewId) {
                return;
            }
            IOTRemoteControlFragment iotRemoteControlFragment = IOTRemoteControlFragment.newInstance(deviceName, productId, p2pInfo);
            iotRemoteControlFragment.setEventEmitter((eventName, params) -> reactContext
                    .getJSModule(RCTEventEmitter.class).receiveEvent(root.getId(), eventName, params));
            // replace removes any fragment already in the container before adding the new one
            // under the shared tag.
            fragmentManager.beginTransaction()
                    .replace(reactNativeViewId, iotRemoteControlFragment, "IOTRemoteControlFragment")
                    .commit();
        });
        if (!scheduled) {
            Log.e("MyViewManager", "IOTRemoteControlFragment: FragmentManager unavailable");
        }
    }

    @Override
    public void onDropViewInstance(@NonNull FrameLayout root) {
        // Removes the fragment before the view is released, so it does not outlive its container.
        destroyFragment(root);
        super.onDropViewInstance(root);
    }

    /**
     * 销毁Fragment
     */
    public void destroyFragment(FrameLayout root) {
        Log.e("MyViewManager", "destroyFragment");
        boolean scheduled = ReactFragmentManagerHelper.runWhenResumed(reactContext, fragmentManager -> {
            // Looked up by the container's id. A fragment already being removed is skipped, so a
            // repeated destroy does not commit a second removal.
            Fragment fragment = fragmentManager.findFragmentById(root.getId());
            if (fragment != null && !fragment.isRemoving()) {
                // 移除前通知Fragment切换到tab "1"
                if (fragment instanceof IOTRemoteControlFragment) {
                    ((IOTRemoteControlFragment) fragment).handleTabChanged("1");
                }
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

    /**
     * 重连RTC
     */
    private void reconnectRTC(FrameLayout root) {
        boolean scheduled = ReactFragmentManagerHelper.runWhenResumed(reactContext, fragmentManager -> {
            // A detached view has no live fragment container, so the reconnect is skipped.
            if (!root.isAttachedToWindow()) {
                Log.e("MyViewManager", "reconnectRTC: 原生视图已脱离窗口，跳过重连");
                return;
            }
            Fragment fragment = fragmentManager.findFragmentById(root.getId());
            // Reconnects only a remote-control fragment that is not being removed; anything else
            // is just logged.
            if (fragment instanceof IOTRemoteControlFragment && !fragment.isRemoving()) {
                ((IOTRemoteControlFragment) fragment).reconnectRTC();
            } else {
                Log.e("MyViewManager", "reconnectRTC: IOTRemoteControlFragment 不可用");
            }
        });
        if (!scheduled) {
            Log.e("MyViewManager", "reconnectRTC: FragmentManager unavailable");
        }
    }
}
