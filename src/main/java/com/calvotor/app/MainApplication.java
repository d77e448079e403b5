/*
 * The React Native template's Application: a ReactNativeHost whose packages are React Native's
 * core package and this project's AndroidPackage and RemoteControlPackage. The static instance and
 * the shared HTTP header map are read by the screens, MQTT and tracking code. initSdks runs only
 * after privacy consent (LoadingActivity, or onCreate when consent was given before); it points
 * HttpHelper at the API base kept in the "API_BASE" setting over OkHttp.
 */
package com.calvotor.app;

import android.app.Application;

import com.calvotor.ReactNativeFlipper;
import com.calvotor.app.http.HttpHelper;
import com.calvotor.app.http.OkHttpProcess;
import com.calvotor.app.rn.AndroidPackage;
import com.calvotor.app.rn.RemoteControlPackage;
import com.calvotor.app.utils.PrivacyConsent;
import com.calvotor.app.utils.SPUtils;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainApplication extends Application implements ReactApplication {

    public static MainApplication mainApplication;
    public static Map<String, String> headers = new ConcurrentHashMap<>();

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new AndroidPackage(), new RemoteControlPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainApplication = this;
        SoLoader.init(this, false);
        if (PrivacyConsent.isGranted(this)) {
            initSdks();
        }
    }

    public void initSdks() {
        ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
        HttpHelper.init(new OkHttpProcess(), SPUtils.getString(this, "API_BASE"));
    }
}
