/*
 * Part of the stand-in for React Native's JNI bridge on a JVM (Robolectric shadow): a native map
 * keeps its entries in a Java-only map instead of native memory, and reads them back from there.
 */
package rnbridge;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

@Implements(ReadableNativeMap.class)
public class ShadowReadableNativeMap {

    final JavaOnlyMap values = new JavaOnlyMap();

    @Implementation
    protected HashMap<String, Object> toHashMap() {
        return values.toHashMap();
    }

    @Implementation
    protected boolean hasKey(String name) {
        return values.hasKey(name);
    }
}
