/*
 * Backs the React Native view SurveyWrapperView: each view is a ReactFragmentContainerView, and a
 * SurveyFragment is attached to it by container id through the FragmentManager that
 * ReactFragmentManagerHelper supplies. JS drives the fragment with numbered commands handled in
 * receiveCommand; apart from create, they act only on a fragment already attached to the
 * container. Media-flag props are cached on the container and forwarded to any current fragment,
 * fragment events go back to JS as onCustomEvent keyed by the view id, and dropping the view
 * removes the fragment.
 */
package com.calvotor.app.rn;

import android.util.Log;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.calvotor.app.ui.SurveyFragment;

import java.util.Map;

/**
 * RN 自定义原生视图
 * - FrameLayout 容器（ReactFragmentContainerView）
 * - 挂载 SurveyFragment（通过 ReactFragmentManagerHelper 取 FragmentManager）
 * - Fragment 事件经 RCTEventEmitter 上报给 JS
 * - RN 命令驱动 Fragment 的公开方法
 * - View 销毁时随之移除 SurveyFragment
 */
public class SurveyViewManager extends ViewGroupManager<FrameLayout> {

    /**
     * Application context used both for FragmentManager lookups and for sending events to JS; the
     * themed context passed to createViewInstance is not stored.
     */
    ReactApplicationContext reactContext;
    /**
     * Numeric command ids; getCommandsMap exports them to JS under string names, and
     * receiveCommand switches on the same values.
     */
    public final int COMMAND_CREATE = 1;
    public final int COMMAND_TAB_CHANGED = 2;
    public final int COMMAND_DESTROY = 3;
    public final int COMMAND_RECONNECT_RTC = 4;
    /**
     * RN 侧注册的组件名
     */
    public static final String REACT_CLASS = "SurveyWrapperView";

    public SurveyViewManager(ReactApplicationContext context) {
        reactContext = context;
    }

    @Override
    public FrameLayout createViewInstance(ThemedReactContext reactContext) {
        Log.e("MyViewManager", "createViewInstance");

        // Every RN view gets its own container; the type matters because the prop setters cache
        // media flags on it for a fragment created later.
        FrameLayout container = new ReactFragmentContainerView(reactContext);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return container;
    }

    /**
     * 数字键与 JS 侧 UIManager.dispatchViewManagerCommand 调用时的 command 参数一致
     */
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.<String, Integer>builder()
                .put("create", COMMAND_CREATE)
                .put("notifyTabChanged", COMMAND_TAB_CHANGED)
                .put("destroy", COMMAND_DESTROY)
                .put("reconnectRTC", COMMAND_RECONNECT_RTC)
                .build();
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Maps the event name onCustomEvent to the JS prop of the same name; fragment events are
        // sent through receiveEvent in createFragment.
        return MapBuilder.<String, Object>builder()
                .put("onCustomEvent", MapBuilder.of("registrationName", "onCustomEvent"))
                .build();
    }

    @Override
    public void receiveCommand(FrameLayout root, String commandId, ReadableArray args) {
        super.receiveCommand(root, commandId, args);
        Log.e("MyViewManager", "receiveCommand with args count: " + (args != null ? args.size() : 0));

        // commandId arrives as a string and must be the decimal form of one of the command
        // numbers, otherwise parseInt throws NumberFormatException.
        int command = Integer.parseInt(commandId);
        Log.e("MyViewManager", "receiveCommand=" + commandId);

        switch (command) {
            // Expects args as [view id, device name, product id, p2p info]; for example [42,
            // "cam", "p1", "x"] creates a fragment in container 42 only if root's id is still 42
            // when the helper runs the callback.
            case COMMAND_CREATE:
                String deviceName = args.getString(1);
                String productId = args.getString(2);
                String p2pInfo = args.getString(3);
                int surveyfragment_viewid = args.getInt(0);
                Log.e("MyViewManager", "deviceName=" + args.getString(1));
                Log.e("MyViewManager", "productId=" + args.getString(2));
                Log.e("MyViewManager", "p2pinfo=" + args.getString(3));
                createFragment(root, surveyfragment_viewid, deviceName, productId, p2pInfo);
                break;
            case COMMAND_TAB_CHANGED:
                // Tab 切换，转发给 Fragment
                String cmd = args.getString(0);
                Log.e("MyViewManager", "cmd=" + cmd);
                // Does nothing when no fragment is attached yet, for instance before create's
                // asynchronous commit has run.
                Fragment f = getFragment(root);
                if (f instanceof SurveyFragment) {
                    ((SurveyFragment) f).handleTabChanged();
                }
                break;
            case COMMAND_DESTROY:
                destroyFragment(root);
                break;
            case COMMAND_RECONNECT_RTC:
                reconnectRTC(root);
                break;
            default:
                break;
        }
    }

    @ReactProp(name = "p2pInfo")
    public void setP2pInfo(FrameLayout frameLayout, ReadableMap data) {
        // A null map is ignored. These values are not stored on the container, so they reach only
        // a fragment that is already attached; create passes its own values through newInstance.
        if (data != null) {
            String deviceName = data.getString("deviceName");
            String productId = data.getString("productId");
            String p2PInfo = data.getString("p2PInfo");

            Fragment fragment = getFragment(frameLayout);
            if (fragment instanceof SurveyFragment) {
                ((SurveyFragment) fragment).setP2pInfo(deviceName, productId, p2PInfo);
            }
        }
    }

    @ReactProp(name = "liveStatus")
    public void setLiveStatus(FrameLayout frameLayout, boolean status) {
        // Each media prop is written both to the container, so a later create can hand it to the
        // new fragment, and to the current fragment if there is one.
        if (frameLayout instanceof ReactFragmentContainerView) {
            ((ReactFragmentContainerView) frameLayout).setLiveStatus(status);
        }
        Fragment f = getFragment(frameLayout);
        if (f instanceof SurveyFragment) {
            ((SurveyFragment) f).setLiveStatus(status);
        }
    }
    @ReactProp(name = "isVolume")
    public void setVolumeStatus(FrameLayout frameLayout, boolean status) {
        if (frameLayout instanceof ReactFragmentContainerView) {
            ((ReactFragmentContainerView) frameLayout).setVolumeStatus(status);
        }
        Fragment f = getFragment(frameLayout);
        if (f instanceof SurveyFragment) {
            ((SurveyFragment) f).setVolumeStatus(status);
        }
    }
    @ReactProp(name = "isMute")
    public void setMicrophoneStatus(FrameLayout frameLayout, boolean status) {
        if (frameLayout instanceof ReactFragmentContainerView) {
            ((ReactFragmentContainerView) frameLayout).setMicrophoneStatus(status);
        }
        Fragment f = getFragment(frameLayout);
        if (f instanceof SurveyFragment) {
            ((SurveyFragment) f).setMicrophoneStatus(status);
        }
    }

    /** 由容器 ID 查已 attach 的 Fragment，取不到 FragmentManager 时返回 null */
    private Fragment getFragment(FrameLayout container) {
        // Returns null when the helper has no FragmentManager; otherwise returns the fragment
        // whose container id matches, which can also be null.
        FragmentManager fm = ReactFragmentManagerHelper.getActiveFragmentManager(reactContext);
        if (fm == null) return null;
        return fm.findFragmentById(container.getId());
    }

    public void createFragment(FrameLayout container, int surveyfragment_viewid, String deviceName, String productId, String p2pInfo) {
        Log.e("MyViewManager", "createFragment");

        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The helper supplies the FragmentManager to the callback; a false return is only logged
        // and no fragment is created.
        boolean executed = ReactFragmentManagerHelper.runWhenResumed(reactContext, fm -> {
            // 容器已脱离窗口或 view id 已变化时放弃创建
            if (!container.isAttachedToWindow() || container.getId() != surveyfragment_viewid) {
                return;
            }
            SurveyFragment fragment = SurveyFragment.newInstance(deviceName, productId, p2pInfo);
            // Copies the media flags the prop setters cached on the container, so values set
            // before create are not lost.
            if (container instanceof ReactFragmentContainerView) {
                ReactFragmentContainerView rfcv = (ReactFragmentContainerView) container;
                fragment.setMediaStates(
                        rfcv.getLiveStatus(),
                        rfcv.getVolumeStatus(),
                        rfcv.getMicrophoneStatus()
                );
            }
            // Events are posted to the container's thread and dropped if, by then, the container
            // is detached or its id no longer equals the view id used as the event target.
            fragment.setEventEmitter((eventName, params) -> container.post(() -> {
                if (container.isAttachedToWindow() && container.getId() == surveyfragment_viewid) {
                    reactContext.getJSModule(RCTEventEmitter.class)
                            .receiveEvent(surveyfragment_viewid, eventName, params);
                }
            }));
            // replace removes any fragment already in that container; commit is asynchronous, so
            // lookups by container id may miss the new fragment until the transaction runs.
            fm.beginTransaction()
                    .replace(surveyfragment_viewid, fragment, "SurveyFragment")
                    .commit();
        });
        if (!executed) {
            Log.e("MyViewManager", "SurveyFragment: activity 已销毁，跳过 fragment 创建");
        }
    }

    /**
     * 当 RN View 被销毁时，移除挂载的 SurveyFragment。
     */
    @Override
    public void onDropViewInstance(FrameLayout view) {
        destroyFragment(view);
        super.onDropViewInstance(view);
    }

    public void destroyFragment(FrameLayout container) {
        Log.e("MyViewManager", "destroyFragment");

        boolean executed = ReactFragmentManagerHelper.runWhenResumed(reactContext, fm -> {
            Fragment f = fm.findFragmentById(container.getId());
            // Skipping a fragment that is already being removed keeps a destroy command followed
            // by the view drop from removing it twice.
            if (f == null || f.isRemoving()) return;
            // Calls the same hook as the tab-change command before the removal.
            if (f instanceof SurveyFragment) {
                ((SurveyFragment) f).handleTabChanged();
            }
            fm.beginTransaction().remove(f).commit();
            Log.e("MyViewManager", "Fragment destroyed");
        });
        if (!executed) {
            Log.e("MyViewManager", "destroyFragment: activity 已销毁，跳过 fragment 移除");
        }
    }

    /**
     * 通知容器上挂载的 SurveyFragment 重连 RTC。
     */
    private void reconnectRTC(FrameLayout container) {
        boolean executed = ReactFragmentManagerHelper.runWhenResumed(reactContext, fm -> {
            // Skips the reconnect when the container has left the window by the time the callback
            // runs.
            if (!container.isAttachedToWindow()) {
                Log.e("MyViewManager", "reconnectRTC: 原生视图已脱离窗口，跳过重连");
                return;
            }
            Fragment f = fm.findFragmentById(container.getId());
            if (f == null || f.isRemoving() || !(f instanceof SurveyFragment)) {
                Log.e("MyViewManager", "reconnectRTC: SurveyFragment 不可用");
                return;
            }
            ((SurveyFragment) f).reconnectRTC();
        });
        if (!executed) {
            Log.e("MyViewManager", "reconnectRTC: activity 已销毁，跳过重连");
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
