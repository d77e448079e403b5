/*
 * Stand-in for the XP2P SDK's callback (the XP2P SDK is not served by any registry).
 */
package com.tencent.xnet;

public interface XP2PCallback {
    void xp2pEventNotify(String id, String msg, int event);

    String onDeviceMsgArrived(String id, byte[] data, int len);

    void commandRequest(String id, String message);

    void avDataRecvHandle(String id, byte[] data, int len);

    void fail(String id, int code);

    void avDataCloseHandle(String id, String msg, int code);
}
