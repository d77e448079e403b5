/*
 * Stand-in for the IoT cloud behind the family manager (Robolectric shadow of
 * com.tencent.liteav.iot.IoTFamilyManagerImpl, named in src/test/resources/robolectric.properties).
 * The cloud is a server that commands devices, so it is not rebuilt: families, rooms, members and
 * invite tokens are kept in memory for this run. Each native call prints as `[iot] ...` and is
 * answered through the callback adapter the project's own Impl passes, with the JNI holders of
 * IoTStructConvertor, so the project's converters build what the caller receives. An unknown id
 * gets the adapter's onError.
 */
package iotengine;

import static iotengine.ShadowIoTMonitorSessionImpl.log;

import com.tencent.liteav.iot.IoTCallbacks;
import com.tencent.liteav.iot.IoTEnumConvertor;
import com.tencent.liteav.iot.IoTFamilyManagerImpl;
import com.tencent.liteav.iot.IoTStructConvertor;
import com.tencent.liteav.iot.TXIoTEngineDef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps an in-memory family model in static maps shared for the whole JVM run: FAMILIES and ROOMS
 * keyed by generated id, MEMBERS by family id, and INVITES from token to family id, with every id
 * drawn from one counter as kind-N. Each native method checks its ids through the family and room
 * helpers, which answer onError themselves and return null so the caller just returns. Otherwise
 * the method reports onSuccess by reflection through ShadowIoTMonitorSessionImpl.callBack,
 * synchronously on the calling thread. Members are copies of ShadowIoTEngineImpl.loginUser, so a
 * user must be logged in before creating or joining a family. Deleting a family or room also edits
 * ShadowIoTDeviceManagerImpl.DEVICES.
 */
@Implements(IoTFamilyManagerImpl.class)
public class ShadowIoTFamilyManagerImpl {

    static final Map<String, IoTStructConvertor.FamilyInfoJni> FAMILIES = new LinkedHashMap<>();
    static final Map<String, IoTStructConvertor.RoomInfoJni> ROOMS = new LinkedHashMap<>();
    static final Map<String, List<IoTStructConvertor.UserInfoJni>> MEMBERS = new HashMap<>();
    static final Map<String, String> INVITES = new HashMap<>();
    static final AtomicInteger NEXT_ID = new AtomicInteger();

    static String newId(String kind) {
        return kind + "-" + NEXT_ID.incrementAndGet();
    }

    static void ok(Object callback, Object... result) {
        ShadowIoTMonitorSessionImpl.callBack(callback, "onSuccess", result);
    }

    static void fail(Object callback, TXIoTEngineDef.TXIoTErrorCode code, String message) {
        System.out.println("[iot] -> " + code + " " + message);
        ShadowIoTMonitorSessionImpl.callBack(callback, "onError", IoTEnumConvertor.errorCodeToInt(code), message);
    }

    /** The family, or null after answering the callback's onError. */
    static IoTStructConvertor.FamilyInfoJni family(String familyId, Object callback) {
        IoTStructConvertor.FamilyInfoJni family = FAMILIES.get(familyId);
        if (family == null) {
            fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_FAMILY_NOT_EXIST, "family " + familyId + " does not exist");
        }
        return family;
    }

    /** The room of that family, or null after answering the callback's onError. */
    static IoTStructConvertor.RoomInfoJni room(String familyId, String roomId, Object callback) {
        IoTStructConvertor.RoomInfoJni room = ROOMS.get(roomId);
        if (room == null || !room.getFamilyId().equals(familyId)) {
            fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_INVALID_PARAMETER, "room " + roomId + " is not in family " + familyId);
            return null;
        }
        return room;
    }

    static IoTStructConvertor.UserInfoJni loginUser(TXIoTEngineDef.TXIoTFamilyRole role) {
        IoTStructConvertor.UserInfoJni login = ShadowIoTEngineImpl.loginUser;
        IoTStructConvertor.UserInfoJni user = new IoTStructConvertor.UserInfoJni();
        user.setUserId(login.getUserId());
        user.setNickName(login.getNickName());
        user.setAvatarUrl(login.getAvatarUrl());
        user.setRole(IoTEnumConvertor.familyRoleToInt(role));
        user.setDeviceBindTime(System.currentTimeMillis());
        return user;
    }

    @Implementation
    protected static void nativeCreateFamily(String name, IoTCallbacks.FamilyInfoCallback callback) {
        log("createFamily name=" + name);
        IoTStructConvertor.FamilyInfoJni family = new IoTStructConvertor.FamilyInfoJni();
        family.setFamilyId(newId("family"));
        family.setName(name);
        family.setRole(IoTEnumConvertor.familyRoleToInt(TXIoTEngineDef.TXIoTFamilyRole.ADMIN));
        family.setCreateTime(System.currentTimeMillis());
        family.setUpdateTime(family.getCreateTime());
        FAMILIES.put(family.getFamilyId(), family);
        MEMBERS.put(family.getFamilyId(), new ArrayList<>(List.of(loginUser(TXIoTEngineDef.TXIoTFamilyRole.ADMIN))));
        ok(callback, family);
    }

    @Implementation
    protected static void nativeDeleteFamily(String familyId, IoTCallbacks.VoidCallback callback) {
        log("deleteFamily " + familyId);
        if (family(familyId, callback) == null) return;
        FAMILIES.remove(familyId);
        MEMBERS.remove(familyId);
        ROOMS.values().removeIf(room -> room.getFamilyId().equals(familyId));
        ShadowIoTDeviceManagerImpl.DEVICES.values().removeIf(device -> familyId.equals(device.getFamilyId()));
        ok(callback);
    }

    @Implementation
    protected static void nativeGetFamilyList(IoTCallbacks.FamilyInfoListCallback callback) {
        log("getFamilyList");
        ok(callback, (Object) FAMILIES.values().toArray(new IoTStructConvertor.FamilyInfoJni[0]));
    }

    @Implementation
    protected static void nativeUpdateFamilyInfo(IoTStructConvertor.FamilyInfoJni info, IoTCallbacks.VoidCallback callback) {
        log("updateFamilyInfo " + info.getFamilyId() + " name=" + info.getName());
        IoTStructConvertor.FamilyInfoJni family = family(info.getFamilyId(), callback);
        if (family == null) return;
        family.setName(info.getName());
        family.setUpdateTime(System.currentTimeMillis());
        ok(callback);
    }

    @Implementation
    protected static void nativeCreateRoom(String familyId, String name, IoTCallbacks.RoomInfoCallback callback) {
        log("createRoom family=" + familyId + " name=" + name);
        if (family(familyId, callback) == null) return;
        IoTStructConvertor.RoomInfoJni room = new IoTStructConvertor.RoomInfoJni();
        room.setRoomId(newId("room"));
        room.setFamilyId(familyId);
        room.setName(name);
        room.setCreateTime(System.currentTimeMillis());
        room.setUpdateTime(room.getCreateTime());
        ROOMS.put(room.getRoomId(), room);
        ok(callback, room);
    }

    @Implementation
    protected static void nativeDeleteRoom(String familyId, String roomId, IoTCallbacks.VoidCallback callback) {
        log("deleteRoom family=" + familyId + " room=" + roomId);
        if (room(familyId, roomId, callback) == null) return;
        ROOMS.remove(roomId);
        for (IoTStructConvertor.DeviceInfoJni device : ShadowIoTDeviceManagerImpl.DEVICES.values()) {
            if (roomId.equals(device.getRoomId())) device.setRoomId(null);
        }
        ok(callback);
    }

    @Implementation
    protected static void nativeSetRoomName(String familyId, String roomId, String newRoomName, IoTCallbacks.VoidCallback callback) {
        log("setRoomName family=" + familyId + " room=" + roomId + " name=" + newRoomName);
        IoTStructConvertor.RoomInfoJni room = room(familyId, roomId, callback);
        if (room == null) return;
        room.setName(newRoomName);
        room.setUpdateTime(System.currentTimeMillis());
        ok(callback);
    }

    @Implementation
    protected static void nativeGetRoomList(String familyId, IoTCallbacks.RoomInfoListCallback callback) {
        log("getRoomList family=" + familyId);
        if (family(familyId, callback) == null) return;
        List<IoTStructConvertor.RoomInfoJni> rooms = new ArrayList<>();
        for (IoTStructConvertor.RoomInfoJni room : ROOMS.values()) {
            if (!room.getFamilyId().equals(familyId)) continue;
            int count = 0;
            for (IoTStructConvertor.DeviceInfoJni device : ShadowIoTDeviceManagerImpl.DEVICES.values()) {
                if (room.getRoomId().equals(device.getRoomId())) count++;
            }
            room.setDeviceCount(count);
            rooms.add(room);
        }
        ok(callback, (Object) rooms.toArray(new IoTStructConvertor.RoomInfoJni[0]));
    }

    @Implementation
    protected static void nativeCreateFamilyInviteToken(String familyId, IoTCallbacks.StringCallback callback) {
        log("createFamilyInviteToken family=" + familyId);
        if (family(familyId, callback) == null) return;
        String token = newId("invite");
        INVITES.put(token, familyId);
        ok(callback, token);
    }

    @Implementation
    protected static void nativeJoinFamilyAsMember(String familyInviteToken, IoTCallbacks.VoidCallback callback) {
        log("joinFamilyAsMember token=" + familyInviteToken);
        String familyId = INVITES.get(familyInviteToken);
        if (familyId == null || !FAMILIES.containsKey(familyId)) {
            fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_BIND_TOKEN_NOT_EXIST, "invite token " + familyInviteToken + " does not exist");
            return;
        }
        List<IoTStructConvertor.UserInfoJni> members = MEMBERS.get(familyId);
        for (IoTStructConvertor.UserInfoJni member : members) {
            if (member.getUserId().equals(ShadowIoTEngineImpl.loginUser.getUserId())) {
                fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_CAN_NOT_BIND_SAME_FAMILY, "already a member of " + familyId);
                return;
            }
        }
        INVITES.remove(familyInviteToken);
        members.add(loginUser(TXIoTEngineDef.TXIoTFamilyRole.MEMBER));
        ok(callback);
    }

    @Implementation
    protected static void nativeRemoveMemberFromFamily(String familyId, String memberId, IoTCallbacks.VoidCallback callback) {
        log("removeMemberFromFamily family=" + familyId + " member=" + memberId);
        if (family(familyId, callback) == null) return;
        if (!MEMBERS.get(familyId).removeIf(member -> member.getUserId().equals(memberId))) {
            fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_INVALID_PARAMETER, memberId + " is not a member of " + familyId);
            return;
        }
        ok(callback);
    }

    @Implementation
    protected static void nativeGetMemberList(String familyId, IoTCallbacks.UserInfoListCallback callback) {
        log("getMemberList family=" + familyId);
        if (family(familyId, callback) == null) return;
        ok(callback, (Object) MEMBERS.get(familyId).toArray(new IoTStructConvertor.UserInfoJni[0]));
    }
}
