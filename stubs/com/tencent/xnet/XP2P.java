/*
 * Stand-in for the XP2P SDK (not served by any registry; its P2P tunnel and the camera at its far
 * end are not rebuilt). It keeps one service per "productId/deviceName": startService opens it and
 * reports the tunnel ready (event 1004) to the callback on the main thread, stopService closes it.
 * An open device answers the get_device_st status query as a connected device does, with one
 * status entry (0 when idle, 405 while its talk channel is already open to a sender); any other
 * command is passed on to the callback's commandRequest. delegateHttpFlv gives the stream prefix
 * of an open service ("" otherwise); its frames are blank in the TXLivePlayer stand-in.
 */
package com.tencent.xnet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XP2P {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Open services by id; the value is whether the talk channel is open. */
    private static final Map<String, Boolean> services = new ConcurrentHashMap<>();
    private static volatile XP2PCallback callback;

    public static void setCallback(XP2PCallback cb) {
        callback = cb;
    }

    public static int startService(Context context, String productId, String deviceName, String xp2pInfo,
                                   XP2PAppConfig config) {
        String id = productId + "/" + deviceName;
        if (xp2pInfo == null || xp2pInfo.isEmpty()) {
            return -1;
        }
        services.put(id, false);
        MAIN.post(() -> {
            XP2PCallback cb = callback;
            if (cb != null && services.containsKey(id)) {
                cb.xp2pEventNotify(id, "tunnel ready", 1004);
            }
        });
        return 0;
    }

    public static void stopService(String id) {
        services.remove(id);
    }

    public static String delegateHttpFlv(String id) {
        return services.containsKey(id) ? "xp2p://" + id + "/" : "";
    }

    public static String postCommandRequestSync(String id, byte[] command, long len, long timeoutUs) {
        Boolean talking = services.get(id);
        if (talking == null) {
            return "";
        }
        String text = new String(command, 0, (int) len, StandardCharsets.UTF_8);
        if (text.contains("cmd=get_device_st")) {
            return "[{\"status\":" + (talking ? 405 : 0) + "}]";
        }
        XP2PCallback cb = callback;
        if (cb != null) {
            cb.commandRequest(id, text);
        }
        return "";
    }

    public static void runSendService(String id, String command, boolean crypto) {
        services.replace(id, true);
    }

    public static void stopSendService(String id, Object reserved) {
        services.replace(id, false);
    }
}
