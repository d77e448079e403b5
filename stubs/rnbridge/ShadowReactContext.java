/*
 * Part of the stand-in for React Native's JNI bridge on a JVM (Robolectric shadow): stands for the
 * CatalystInstance behind ReactContext. The instance counts as live, and each JavaScript module
 * that getJSModule hands out is a proxy that prints every call (an emitted event and its payload)
 * and keeps it in EMITTED, in order.
 */
package rnbridge;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(ReactContext.class)
public class ShadowReactContext {

    /** Each entry: module simple name, method name, then the call's arguments. */
    public static final List<Object[]> EMITTED = new CopyOnWriteArrayList<>();

    @Implementation
    public boolean hasActiveReactInstance() {
        return true;
    }

    @Implementation
    public boolean hasActiveCatalystInstance() {
        return true;
    }

    @Implementation
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    Object[] call = new Object[2 + (args == null ? 0 : args.length)];
                    call[0] = jsInterface.getSimpleName();
                    call[1] = method.getName();
                    if (args != null) System.arraycopy(args, 0, call, 2, args.length);
                    EMITTED.add(call);
                    System.out.println("[event] " + call[0] + "." + call[1]
                            + (args == null ? "()" : Arrays.toString(args)));
                    return null;
                }));
    }
}
