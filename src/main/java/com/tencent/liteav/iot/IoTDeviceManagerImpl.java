/*
 * Forwards device-management requests to static native methods: binding, rooms, listing, sharing,
 * commands, properties, alias names and timers. Each public method converts the device id, and for
 * timers the plan or timer info, into JNI holder objects. It also wraps the caller's callback in
 * an adapter that matches the result type. The result is delivered through that adapter, never as
 * a return value. The class has no fields, so one instance can serve every call and nothing here
 * ties one request to another.
 */
package com.tencent.liteav.iot;

import com.tencent.liteav.base.annotations.JNINamespace;

import java.util.List;

@JNINamespace("liteav::iot")
public class IoTDeviceManagerImpl implements TXIoTDeviceManager {
    /**
     * Takes the family id and the QR text in the interface's order and gives them to native code
     * QR text first; the adapter turns the native result into a TXIoTDeviceInfo for the caller.
     */
    @Override
    public void bindDevice(String familyId, String qrContent, TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTDeviceInfo> callback) {
        nativeBindDevice(qrContent, familyId, new IoTCallbacks.DeviceInfoCallback(callback));
    }

    /**
     * Unbinding reports only success or failure, so the callback is wrapped as a VoidCallback;
     * familyId is passed before the converted device id.
     */
    @Override
    public void unbindDevice(String familyId, TXIoTEngineDef.TXIoTDeviceId deviceId, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeUnbindDevice(familyId, new IoTStructConvertor.DeviceIdJni(deviceId), new IoTCallbacks.VoidCallback(callback));
    }

    /**
     * Takes family then room, as the interface does; the native call takes room then family.
     */
    @Override
    public void addDeviceToRoom(TXIoTEngineDef.TXIoTDeviceId deviceId, String familyId, String roomId, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeAddDeviceToRoom(new IoTStructConvertor.DeviceIdJni(deviceId), roomId, familyId, new IoTCallbacks.VoidCallback(callback));
    }

    /**
     * Unlike addDeviceToRoom, no family id is taken; only the converted device id and the room
     * string are forwarded.
     */
    @Override
    public void removeDeviceFromRoom(TXIoTEngineDef.TXIoTDeviceId deviceId, String roomId, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeRemoveDeviceFromRoom(new IoTStructConvertor.DeviceIdJni(deviceId), roomId, new IoTCallbacks.VoidCallback(callback));
    }

    /**
     * pageToken is forwarded unchanged, so paging state stays with the caller; the page adapter
     * delivers a TXIoTPageResult of device infos.
     */
    @Override
    public void getDeviceList(String familyId, String pageToken, TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTPageResult<TXIoTEngineDef.TXIoTDeviceInfo>> callback) {
        nativeGetDeviceList(familyId, pageToken, new IoTCallbacks.DeviceInfoPageCallback(callback));
    }

    /**
     * The usn and converted device id are sent to native code; the resulting token string reaches
     * the caller through StringCallback.
     */
    @Override
    public void createDeviceSharingToken(String usn, TXIoTEngineDef.TXIoTDeviceId deviceId, TXIoTEngineDef.TXIoTCallback<String> callback) {
        nativeCreateDeviceSharingToken(usn, new IoTStructConvertor.DeviceIdJni(deviceId), new IoTCallbacks.StringCallback(callback));
    }

    /**
     * The token string is forwarded unchanged with the converted device id; the outcome is success
     * or failure only.
     */
    @Override
    public void bindDeviceSharedWithMe(TXIoTEngineDef.TXIoTDeviceId deviceId, String token, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeBindDeviceSharedWithMe(new IoTStructConvertor.DeviceIdJni(deviceId), token, new IoTCallbacks.VoidCallback(callback));
    }

    /**
     * Only the device id is sent; no user or family argument is needed for this call.
     */
    @Override
    public void unbindDeviceSharedWithMe(TXIoTEngineDef.TXIoTDeviceId deviceId, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeUnbindDeviceSharedWithMe(new IoTStructConvertor.DeviceIdJni(deviceId), new IoTCallbacks.VoidCallback(callback));
    }

    /**
     * The list adapter turns the native result into a List of TXIoTUserInfo for the caller.
     */
    @Override
    public void getDeviceSharedUsers(TXIoTEngineDef.TXIoTDeviceId deviceId, TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTUserInfo>> callback) {
        nativeGetDeviceSharedUsers(new IoTStructConvertor.DeviceIdJni(deviceId), new IoTCallbacks.UserInfoListCallback(callback));
    }

    /**
     * The usn selects which shared user to remove from the given device; the outcome is success or
     * failure only.
     */
    @Override
    public void removeDeviceSharedUser(TXIoTEngineDef.TXIoTDeviceId deviceId, String usn, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeRemoveDeviceSharedUser(new IoTStructConvertor.DeviceIdJni(deviceId), usn, new IoTCallbacks.VoidCallback(callback));
    }

    /**
     * Unlike getDeviceList, no family id is sent, only the page token; results use the same
     * device-info page adapter.
     */
    @Override
    public void getDeviceListSharedWithMe(String pageToken, TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTPageResult<TXIoTEngineDef.TXIoTDeviceInfo>> callback) {
        nativeGetDeviceListSharedWithMe(pageToken, new IoTCallbacks.DeviceInfoPageCallback(callback));
    }

    /**
     * The command string is passed through without inspection, and the result comes back as a
     * String through StringCallback.
     */
    @Override
    public void sendCommand(TXIoTEngineDef.TXIoTDeviceId deviceId, String command, TXIoTEngineDef.TXIoTCallback<String> callback) {
        nativeSendCommand(new IoTStructConvertor.DeviceIdJni(deviceId), command, new IoTCallbacks.StringCallback(callback));
    }

    /**
     * Properties arrive as one String, with no parsing done here.
     */
    @Override
    public void getProperties(TXIoTEngineDef.TXIoTDeviceId deviceId, TXIoTEngineDef.TXIoTCallback<String> callback) {
        nativeGetProperties(new IoTStructConvertor.DeviceIdJni(deviceId), new IoTCallbacks.StringCallback(callback));
    }

    /**
     * The public name parameter becomes the native aliasName argument unchanged.
     */
    @Override
    public void modifyAliasName(TXIoTEngineDef.TXIoTDeviceId deviceId, String name, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeModifyAliasName(new IoTStructConvertor.DeviceIdJni(deviceId), name, new IoTCallbacks.VoidCallback(callback));
    }

    /**
     * The plan is converted into a TimerPlanJni, while the name, enable flag and payload are sent
     * as given; the created timer comes back as a TXIoTTimerInfo.
     */
    public void createTimer(TXIoTEngineDef.TXIoTDeviceId deviceId, String timerName, boolean enable,
                            TXIoTTimerPlan plan, String payload, TXIoTEngineDef.TXIoTCallback<TXIoTTimerInfo> callback) {
        nativeCreateTimer(new IoTStructConvertor.DeviceIdJni(deviceId), timerName, enable,
                new IoTStructConvertor.TimerPlanJni(plan), payload, new IoTCallbacks.TimerInfoCallback(callback));
    }

    /**
     * The whole TXIoTTimerInfo is converted and sent, so every field the caller leaves in it goes
     * to native code, not only changed ones.
     */
    public void updateTimer(TXIoTEngineDef.TXIoTDeviceId deviceId, TXIoTTimerInfo timer, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeUpdateTimer(new IoTStructConvertor.DeviceIdJni(deviceId), new IoTStructConvertor.TimerInfoJni(timer), new IoTCallbacks.VoidCallback(callback));
    }

    /**
     * Only the timer id string identifies the timer within the converted device.
     */
    public void deleteTimer(TXIoTEngineDef.TXIoTDeviceId deviceId, String timerId, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeDeleteTimer(new IoTStructConvertor.DeviceIdJni(deviceId), timerId, new IoTCallbacks.VoidCallback(callback));
    }

    /**
     * Sends just the timer id and the flag, rather than a full TimerInfoJni as updateTimer does.
     */
    public void enableTimer(TXIoTEngineDef.TXIoTDeviceId deviceId, String timerId, boolean enable, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeEnableTimer(new IoTStructConvertor.DeviceIdJni(deviceId), timerId, enable, new IoTCallbacks.VoidCallback(callback));
    }

    /**
     * Paged like getDeviceList, but the cursor argument is named pageInfo here and results use the
     * timer-info page adapter.
     */
    public void getTimerList(TXIoTEngineDef.TXIoTDeviceId deviceId, String pageInfo, TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTPageResult<TXIoTTimerInfo>> callback) {
        nativeGetTimerList(new IoTStructConvertor.DeviceIdJni(deviceId), pageInfo, new IoTCallbacks.TimerInfoPageCallback(callback));
    }

    /**
     * These native entry points are static and take no handle, so each call carries its whole
     * context in its arguments.
     */
    public static native void nativeBindDevice(String qrContent, String familyId, IoTCallbacks.DeviceInfoCallback callback);

    public static native void nativeUnbindDevice(String familyId, IoTStructConvertor.DeviceIdJni deviceId, IoTCallbacks.VoidCallback callback);

    public static native void nativeAddDeviceToRoom(IoTStructConvertor.DeviceIdJni deviceId, String roomId, String familyId, IoTCallbacks.VoidCallback callback);

    public static native void nativeRemoveDeviceFromRoom(IoTStructConvertor.DeviceIdJni deviceId, String familyId, IoTCallbacks.VoidCallback callback);

    public static native void nativeGetDeviceList(String familyId, String pageToken, IoTCallbacks.DeviceInfoPageCallback callback);

    public static native void nativeCreateDeviceSharingToken(String usn, IoTStructConvertor.DeviceIdJni deviceId, IoTCallbacks.StringCallback callback);

    public static native void nativeBindDeviceSharedWithMe(IoTStructConvertor.DeviceIdJni deviceId, String token, IoTCallbacks.VoidCallback callback);

    public static native void nativeUnbindDeviceSharedWithMe(IoTStructConvertor.DeviceIdJni deviceId, IoTCallbacks.VoidCallback callback);

    public static native void nativeGetDeviceSharedUsers(IoTStructConvertor.DeviceIdJni deviceId, IoTCallbacks.UserInfoListCallback callback);

    public static native void nativeRemoveDeviceSharedUser(IoTStructConvertor.DeviceIdJni deviceId, String usn, IoTCallbacks.VoidCallback callback);

    public static native void nativeGetDeviceListSharedWithMe(String pageToken, IoTCallbacks.DeviceInfoPageCallback callback);

    public static native void nativeSendCommand(IoTStructConvertor.DeviceIdJni deviceId, String command, IoTCallbacks.StringCallback callback);

    public static native void nativeGetProperties(IoTStructConvertor.DeviceIdJni deviceId, IoTCallbacks.StringCallback callback);

    public static native void nativeModifyAliasName(IoTStructConvertor.DeviceIdJni deviceId, String aliasName, IoTCallbacks.VoidCallback callback);

    public static native void nativeCreateTimer(IoTStructConvertor.DeviceIdJni deviceId, String timerName, boolean enable,
                                                IoTStructConvertor.TimerPlanJni plan, String payload, IoTCallbacks.TimerInfoCallback callback);

    public static native void nativeUpdateTimer(IoTStructConvertor.DeviceIdJni deviceId, IoTStructConvertor.TimerInfoJni timer, IoTCallbacks.VoidCallback callback);

    public static native void nativeDeleteTimer(IoTStructConvertor.DeviceIdJni deviceId, String timerId, IoTCallbacks.VoidCallback callback);

    public static native void nativeEnableTimer(IoTStructConvertor.DeviceIdJni deviceId, String timerId, boolean enable, IoTCallbacks.VoidCallback callback);

    public static native void nativeGetTimerList(IoTStructConvertor.DeviceIdJni deviceId, String pageInfo, IoTCallbacks.TimerInfoPageCallback callback);
}
