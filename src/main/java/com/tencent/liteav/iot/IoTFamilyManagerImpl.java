/*
 * Exposes family, room and membership management by forwarding each call straight to a static
 * native method. Every public method wraps the caller's typed callback in the IoTCallbacks adapter
 * that matches its result type: family info, room info, a list of these or of users, a string, or
 * nothing. It then hands the adapter to native code with the arguments unchanged, except that
 * updateFamilyInfo first copies its TXIoTFamilyInfo into a FamilyInfoJni. The class keeps no
 * fields, so instances share no state and the calls need no set order. All methods return void, so
 * any result reaches the caller only through the callback.
 */
package com.tencent.liteav.iot;

import com.tencent.liteav.base.annotations.JNINamespace;

import java.util.List;

@JNINamespace("liteav::iot")
public class IoTFamilyManagerImpl implements TXIoTFamilyManager {
    @Override
    public void createFamily(String name, TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTFamilyInfo> callback) {
        // The adapter is chosen by result type: FamilyInfoCallback carries back a single
        // TXIoTFamilyInfo, whereas getFamilyList below needs FamilyInfoListCallback for a list of
        // them.
        nativeCreateFamily(name, new IoTCallbacks.FamilyInfoCallback(callback));
    }

    @Override
    public void deleteFamily(String familyId, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeDeleteFamily(familyId, new IoTCallbacks.VoidCallback(callback));
    }

    @Override
    public void getFamilyList(TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTFamilyInfo>> callback) {
        nativeGetFamilyList(new IoTCallbacks.FamilyInfoListCallback(callback));
    }

    @Override
    public void updateFamilyInfo(TXIoTEngineDef.TXIoTFamilyInfo info, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        // Native code is handed the FamilyInfoJni copy made here, not the public TXIoTFamilyInfo
        // object itself.
        nativeUpdateFamilyInfo(new IoTStructConvertor.FamilyInfoJni(info), new IoTCallbacks.VoidCallback(callback));
    }

    @Override
    public void createRoom(String familyId, String name,
            TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTRoomInfo> callback) {
        nativeCreateRoom(familyId, name, new IoTCallbacks.RoomInfoCallback(callback));
    }

    @Override
    public void deleteRoom(String familyId, String roomId, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeDeleteRoom(familyId, roomId, new IoTCallbacks.VoidCallback(callback));
    }

    @Override
    public void setRoomName(String familyId, String roomId, String newRoomName,
            TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeSetRoomName(familyId, roomId, newRoomName, new IoTCallbacks.VoidCallback(callback));
    }

    @Override
    public void getRoomList(String familyId,
            TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTRoomInfo>> callback) {
        nativeGetRoomList(familyId, new IoTCallbacks.RoomInfoListCallback(callback));
    }

    @Override
    public void createFamilyInviteToken(String familyId, TXIoTEngineDef.TXIoTCallback<String> callback) {
        // This is the only method with a String result, so it is the only one that wraps its
        // callback in StringCallback.
        nativeCreateFamilyInviteToken(familyId, new IoTCallbacks.StringCallback(callback));
    }

    @Override
    public void joinFamilyAsMember(String familyInviteToken, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeJoinFamilyAsMember(familyInviteToken, new IoTCallbacks.VoidCallback(callback));
    }

    @Override
    public void removeMemberFromFamily(String familyId, String userId, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        // The Java-side userId is passed on as the native memberId parameter; only the parameter
        // name differs.
        nativeRemoveMemberFromFamily(familyId, userId, new IoTCallbacks.VoidCallback(callback));
    }

    @Override
    public void getMemberList(String familyId,
            TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTUserInfo>> callback) {
        nativeGetMemberList(familyId, new IoTCallbacks.UserInfoListCallback(callback));
    }

    /**
     * The native entry points are static and take no handle, so no native object is tied to an
     * IoTFamilyManagerImpl instance and every instance reaches the same functions.
     */
    native public static void nativeCreateFamily(String name, IoTCallbacks.FamilyInfoCallback callback);

    native public static void nativeDeleteFamily(String familyId, IoTCallbacks.VoidCallback callback);

    native public static void nativeGetFamilyList(IoTCallbacks.FamilyInfoListCallback callback);

    native public static void nativeUpdateFamilyInfo(
            IoTStructConvertor.FamilyInfoJni info, IoTCallbacks.VoidCallback callback);

    native public static void nativeCreateRoom(
            String familyId, String name, IoTCallbacks.RoomInfoCallback callback);

    native public static void nativeDeleteRoom(
            String familyId, String roomId, IoTCallbacks.VoidCallback callback);

    native public static void nativeSetRoomName(
            String familyId, String roomId, String newRoomName, IoTCallbacks.VoidCallback callback);

    native public static void nativeGetRoomList(String familyId, IoTCallbacks.RoomInfoListCallback callback);

    native public static void nativeCreateFamilyInviteToken(String familyId, IoTCallbacks.StringCallback callback);

    native public static void nativeJoinFamilyAsMember(
            String familyInviteToken, IoTCallbacks.VoidCallback callback);

    native public static void nativeRemoveMemberFromFamily(
            String familyId, String memberId, IoTCallbacks.VoidCallback callback);

    native public static void nativeGetMemberList(String familyId, IoTCallbacks.UserInfoListCallback callback);
}
