/*
 * Its Flipper initialization hook only installs HttpCallPhaseLogger, passing along the Context it
 * is given.
 */
package com.calvotor;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;
import com.calvotor.app.http.HttpCallPhaseLogger;

public class ReactNativeFlipper {
   public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
      HttpCallPhaseLogger.install(context);
   }
}
