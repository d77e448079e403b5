/*
 * Part of the stand-in for React Native's JNI bridge on a JVM (Robolectric shadow, named in
 * src/test/resources/robolectric.properties): SoLoader has no native libraries to load here, so
 * init does nothing and loadLibrary reports success; the native calls themselves are shadowed by
 * the other classes in this folder or are Robolectric's no-ops.
 */
package rnbridge;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
    }

    @Implementation
    public static void init(Context context, int flags) {
    }

    @Implementation
    public static boolean loadLibrary(String name) {
        return true;
    }
}
