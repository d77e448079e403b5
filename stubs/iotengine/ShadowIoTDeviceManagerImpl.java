/*
 * Stand-in for the IoT cloud behind the device manager (Robolectric shadow of
 * com.tencent.liteav.iot.IoTDeviceManagerImpl, named in src/test/resources/robolectric.properties),
 * answered as ShadowIoTFamilyManagerImpl answers. The cloud and its devices are not rebuilt:
 * bound devices, their rooms, aliases, timers, sharing tokens and shared users are kept in memory.
 * A bind takes QR content of the form productId/deviceName. A device applies each key of a JSON
 * command to its properties and replies with all of them; getProperties returns them. An unknown
 * device gets ERR_DEVICE_NOT_EXIST. Lists come in one page, with an empty next-page token.
 */
package iotengine;

import static iotengine.ShadowIoTFamilyManagerImpl.fail;
import static iotengine.ShadowIoTFamilyManagerImpl.newId;
import static iotengine.ShadowIoTFamilyManagerImpl.ok;
import static iotengine.ShadowIoTMonitorSessionImpl.log;

import com.tencent.liteav.iot.IoTCallbacks;
import com.tencent.liteav.iot.IoTDeviceManagerImpl;
import com.tencent.liteav.iot.IoTStructConvertor;
import com.tencent.liteav.iot.TXIoTEngineDef;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(IoTDeviceManagerImpl.class)
public class ShadowIoTDeviceManagerImpl {

    static final Map<String, IoTStructConvertor.DeviceInfoJni> DEVICES = new LinkedHashMap<>();
    static final Map<String, JSONObject> PROPERTIES = new HashMap<>();
    static final Map<String, Map<String, IoTStructConvertor.TimerInfoJni>> TIMERS = new HashMap<>();
    static final Map<String, List<IoTStructConvertor.UserInfoJni>> SHARED_USERS = new HashMap<>();
    static final Map<String, String> SHARING_TOKENS = new HashMap<>();
    static final Map<String, IoTStructConvertor.DeviceInfoJni> SHARED_WITH_ME = new LinkedHashMap<>();

    static String key(IoTStructConvertor.DeviceIdJni deviceId) {
        return deviceId.getProductId() + "/" + deviceId.getDeviceName();
    }

    /** The bound device, or null after answering the callback's onError. */
    static IoTStructConvertor.DeviceInfoJni device(IoTStructConvertor.DeviceIdJni deviceId, Object callback) {
        IoTStructConvertor.DeviceInfoJni device = DEVICES.get(key(deviceId));
        if (device == null) {
            fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_DEVICE_NOT_EXIST, "device " + key(deviceId) + " is not bound");
        }
        return device;
    }

    /** Whether the bound device is in that family; if not, after answering the callback's onError. */
    private static boolean inFamily(IoTStructConvertor.DeviceInfoJni device, String familyId, Object callback) {
        if (device.getFamilyId().equals(familyId)) return true;
        fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_DEVICE_NOT_EXIST, "device " + key(device.getDeviceId()) + " is not in family " + familyId);
        return false;
    }

    private static IoTStructConvertor.TimerInfoJni timer(IoTStructConvertor.DeviceIdJni deviceId, String timerId, Object callback) {
        IoTStructConvertor.TimerInfoJni timer = TIMERS.get(key(deviceId)).get(timerId);
        if (timer == null) {
            fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_INVALID_PARAMETER, "timer " + timerId + " does not exist");
        }
        return timer;
    }

    @Implementation
    protected static void nativeBindDevice(String qrContent, String familyId, IoTCallbacks.DeviceInfoCallback callback) {
        log("bindDevice qr=" + qrContent + " family=" + familyId);
        if (ShadowIoTFamilyManagerImpl.family(familyId, callback) == null) return;
        String[] parts = qrContent.split("/");
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_INVALID_PARAMETER, "QR content is not productId/deviceName");
            return;
        }
        if (DEVICES.containsKey(qrContent)) {
            fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_DEVICE_BOUND, "device " + qrContent + " is already bound");
            return;
        }
        IoTStructConvertor.DeviceIdJni deviceId = new IoTStructConvertor.DeviceIdJni();
        deviceId.setProductId(parts[0]);
        deviceId.setDeviceName(parts[1]);
        IoTStructConvertor.DeviceStatusJni status = new IoTStructConvertor.DeviceStatusJni();
        status.setIsOnline(true);
        status.setBringOnlineTime(System.currentTimeMillis());
        IoTStructConvertor.DeviceInfoJni device = new IoTStructConvertor.DeviceInfoJni();
        device.setDeviceId(deviceId);
        device.setFamilyId(familyId);
        device.setAliasName(parts[1]);
        device.setStatus(status);
        device.setCreateTime(System.currentTimeMillis());
        device.setUpdateTime(device.getCreateTime());
        DEVICES.put(qrContent, device);
        PROPERTIES.put(qrContent, new JSONObject());
        TIMERS.put(qrContent, new LinkedHashMap<>());
        SHARED_USERS.put(qrContent, new ArrayList<>());
        ok(callback, device);
    }

    @Implementation
    protected static void nativeUnbindDevice(String familyId, IoTStructConvertor.DeviceIdJni deviceId, IoTCallbacks.VoidCallback callback) {
        log("unbindDevice family=" + familyId + " device=" + key(deviceId));
        IoTStructConvertor.DeviceInfoJni device = device(deviceId, callback);
        if (device == null || !inFamily(device, familyId, callback)) return;
        DEVICES.remove(key(deviceId));
        SHARED_WITH_ME.remove(key(deviceId));
        ok(callback);
    }

    @Implementation
    protected static void nativeAddDeviceToRoom(IoTStructConvertor.DeviceIdJni deviceId, String roomId, String familyId, IoTCallbacks.VoidCallback callback) {
        log("addDeviceToRoom device=" + key(deviceId) + " room=" + roomId + " family=" + familyId);
        IoTStructConvertor.DeviceInfoJni device = device(deviceId, callback);
        if (device == null || ShadowIoTFamilyManagerImpl.room(familyId, roomId, callback) == null
                || !inFamily(device, familyId, callback)) return;
        device.setRoomId(roomId);
        device.setUpdateTime(System.currentTimeMillis());
        ok(callback);
    }

    @Implementation
    protected static void nativeRemoveDeviceFromRoom(IoTStructConvertor.DeviceIdJni deviceId, String familyId, IoTCallbacks.VoidCallback callback) {
        log("removeDeviceFromRoom device=" + key(deviceId) + " family=" + familyId);
        IoTStructConvertor.DeviceInfoJni device = device(deviceId, callback);
        if (device == null || !inFamily(device, familyId, callback)) return;
        device.setRoomId(null);
        ok(callback);
    }

    @Implementation
    protected static void nativeGetDeviceList(String familyId, String pageToken, IoTCallbacks.DeviceInfoPageCallback callback) {
        log("getDeviceList family=" + familyId + " page=" + pageToken);
        if (ShadowIoTFamilyManagerImpl.family(familyId, callback) == null) return;
        List<IoTStructConvertor.DeviceInfoJni> devices = new ArrayList<>();
        for (IoTStructConvertor.DeviceInfoJni device : DEVICES.values()) {
            if (device.getFamilyId().equals(familyId)) devices.add(device);
        }
        ok(callback, devices.toArray(new IoTStructConvertor.DeviceInfoJni[0]), "");
    }

    @Implementation
    protected static void nativeCreateDeviceSharingToken(String usn, IoTStructConvertor.DeviceIdJni deviceId, IoTCallbacks.StringCallback callback) {
        log("createDeviceSharingToken " + usn + " device=" + key(deviceId));
        if (device(deviceId, callback) == null) return;
        String token = newId("share");
        SHARING_TOKENS.put(token, key(deviceId));
        ok(callback, token);
    }

    @Implementation
    protected static void nativeBindDeviceSharedWithMe(IoTStructConvertor.DeviceIdJni deviceId, String token, IoTCallbacks.VoidCallback callback) {
        log("bindDeviceSharedWithMe device=" + key(deviceId) + " token=" + token);
        if (device(deviceId, callback) == null) return;
        if (!key(deviceId).equals(SHARING_TOKENS.get(token))) {
            fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_BIND_TOKEN_NOT_EXIST, "no sharing token " + token + " for " + key(deviceId));
            return;
        }
        SHARING_TOKENS.remove(token);
        SHARED_USERS.get(key(deviceId)).add(ShadowIoTFamilyManagerImpl.loginUser(TXIoTEngineDef.TXIoTFamilyRole.MEMBER));
        SHARED_WITH_ME.put(key(deviceId), DEVICES.get(key(deviceId)));
        ok(callback);
    }

    @Implementation
    protected static void nativeUnbindDeviceSharedWithMe(IoTStructConvertor.DeviceIdJni deviceId, IoTCallbacks.VoidCallback callback) {
        log("unbindDeviceSharedWithMe device=" + key(deviceId));
        if (SHARED_WITH_ME.remove(key(deviceId)) == null) {
            fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_DEVICE_NOT_EXIST, "device " + key(deviceId) + " is not shared with me");
            return;
        }
        SHARED_USERS.get(key(deviceId)).removeIf(user -> user.getUserId().equals(ShadowIoTEngineImpl.loginUser.getUserId()));
        ok(callback);
    }

    @Implementation
    protected static void nativeGetDeviceSharedUsers(IoTStructConvertor.DeviceIdJni deviceId, IoTCallbacks.UserInfoListCallback callback) {
        log("getDeviceSharedUsers device=" + key(deviceId));
        if (device(deviceId, callback) == null) return;
        ok(callback, (Object) SHARED_USERS.get(key(deviceId)).toArray(new IoTStructConvertor.UserInfoJni[0]));
    }

    @Implementation
    protected static void nativeRemoveDeviceSharedUser(IoTStructConvertor.DeviceIdJni deviceId, String usn, IoTCallbacks.VoidCallback callback) {
        log("removeDeviceSharedUser device=" + key(deviceId) + " user=" + usn);
        if (device(deviceId, callback) == null) return;
        if (!SHARED_USERS.get(key(deviceId)).removeIf(user -> user.getUserId().equals(usn))) {
            fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_INVALID_PARAMETER, key(deviceId) + " is not shared with " + usn);
            return;
        }
        ok(callback);
    }

    @Implementation
    protected static void nativeGetDeviceListSharedWithMe(String pageToken, IoTCallbacks.DeviceInfoPageCallback callback) {
        log("getDeviceListSharedWithMe page=" + pageToken);
        ok(callback, SHARED_WITH_ME.values().toArray(new IoTStructConvertor.DeviceInfoJni[0]), "");
    }

    @Implementation
    protected static void nativeSendCommand(IoTStructConvertor.DeviceIdJni deviceId, String command, IoTCallbacks.StringCallback callback) {
        log("sendCommand device=" + key(deviceId) + " " + command);
        if (device(deviceId, callback) == null) return;
        JSONObject properties = PROPERTIES.get(key(deviceId));
        try {
            JSONObject sent = new JSONObject(command);
            for (Iterator<String> it = sent.keys(); it.hasNext(); ) {
                String name = it.next();
                properties.put(name, sent.get(name));
            }
        } catch (JSONException e) {
            fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_INVALID_PARAMETER, "command is not a JSON object: " + command);
            return;
        }
        ok(callback, properties.toString());
    }

    @Implementation
    protected static void nativeGetProperties(IoTStructConvertor.DeviceIdJni deviceId, IoTCallbacks.StringCallback callback) {
        log("getProperties device=" + key(deviceId));
        if (device(deviceId, callback) == null) return;
        ok(callback, PROPERTIES.get(key(deviceId)).toString());
    }

    @Implementation
    protected static void nativeModifyAliasName(IoTStructConvertor.DeviceIdJni deviceId, String aliasName, IoTCallbacks.VoidCallback callback) {
        log("modifyAliasName device=" + key(deviceId) + " alias=" + aliasName);
        IoTStructConvertor.DeviceInfoJni device = device(deviceId, callback);
        if (device == null) return;
        device.setAliasName(aliasName);
        device.setUpdateTime(System.currentTimeMillis());
        ok(callback);
    }

    @Implementation
    protected static void nativeCreateTimer(IoTStructConvertor.DeviceIdJni deviceId, String timerName, boolean enable,
            IoTStructConvertor.TimerPlanJni plan, String payload, IoTCallbacks.TimerInfoCallback callback) {
        log("createTimer device=" + key(deviceId) + " name=" + timerName + " enable=" + enable
                + " at " + plan.getTriggerHour() + ":" + plan.getTriggerMinute() + " payload=" + payload);
        if (device(deviceId, callback) == null) return;
        IoTStructConvertor.TimerInfoJni timer = new IoTStructConvertor.TimerInfoJni();
        timer.setTimerId(newId("timer"));
        timer.setTimerName(timerName);
        timer.setDeviceId(deviceId);
        timer.setTimerPlan(plan);
        timer.setIsEnabled(enable);
        boolean repeated = false;
        for (boolean day : plan.getRepeatDays()) repeated |= day;
        timer.setIsRepeated(repeated);
        timer.setData(payload);
        timer.setCreateTime(System.currentTimeMillis());
        timer.setUpdateTime(timer.getCreateTime());
        TIMERS.get(key(deviceId)).put(timer.getTimerId(), timer);
        ok(callback, timer);
    }

    @Implementation
    protected static void nativeUpdateTimer(IoTStructConvertor.DeviceIdJni deviceId, IoTStructConvertor.TimerInfoJni timer, IoTCallbacks.VoidCallback callback) {
        log("updateTimer device=" + key(deviceId) + " timer=" + timer.getTimerId());
        if (device(deviceId, callback) == null || timer(deviceId, timer.getTimerId(), callback) == null) return;
        timer.setUpdateTime(System.currentTimeMillis());
        TIMERS.get(key(deviceId)).put(timer.getTimerId(), timer);
        ok(callback);
    }

    @Implementation
    protected static void nativeDeleteTimer(IoTStructConvertor.DeviceIdJni deviceId, String timerId, IoTCallbacks.VoidCallback callback) {
        log("deleteTimer device=" + key(deviceId) + " timer=" + timerId);
        if (device(deviceId, callback) == null || timer(deviceId, timerId, callback) == null) return;
        TIMERS.get(key(deviceId)).remove(timerId);
        ok(callback);
    }

    @Implementation
    protected static void nativeEnableTimer(IoTStructConvertor.DeviceIdJni deviceId, String timerId, boolean enable, IoTCallbacks.VoidCallback callback) {
        log("enableTimer device=" + key(deviceId) + " timer=" + timerId + " enable=" + enable);
        if (device(deviceId, callback) == null) return;
        IoTStructConvertor.TimerInfoJni timer = timer(deviceId, timerId, callback);
        if (timer == null) return;
        timer.setIsEnabled(enable);
        timer.setUpdateTime(System.currentTimeMillis());
        ok(callback);
    }

    @Implementation
    protected static void nativeGetTimerList(IoTStructConvertor.DeviceIdJni deviceId, String pageInfo, IoTCallbacks.TimerInfoPageCallback callback) {
        log("getTimerList device=" + key(deviceId) + " page=" + pageInfo);
        if (device(deviceId, callback) == null) return;
        ok(callback, TIMERS.get(key(deviceId)).values().toArray(new IoTStructConvertor.TimerInfoJni[0]), "");
    }
}
