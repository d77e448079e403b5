/*
 * Part of the stand-in for React Native's JNI bridge on a JVM (Robolectric shadow): a
 * WritableNativeMap keeps its entries in a Java-only map instead of native memory.
 */
package rnbridge;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap {

    private final JavaOnlyMap values = new JavaOnlyMap();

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

    @Implementation
    protected HashMap<String, Object> toHashMap() {
        return values.toHashMap();
    }

    @Override
    @Implementation
    public String toString() {
        return values.toString();
    }
}
