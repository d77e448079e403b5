/*
 * The React Native template's activity: hosts the JavaScript component "main".
 */
package com.calvotor.app;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "main";
    }
}
