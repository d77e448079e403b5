/*
 * Declares the device operations for the logged-in user: reading properties, sending commands,
 * listing bound devices page by page, binding and unbinding, sharing devices with other users,
 * renaming, and placing devices in rooms. Every method returns void and delivers its outcome
 * through a TXIoTCallback whose type parameter fixes the result shape, with Void for calls that
 * only succeed or fail. Devices are addressed by TXIoTDeviceId, the pair of productId and
 * deviceName, and family-scoped calls also take a familyId. List results come as TXIoTPageResult,
 * which carries a nextPageToken alongside its dataList, and getDeviceList accepts a pageToken. The
 * timer classes are plain data holders.
 */
package com.tencent.liteav.iot;

import java.util.List;

/**
 * Obtained from TXIoTEngine.getDeviceManager; none of its calls return data directly, so any
 * follow-up work belongs inside the callback.
 */
public interface TXIoTDeviceManager {

  /**
   * Schedule of a timer: the time of day comes from triggerHour and triggerMinute, and repeatDays
   * holds one flag per day slot.
   */
  class TXIoTTimerPlan {
    /**
     * Plain int with no range check here, so values outside 0 to 23 are not rejected by this
     * class.
     */
    public int              triggerHour;
    public int              triggerMinute;
    /**
     * Final, so the reference always points to the same seven-element array created with the
     * object; callers can only change entries in place, and every entry starts as false.
     */
    public final boolean[]  repeatDays = new boolean[7];
  }

  /**
   * Data holder for one timer; timerPlan is a reference that stays null until assigned, unlike
   * repeatDays inside the plan, which is allocated up front.
   */
  class TXIoTTimerInfo {
    public String                 timerId;
    public String                 timerName;
    /**
     * Identifies the device in the same productId and deviceName form that the manager methods
     * take.
     */
    public TXIoTEngineDef.TXIoTDeviceId deviceId;
    public TXIoTTimerPlan         timerPlan;
    /**
     * isEnabled and isRepeated both default to false until set.
     */
    public boolean                isEnabled;
    public boolean                isRepeated;
    public long                   createTime;
    public long                   updateTime;
    /**
     * Free-form string payload; this class does not define its format.
     */
    public String                 data;
  }

    /**
     * @brief 获取设备属性
     *
     * @param deviceId 用于设备的唯一标识
     * @param callback
     */
    void getProperties(TXIoTEngineDef.TXIoTDeviceId deviceId, TXIoTEngineDef.TXIoTCallback<String> callback);



  /**
   * @brief   **发送控制消息（透传消息）**
   * @note    为了方便快捷实现设备控制功能，腾讯 IoTExplorer IoT Video SDK 提供发送物模型控制命令接口
   *
   * @param deviceId 要发送控制命令的设备id，由 productId 和 deviceName两部分组成
   * @param message 数据内容
   */
  void sendCommand(TXIoTEngineDef.TXIoTDeviceId deviceId, String message, TXIoTEngineDef.TXIoTCallback<String> callback);

  /**
   * @brief   **获取绑定设备信息带分页**
   * @note    本接口用于获取设备列表带分页
   * @param familyId 家庭id
   * @param pageToken 翻页标记
   * @param callback
   */
  void getDeviceList(String familyId, String pageToken, TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTPageResult<TXIoTEngineDef.TXIoTDeviceInfo>> callback);

  /**
   * @brief   **设备绑定**
   * @note    本接口用于设备绑定
   * @param familyId 家庭id
   * @param bindToken 绑定token
   * @param callback
   */
  void bindDevice(String familyId, String bindToken , TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTDeviceInfo> callback);


  /**
   * @brief   **设备解绑**
   * @note    本接口用于设备解绑
   * @param familyId 家庭id
   * @param deviceId 设备id
   * @param callback
   */
  void unbindDevice(String familyId, TXIoTEngineDef.TXIoTDeviceId deviceId, TXIoTEngineDef.TXIoTCallback<Void> callback);

  /**
   * @brief   **获取被分享设备列表**
   * @note    本接口用于获取被分享设备列表
   * @param familyId 家庭id
   * @param callback
   */
  void getDeviceListSharedWithMe(String familyId, TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTPageResult<TXIoTEngineDef.TXIoTDeviceInfo>> callback);



  /**
   * @brief   **绑定被分享的设备**
   * @note    本接口用于绑定被分享的设备
   * @param deviceId  设备id
   * @param bindToken  token
   * @param callback
   */
  void bindDeviceSharedWithMe(TXIoTEngineDef.TXIoTDeviceId deviceId, String bindToken, TXIoTEngineDef.TXIoTCallback<Void> callback);

  /**
   * @brief   **解绑分享的设备**
   * @note    本接口用于解绑分享的设备
   * @param deviceId  设备id
   * @param callback
   */
  void unbindDeviceSharedWithMe(TXIoTEngineDef.TXIoTDeviceId deviceId, TXIoTEngineDef.TXIoTCallback<Void> callback);

  /**
   * @brief   **创建设备共享令牌**
   * @note    本接口用于创建设备共享令牌
   * @param familyId  家庭id
   * @param deviceId 设备id
   * @param callback
   */
  void createDeviceSharingToken(String familyId, TXIoTEngineDef.TXIoTDeviceId deviceId, TXIoTEngineDef.TXIoTCallback<String> callback);

  /**
   * @brief   **获取设备共享用户列表**
   * @note    本接口用于获取已共享设备的用户列表
   * @param deviceId 设备id
   * @param callback
   */
  void getDeviceSharedUsers(TXIoTEngineDef.TXIoTDeviceId deviceId, TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTUserInfo>> callback);

  /**
   * @brief   **移除共享用户**
   * @note    本接口用于为已共享设备用户移除
   * @param deviceId 设备id
   * @param userId 用户id
   * @param callback
   */
  void removeDeviceSharedUser(TXIoTEngineDef.TXIoTDeviceId deviceId, String userId, TXIoTEngineDef.TXIoTCallback<Void> callback);


  /**
   * @brief   **给绑定的设备设置别名**
   * @note    本接口用于为已绑定的设备设置别名
   * @param deviceId 设备id
   * @param aliasName 别名
   * @param callback
   **/
  void modifyAliasName(TXIoTEngineDef.TXIoTDeviceId deviceId, String aliasName, TXIoTEngineDef.TXIoTCallback<Void> callback);



  /**
   * @brief **添加绑定设备到分组中**
   * @param deviceId 设备id
   * @param familyId 家庭id
   * @param roomId 房间id
   * @param callback
   */
  void addDeviceToRoom(TXIoTEngineDef.TXIoTDeviceId deviceId, String familyId, String roomId, TXIoTEngineDef.TXIoTCallback<Void> callback);



  /**
   * @brief **从分组中删除指定设备**
   *
   * @param deviceId 设备id
   * @param familyId 家庭id
   * @param callback
   */
  void removeDeviceFromRoom(TXIoTEngineDef.TXIoTDeviceId deviceId, String familyId, TXIoTEngineDef.TXIoTCallback<Void> callback);


}
