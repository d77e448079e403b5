/*
 * Registers one React Native view manager, RemoteControlViewManager, and no native modules; each
 * call to createViewManagers builds a fresh manager around the given application context.
 */
package com.calvotor.app.rn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RN Package，注册远端交互 View（{@link RemoteControlViewManager}）。
 */
public class RemoteControlPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> viewManagers = new ArrayList<>();
        viewManagers.add(new RemoteControlViewManager(reactContext));
        return viewManagers;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // No bridge modules are exported; the package only supplies a view.
        return Collections.emptyList();
    }
}
