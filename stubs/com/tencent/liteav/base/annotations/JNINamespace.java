/*
 * Stand-in for LiteAV's JNI namespace annotation (the LiteAV SDK is not served by any registry):
 * names the C++ namespace of a class's native side.
 */
package com.tencent.liteav.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface JNINamespace {
    String value();
}
