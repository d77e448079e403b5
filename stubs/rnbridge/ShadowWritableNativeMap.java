/*
 * Part of the stand-in for React Native's JNI bridge on a JVM (Robolectric shadow): a
 * WritableNativeMap writes its entries into the Java-only map of ShadowReadableNativeMap.
 */
package rnbridge;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;


@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {

    @Implementation
    protected void putBoolean(String key, boolean value) {
        values.putBoolean(key, value);
    }

    @Implementation
    protected void putString(String key, String value) {
        values.putString(key, value);
    }

    @Implementation
    protected void putInt(String key, int value) {
        values.putInt(key, value);
    }

    @Implementation
    protected void putDouble(String key, double value) {
        values.putDouble(key, value);
    }

    @Implementation
    protected void putNull(String key) {
        values.putNull(key);
    }

    @Implementation
    protected void putMap(String key, ReadableMap value) {
        values.putMap(key, value);
    }

    @Implementation
    protected void putArray(String key, ReadableArray value) {
        values.putArray(key, value);
    }
}
