/*
 * Registers the app's native parts with React Native. createNativeModules gives the bridge five
 * module instances built on the supplied context. createViewManagers gives it eight view managers.
 */
package com.calvotor.app.rn;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.calvotor.app.ble.BLEConnectModule;

import java.util.ArrayList;
import java.util.List;

public class AndroidPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // A new list and new module objects are built on every call, so each React context gets
        // its own instances.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AndroidModule(reactContext));
        modules.add(new BLEConnectModule(reactContext));
        modules.add(new ZhuoyitongRuntimeModule(reactContext));
        modules.add(new GLBModule(reactContext));
        modules.add(new MQTTModule(reactContext));
        return modules;
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        List<ViewManager> viewManagers = new ArrayList<>();
        viewManagers.add(new MiniTaskPAGViewManager());
        viewManagers.add(new MiniTaskPAGSurfaceViewManager());
        viewManagers.add(new SurveyViewManager(reactContext));
        viewManagers.add(new QRCodeViewManager(reactContext));
        viewManagers.add(new WAWAPhotographerManager(reactContext));
        viewManagers.add(new WAWAPhotoViewManager(reactContext));
        viewManagers.add(new IOTRemoteControlWrapperViewManager(reactContext));
        viewManagers.add(new IOTTakePhotoWrapperViewManager(reactContext));
        return viewManagers;
    }
}
