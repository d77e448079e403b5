/*
 * Declares the family and room operations for the logged-in user: listing, creating, updating and
 * deleting families, managing rooms inside a family, and managing members. Each method returns
 * void and reports through a TXIoTCallback, with Void for calls that only succeed or fail.
 * Membership follows a token flow: createFamilyInviteToken produces a string token for a familyId,
 * and joinFamilyAsMember takes only that token. Existing rooms are always addressed by familyId
 * plus roomId, ids that come from createRoom or getRoomList.
 */
package com.tencent.liteav.iot;

import java.util.List;

/**
 * Every call except getFamilyList, createFamily and joinFamilyAsMember takes a family id, either
 * directly or inside the TXIoTFamilyInfo given to updateFamilyInfo; removeMemberFromFamily takes a
 * user id of the kind getMemberList returns in TXIoTUserInfo.userId.
 */
public interface TXIoTFamilyManager {

    /**
     * @brief   **获取家庭列表**
     * @note    本接口用于获取用户的家庭列表
     *
     * @param callback
     */
    void getFamilyList(TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTFamilyInfo>> callback);

    /**
     * @brief   **创建家庭**
     * @note    本接口用来创建家庭
     *
     * @param familyName
     * @param callback  返回的家庭信息
     */
    void createFamily(String familyName, TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTFamilyInfo> callback);

    /**
     * @brief   **删除家庭**
     * @note    本接口是用来根据家庭id删除对应的家庭
     *
     * @param familyId 家庭id
     * @param callback
     */
    void deleteFamily(String familyId, TXIoTEngineDef.TXIoTCallback<Void> callback);

    /**
     * @brief **更改家庭信息**
     *
     * @param familyInfo 家庭信息
     * @param callback
     */
    void updateFamilyInfo(TXIoTEngineDef.TXIoTFamilyInfo familyInfo, TXIoTEngineDef.TXIoTCallback<Void> callback);

    /**
     * @brief   **获取房间列表**
     * @note    本接口用于获取指定家庭的房间列表
     *
     * @param familyId 家庭id
     * @param callback 返回房间信息
     */
    void getRoomList(String familyId, TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTRoomInfo>> callback);

    /**
     * @brief   **创建房间**
     * @note    本接口用于创建房间
     *
     * @param familyId 家庭id
     * @param roomName 房间名称
     * @param callback 返回房间信息
     */
    void createRoom(String familyId, String roomName, TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTRoomInfo> callback);

    /**
     * @brief   **设置房间名称**
     * @note    本接口用于设置房间名称
     * @param familyId 家庭id
     * @param roomId 房间id
     * @param roomName 房间名称
     * @param callback
     */
    void setRoomName(String familyId, String roomId, String roomName, TXIoTEngineDef.TXIoTCallback<Void> callback);

    /**
     * @brief   **删除房间**
     * @note    本接口用于删除房间
     *
     * @param familyId 家庭id
     * @param roomId 房间id
     * @param callback
     */
    void deleteRoom(String familyId, String roomId, TXIoTEngineDef.TXIoTCallback<Void> callback);

    /**
     * @brief **成员从指定家庭中删除**
     * @note    本接口用来删除指定家庭中的对应的家庭成员
     *
     * @param familyId 家庭id
     * @param memberUid 用户id
     * @param callback
     */
    void removeMemberFromFamily(String familyId, String memberUid, TXIoTEngineDef.TXIoTCallback<Void> callback);

    /**
     * @brief       **成员以成员角色加入家庭**
     * @note        本接口用于成员以成员角色加入家庭
     *
     * @param inviteToken 邀请令牌
     * @param callback
     */
    void joinFamilyAsMember(String inviteToken, TXIoTEngineDef.TXIoTCallback<Void> callback);

    /**
     * @brief   **创建邀请令牌**
     * @note    本接口用于创建邀请令牌
     *
     * @param familyId 家庭id
     * @param callback
     */
    void createFamilyInviteToken(String familyId, TXIoTEngineDef.TXIoTCallback<String> callback);


    /**
     * @brief **查看家庭成员**
     * @note    本接口用于查看指定家庭中的家庭成员
     *
     * @param familyId 家庭id
     * @param callback 返回家庭成员信息
     */
    void getMemberList(String familyId, TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTUserInfo>> callback);


}
