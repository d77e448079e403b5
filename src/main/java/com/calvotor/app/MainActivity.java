/*
 * The React Native template's activity: hosts the JavaScript component "main" under the PAG launch
 * splash, which is told when the React context is up and released with the activity.
 */
package com.calvotor.app;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceEventListener;

public class MainActivity extends ReactActivity {

    private LaunchSplashOverlay splash;
    private final ReactInstanceEventListener contentReady = context -> splash.notifyContentReady();

    @Override
    protected String getMainComponentName() {
        return "main";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splash = new LaunchSplashOverlay(this);
        splash.attachAndPlay();
        getReactInstanceManager().addReactInstanceEventListener(contentReady);
    }

    @Override
    protected void onDestroy() {
        getReactInstanceManager().removeReactInstanceEventListener(contentReady);
        splash.release();
        super.onDestroy();
    }
}
