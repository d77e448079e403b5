/*
 * Command strings the camera understands over XP2P: the HD live stream suffix, the status query
 * (its reply is a JSON array of DevStatus) and the command that opens the talk channel.
 */
package com.calvotor.app.utils;

public class Command {

    public static String getVideoHightQualityUrlSuffix(int channel) {
        return "ipc.flv?action=live&channel=" + channel + "&quality=high";
    }

    public static String getNvrIpcStatus(int channel, int type) {
        return "action=inner_define&channel=" + channel + "&cmd=get_device_st&type="
                + (type == 0 ? "live" : "voice") + "&quality=high";
    }

    public static String getTwoWayRadio(int channel) {
        return "channel=" + channel;
    }
}
