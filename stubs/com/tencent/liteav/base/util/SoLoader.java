/*
 * Stand-in for LiteAV's native library loader (the LiteAV SDK and its .so files are not served by
 * any registry). Nothing is loaded: the native side of com.tencent.liteav.iot is the Java
 * stand-in in this folder.
 */
package com.tencent.liteav.base.util;

public class SoLoader {
    public static boolean loadAllLibraries() {
        return true;
    }
}
