/*
 * Collects the types shared across the SDK: the generic TXIoTCallback through which the device,
 * family and cloud storage calls report a result or an error, the TXIoTErrorCode values those
 * reports carry, and data classes for families, rooms, users, devices and paged results. The data
 * classes have only public fields and no constructors or checks, so any field a producer does not
 * set keeps its Java default: null, 0 or false.
 */
package com.tencent.liteav.iot;

import java.util.List;

public interface TXIoTEngineDef {
  /**
   * T is the success type; for TXIoTCallback<Void>, onSuccess can only ever receive null, because
   * Void has no instances.
   */
  interface TXIoTCallback<T> {
    void onError(TXIoTErrorCode errCode, String errMsg);

    void onSuccess(T result);
  }

  /**
   * The trailing numbers match each constant's ordinal(), e.g. ERR_DEVICE_OFFLINE.ordinal() is 16;
   * adding a constant anywhere but at the end shifts the ordinals of the constants after it.
   * ERR_SUCCESS lets listener methods that take an errorCode, such as onLocalRecordBegin, report
   * success through the same parameter.
   */
  enum TXIoTErrorCode {
    //通用错误
    ERR_SUCCESS,                          //0 成功
    ERR_FAILED,                           //1 失败
    ERR_INVALID_PARAMETER,                //2 无效参数错误
    ERR_INVALID_ACCESS_TOKEN,             //3 无效的访问令牌
    ERR_RATE_LIMITED,                     //4 访问过快
    ERR_UNAUTHORIZED_OPERATION,           //5 没有访问该 API 的权限
    ERR_DEVICE_BOUND,                     //6 设备已经被绑定到家庭
    ERR_BIND_TOKEN_NOT_EXIST,             //7 BindToken 不存在
    ERR_BIND_TOKEN_IS_EXPIRED,            //8 BindToken 过期，请重新创建
    ERR_BIND_TOKEN_NO_PAIR_WITH_DEVICE,   //9 设备 Bind Token 不能与其他用户交叉使用
    ERR_INVALID_MESSAGE_ID,               //10 消息编号无效

    //家庭设备错误
    ERR_FAMILY_DEVICE_LIMIT_EXCEEDED,     //11 超过家庭设备绑定上限
    ERR_CAN_NOT_BIND_SAME_FAMILY,         //12 已加入家庭无法绑定相同家庭
    ERR_FAMILY_NOT_EXIST,                 //13 家庭不存在
    ERR_PRODUCT_NOT_EXIST,                //14 产品不存在
    ERR_DEVICE_NOT_EXIST,                 //15 设备不存在
    ERR_DEVICE_OFFLINE,                   //16 设备离线

    //视频组件错误
    ERR_CAMERA_START_FAIL,                //17 打开摄像头失败，可能是没有摄像头访问权限
    ERR_CAMERA_NOT_AUTHORIZED,            //18 摄像头访问权限授权失败
    ERR_CAMERA_OCCUPY,                    //19 摄像头正在被占用
    ERR_MIC_START_FAIL,                   //20 打开麦克风失败，可能是没有麦克风访问权限
    ERR_MIC_NOT_AUTHORIZED,               //21 麦克风访问权限授权失败
    ERR_MIC_OCCUPY,                       //22 麦克风正在被占用
    ERR_SPEAKER_START_FAIL,               //23 扬声器启动失败
    ERR_RECORD_DURATION_TOO_SHORT,        //24 录音时间过短
    ERR_FILE_PATH_UNWRITABLE,             //25 文件存储路径不可写或者不合法
    ERR_FILE_PATH_ALREADY_EXIST,          //26 文件存储路径已经存在

    ERR_DEVICE_SWITCH_TO_VOIP,            // 27 通话中的用户与设备切换到 VoIP 通话
  }

  enum TXIoTFamilyRole {
    /** 未知角色 */
    UNKNOWN,
    /** 普通成员角色 */
    MEMBER,
    /** 管理员角色 */
    ADMIN,
  }

  /**
   * createTime and updateTime are in milliseconds, and role is the current user's role in this
   * family.
   */
  class TXIoTFamilyInfo {
    /** 家庭id */
    public String          familyId;

    /** 家庭名称 */
    public String          name;

    /** 用户角色 */
    public TXIoTFamilyRole role;

    /** 创建时间戳，单位：毫秒 */
    public long            createTime;

    /** 最近一次更新时间戳，单位：毫秒 */
    public long            updateTime;
  }

  class TXIoTRoomInfo {
    /** 家庭id */
    public String          familyId;
    /** 房间id */
    public String          roomId;
    /** 房间名称 */
    public String          name;

    /** 房间中的设备总数 */
    public int             deviceCount;

    /** 创建时间戳，单位：毫秒 */
    public long            createTime;

    /** 最近一次更新时间戳，单位：毫秒 */
    public long            updateTime;
  }

  /**
   * Returned by getLoginUserInfo, getMemberList and getDeviceSharedUsers, so not every field
   * applies in each case: role concerns family membership, and deviceBindTime concerns device
   * binding.
   */
  class TXIoTUserInfo {
    /** 用户id */
    public String   userId;

    /** 用户昵称 */
    public String   nickName;

    /** 用户头像 Url */
    public String   avatarUrl;

    /** 家庭角色 */
    public TXIoTFamilyRole role;

    /** 设备绑定时间戳，单位：毫秒 */
    public long deviceBindTime;
  }

  class TXIoTDeviceStatus {
    /** 设备是否在线 */
    public boolean isOnline;

    /** 设备上线时间戳，单位：毫秒 */
    public long bringOnlineTime;

    /** 设备累计在线时长，单位：毫秒 */
    public long onlineDuration;
  }

  /**
   * Identifies a device by productId and deviceName together. The class has no equals or hashCode,
   * so two instances holding the same strings are different keys in a HashMap and do not match in
   * List.contains.
   */
  class TXIoTDeviceId {
    /** 设备唯一标识 */
    public String deviceName;

    /** 产品唯一标识 */
    public String productId;
  }

  /**
   * deviceId and status are nested references that stay null unless filled in, so check them
   * before reading their fields.
   */
  class TXIoTDeviceInfo {
    /** 家庭id */
    public String           familyId;

    /** 房间id */
    public String           roomId;

    /** 设备id */
    public TXIoTDeviceId deviceId;

    /** 设备别名 */
    public String           aliasName;

    /** 设备图标 Url */
    public String           iconUrl;

    /** 设备状态 */
    public TXIoTDeviceStatus status;

    /** 创建时间戳，单位：毫秒 */
    public long             createTime;

    /** 最近一次更新时间戳，单位：毫秒 */
    public long             updateTime;
  }

  /**
   * One page of a list result: dataList holds this page's items, and nextPageToken is the
   * continuation marker, of the kind getDeviceList accepts as pageToken.
   */
  class TXIoTPageResult<T> {
    public String nextPageToken;
    public List<T> dataList;
  }
}
