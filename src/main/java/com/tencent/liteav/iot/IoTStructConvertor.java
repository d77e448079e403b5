/*
 * Wraps engine structs in small classes that are read and written one field at a time, through
 * getters and setters that take or return only primitives, Strings, arrays and other wrappers.
 * Each wrapper owns exactly one struct, and that struct is never replaced once the wrapper is
 * built. Enum fields cross as ints through IoTEnumConvertor. A nested struct is returned as a new
 * wrapper around the parent's own object, so writes through that wrapper change the parent. The
 * static array factories return arrays of null slots, which the caller must fill element by
 * element.
 */
package com.tencent.liteav.iot;

import com.tencent.liteav.base.annotations.JNINamespace;

import java.util.ArrayList;
import java.util.List;

/**
 * The interface declares no methods of its own; it only groups the nested classes, which as
 * interface members are implicitly public and static, so each can be created without an outer
 * instance.
 */
@JNINamespace("liteav::iot")
public interface IoTStructConvertor {

    /**
     * Wraps one TXIoTFamilyInfo. The strings and times pass through unchanged; the role is kept as
     * an enum and crosses as an int.
     */
    class FamilyInfoJni {
        /**
         * Every slot of the returned array is null; a negative arraySize makes Java throw
         * NegativeArraySizeException.
         */
        public static FamilyInfoJni[] createFamilyInfoJniArray(int arraySize) {
            return new FamilyInfoJni[arraySize];
        }

        /**
         * Never null, because both constructors assign an object. Since the reference is final,
         * getFamilyInfo always returns the same object that the setters write into.
         */
        private final TXIoTEngineDef.TXIoTFamilyInfo mFamilyInfo;

        public FamilyInfoJni() {
            mFamilyInfo = new TXIoTEngineDef.TXIoTFamilyInfo();
        }

        /**
         * A null argument falls back to a fresh empty struct. Otherwise the caller's object is
         * kept, not copied, so later setters change the caller's struct too.
         */
        public FamilyInfoJni(TXIoTEngineDef.TXIoTFamilyInfo familyInfo) {
            if (familyInfo != null) {
                mFamilyInfo = familyInfo;
            } else {
                mFamilyInfo = new TXIoTEngineDef.TXIoTFamilyInfo();
            }
        }

        /**
         * Returns the live wrapped object, not a snapshot, so reading it after the setters have
         * run gives the filled struct.
         */
        public TXIoTEngineDef.TXIoTFamilyInfo getFamilyInfo() {
            return mFamilyInfo;
        }

        public void setFamilyId(String value) {
            mFamilyInfo.familyId = value;
        }

        public void setName(String value) {
            mFamilyInfo.name = value;
        }

        public void setCreateTime(long value) {
            mFamilyInfo.createTime = value;
        }

        public void setUpdateTime(long value) {
            mFamilyInfo.updateTime = value;
        }

        /**
         * IoTEnumConvertor turns the int into the role enum, and getRole maps it back, so a
         * set-then-get round trip depends on those two conversions agreeing.
         */
        public void setRole(int value) {
            mFamilyInfo.role = IoTEnumConvertor.createFamilyRole(value);
        }

        public String getFamilyId() {
            return mFamilyInfo.familyId;
        }

        public String getName() {
            return mFamilyInfo.name;
        }

        public long getCreateTime() {
            return mFamilyInfo.createTime;
        }

        public long getUpdateTime() {
            return mFamilyInfo.updateTime;
        }

        public int getRole() {
            return IoTEnumConvertor.familyRoleToInt(mFamilyInfo.role);
        }
    }

    /**
     * Wraps one TXIoTRoomInfo. There is only a no-argument constructor, so a wrapper always starts
     * from its own fresh struct, and every field is stored as given.
     */
    class RoomInfoJni {
        public static RoomInfoJni[] createRoomInfoJniArray(int arraySize) {
            return new RoomInfoJni[arraySize];
        }

        private final TXIoTEngineDef.TXIoTRoomInfo mRoomInfo;

        public RoomInfoJni() {
            mRoomInfo = new TXIoTEngineDef.TXIoTRoomInfo();
        }

        public TXIoTEngineDef.TXIoTRoomInfo getRoomInfo() {
            return mRoomInfo;
        }

        public void setRoomId(String value) {
            mRoomInfo.roomId = value;
        }

        public void setName(String value) {
            mRoomInfo.name = value;
        }

        public void setFamilyId(String value) {
            mRoomInfo.familyId = value;
        }

        public void setDeviceCount(int value) {
            mRoomInfo.deviceCount = value;
        }

        public void setCreateTime(long value) {
            mRoomInfo.createTime = value;
        }

        public void setUpdateTime(long value) {
            mRoomInfo.updateTime = value;
        }

        public String getRoomId() {
            return mRoomInfo.roomId;
        }

        public String getName() {
            return mRoomInfo.name;
        }

        public String getFamilyId() {
            return mRoomInfo.familyId;
        }

        public int getDeviceCount() {
            return mRoomInfo.deviceCount;
        }

        public long getCreateTime() {
            return mRoomInfo.createTime;
        }

        public long getUpdateTime() {
            return mRoomInfo.updateTime;
        }
    }

    /**
     * Wraps one TXIoTUserInfo, starting from a fresh struct. The role uses the same int mapping as
     * FamilyInfoJni.
     */
    class UserInfoJni {
        public static UserInfoJni[] createUserInfoJniArray(int arraySize) {
            return new UserInfoJni[arraySize];
        }

        private final TXIoTEngineDef.TXIoTUserInfo mUserInfo;

        public UserInfoJni() {
            mUserInfo = new TXIoTEngineDef.TXIoTUserInfo();
        }

        public TXIoTEngineDef.TXIoTUserInfo getUserInfo() {
            return mUserInfo;
        }

        public void setUserId(String value) {
            mUserInfo.userId = value;
        }

        public void setNickName(String value) {
            mUserInfo.nickName = value;
        }

        public void setAvatarUrl(String value) {
            mUserInfo.avatarUrl = value;
        }

        /**
         * Uses the same family-role conversion as FamilyInfoJni.setRole, so a user's role and a
         * family's role share one int encoding.
         */
        public void setRole(int value) {
            mUserInfo.role = IoTEnumConvertor.createFamilyRole(value);
        }

        public void setDeviceBindTime(long value) {
            mUserInfo.deviceBindTime = value;
        }

        public String getUserId() {
            return mUserInfo.userId;
        }

        public String getNickName() {
            return mUserInfo.nickName;
        }

        public String getAvatarUrl() {
            return mUserInfo.avatarUrl;
        }

        public int getRole() {
            return IoTEnumConvertor.familyRoleToInt(mUserInfo.role);
        }

        public long getDeviceBindTime() {
            return mUserInfo.deviceBindTime;
        }
    }

    /**
     * Wraps one TXIoTDeviceInfo with two nested structs. The constructor creates deviceId up
     * front, while status stays null until setStatus or getStatus supplies one.
     */
    class DeviceInfoJni {
        public static DeviceInfoJni[] createDeviceInfoJniArray(int arraySize) {
            return new DeviceInfoJni[arraySize];
        }

        private final TXIoTEngineDef.TXIoTDeviceInfo mDeviceInfo;

        public DeviceInfoJni() {
            mDeviceInfo = new TXIoTEngineDef.TXIoTDeviceInfo();
            // Creating the id up front means a freshly built device already carries a real id
            // object that getDeviceId can wrap.
            mDeviceInfo.deviceId = new TXIoTEngineDef.TXIoTDeviceId();
        }

        public TXIoTEngineDef.TXIoTDeviceInfo getDeviceInfo() {
            return mDeviceInfo;
        }

        /**
         * A null wrapper installs a fresh empty id rather than null. A non-null wrapper's struct
         * is stored as is, so the wrapper and this device then share one id object.
         */
        public void setDeviceId(DeviceIdJni value) {
            mDeviceInfo.deviceId = value == null ? new TXIoTEngineDef.TXIoTDeviceId() : value.getDeviceId();
        }

        public void setAliasName(String value) {
            mDeviceInfo.aliasName = value;
        }

        public void setFamilyId(String value) {
            mDeviceInfo.familyId = value;
        }

        public void setRoomId(String value) {
            mDeviceInfo.roomId = value;
        }

        public void setIconUrl(String value) {
            mDeviceInfo.iconUrl = value;
        }

        public void setCreateTime(long value) {
            mDeviceInfo.createTime = value;
        }

        public void setUpdateTime(long value) {
            mDeviceInfo.updateTime = value;
        }

        /**
         * Unlike setDeviceId, a null argument stores null here. The next getStatus call then
         * replaces it with an empty status.
         */
        public void setStatus(DeviceStatusJni value) {
            mDeviceInfo.status = value == null ? null : value.getDeviceStatus();
        }

        /**
         * Repairs a null id lazily, then wraps the stored object. Each call returns a new
         * DeviceIdJni over the same struct, so setProductId on the result edits this device's id.
         */
        public DeviceIdJni getDeviceId() {
            if (mDeviceInfo.deviceId == null) {
                mDeviceInfo.deviceId = new TXIoTEngineDef.TXIoTDeviceId();
            }
            return new DeviceIdJni(mDeviceInfo.deviceId);
        }

        public String getAliasName() {
            return mDeviceInfo.aliasName;
        }

        public String getFamilyId() {
            return mDeviceInfo.familyId;
        }

        public String getRoomId() {
            return mDeviceInfo.roomId;
        }

        public String getIconUrl() {
            return mDeviceInfo.iconUrl;
        }

        public long getCreateTime() {
            return mDeviceInfo.createTime;
        }

        public long getUpdateTime() {
            return mDeviceInfo.updateTime;
        }

        /**
         * A read can change state: the first call after status became null creates and stores an
         * empty status, and later calls wrap that same object.
         */
        public DeviceStatusJni getStatus() {
            if (mDeviceInfo.status == null) {
                mDeviceInfo.status = new TXIoTEngineDef.TXIoTDeviceStatus();
            }
            return new DeviceStatusJni(mDeviceInfo.status);
        }
    }

    /**
     * Wraps one TXIoTDeviceStatus. It is used directly and is also returned by
     * DeviceInfoJni.getStatus over a device's own status.
     */
    class DeviceStatusJni {
        public static DeviceStatusJni[] createDeviceStatusJniArray(int arraySize) {
            return new DeviceStatusJni[arraySize];
        }

        private final TXIoTEngineDef.TXIoTDeviceStatus mDeviceStatus;

        public DeviceStatusJni() {
            mDeviceStatus = new TXIoTEngineDef.TXIoTDeviceStatus();
        }

        /**
         * Keeps the given struct rather than copying it, so edits through this wrapper reach the
         * device that owns it. A null argument falls back to a fresh empty status.
         */
        public DeviceStatusJni(TXIoTEngineDef.TXIoTDeviceStatus deviceStatus) {
            if (deviceStatus != null) {
                mDeviceStatus = deviceStatus;
            } else {
                mDeviceStatus = new TXIoTEngineDef.TXIoTDeviceStatus();
            }
        }

        public TXIoTEngineDef.TXIoTDeviceStatus getDeviceStatus() {
            return mDeviceStatus;
        }

        public void setIsOnline(boolean value) {
            mDeviceStatus.isOnline = value;
        }

        public void setOnlineDuration(long value) {
            mDeviceStatus.onlineDuration = value;
        }

        public void setBringOnlineTime(long value) {
            mDeviceStatus.bringOnlineTime = value;
        }

        public boolean getIsOnline() {
            return mDeviceStatus.isOnline;
        }

        public long getOnlineDuration() {
            return mDeviceStatus.onlineDuration;
        }

        public long getBringOnlineTime() {
            return mDeviceStatus.bringOnlineTime;
        }
    }

    /**
     * Wraps one TXIoTTimerInfo with a nested plan and device id. The no-argument constructor
     * builds both nested structs. The wrapping constructor only guards the outer object, so its
     * nested fields may be null until the getters fill them.
     */
    class TimerInfoJni {
        public static TimerInfoJni[] createTimerInfoJniArray(int arraySize) {
            return new TimerInfoJni[arraySize];
        }

        private final TXIoTDeviceManager.TXIoTTimerInfo mTimerInfo;

        public TimerInfoJni() {
            mTimerInfo = new TXIoTDeviceManager.TXIoTTimerInfo();
            mTimerInfo.timerPlan = new TXIoTDeviceManager.TXIoTTimerPlan();
            mTimerInfo.deviceId = new TXIoTEngineDef.TXIoTDeviceId();
        }

        /**
         * The null fallback creates only the outer struct, with no plan or id; getTimerPlan and
         * getDeviceId create those on first read.
         */
        public TimerInfoJni(TXIoTDeviceManager.TXIoTTimerInfo timerInfo) {
            if (timerInfo != null) {
                mTimerInfo = timerInfo;
            } else {
                mTimerInfo = new TXIoTDeviceManager.TXIoTTimerInfo();
            }
        }

        public TXIoTDeviceManager.TXIoTTimerInfo getTimerInfo() {
            return mTimerInfo;
        }

        public void setTimerId(String value) {
            mTimerInfo.timerId = value;
        }

        public void setTimerName(String value) {
            mTimerInfo.timerName = value;
        }

        /**
         * A null plan is replaced by a fresh empty plan, so the field never becomes null through
         * this setter. A given plan is shared with its wrapper, not copied.
         */
        public void setTimerPlan(TimerPlanJni value) {
            mTimerInfo.timerPlan = value == null ? new TXIoTDeviceManager.TXIoTTimerPlan() : value.getTimerPlan();
        }

        /**
         * Same rule as setTimerPlan: null becomes an empty id, and any other id object is stored
         * and shared.
         */
        public void setDeviceId(DeviceIdJni deviceId) {
            mTimerInfo.deviceId = deviceId == null ? new TXIoTEngineDef.TXIoTDeviceId() : deviceId.getDeviceId();
        }

        public void setData(String value) {
            mTimerInfo.data = value;
        }

        public void setIsEnabled(boolean value) {
            mTimerInfo.isEnabled = value;
        }

        public void setIsRepeated(boolean value) {
            mTimerInfo.isRepeated = value;
        }

        public void setCreateTime(long value) {
            mTimerInfo.createTime = value;
        }

        public void setUpdateTime(long value) {
            mTimerInfo.updateTime = value;
        }

        public String getTimerId() {
            return mTimerInfo.timerId;
        }

        public String getTimerName() {
            return mTimerInfo.timerName;
        }

        /**
         * Creates and stores an empty plan if none is set. The new TimerPlanJni wraps this timer's
         * own plan, so changing repeat days through it edits the timer.
         */
        public TimerPlanJni getTimerPlan() {
            if (mTimerInfo.timerPlan == null) {
                mTimerInfo.timerPlan = new TXIoTDeviceManager.TXIoTTimerPlan();
            }
            return new TimerPlanJni(mTimerInfo.timerPlan);
        }

        /**
         * Repairs a null id in the same way, then wraps the stored id so that writes through the
         * result land on this timer.
         */
        public DeviceIdJni getDeviceId() {
            if (mTimerInfo.deviceId == null) {
                mTimerInfo.deviceId = new TXIoTEngineDef.TXIoTDeviceId();
            }
            return new DeviceIdJni(mTimerInfo.deviceId);
        }

        public String getData() {
            return mTimerInfo.data;
        }

        public boolean getIsEnabled() {
            return mTimerInfo.isEnabled;
        }

        public boolean getIsRepeated() {
            return mTimerInfo.isRepeated;
        }

        public long getCreateTime() {
            return mTimerInfo.createTime;
        }

        public long getUpdateTime() {
            return mTimerInfo.updateTime;
        }
    }

    /**
     * Wraps one TXIoTTimerPlan. It has no array factory and is reached either through TimerInfoJni
     * or by constructing it directly.
     */
    class TimerPlanJni {
        private final TXIoTDeviceManager.TXIoTTimerPlan mTimerPlan;

        public TimerPlanJni() {
            mTimerPlan = new TXIoTDeviceManager.TXIoTTimerPlan();
        }

        public TimerPlanJni(TXIoTDeviceManager.TXIoTTimerPlan timerPlan) {
            if (timerPlan != null) {
                mTimerPlan = timerPlan;
            } else {
                mTimerPlan = new TXIoTDeviceManager.TXIoTTimerPlan();
            }
        }

        public TXIoTDeviceManager.TXIoTTimerPlan getTimerPlan() {
            return mTimerPlan;
        }

        /**
         * Copies into the plan's existing repeatDays array instead of replacing it, so that
         * array's length never changes and must not be null. Only min(value.length,
         * repeatDays.length) entries are copied. For example, with 7 slots and a 3-element input,
         * slots 0 to 2 are overwritten and slots 3 to 6 keep their old values. A longer input is
         * cut off, and a null input changes nothing.
         */
        public void setRepeatDays(boolean[] value) {
            if (value == null) {
                return;
            }
            System.arraycopy(value, 0, mTimerPlan.repeatDays, 0, Math.min(value.length, mTimerPlan.repeatDays.length));
        }

        /**
         * An index outside the array is ignored without throwing, so a bad index leaves the plan
         * unchanged.
         */
        public void setRepeatDay(int index, boolean value) {
            if (index >= 0 && index < mTimerPlan.repeatDays.length) {
                mTimerPlan.repeatDays[index] = value;
            }
        }

        /**
         * The hour is stored as given, with no range check here; the same holds for
         * setTriggerMinute.
         */
        public void setTriggerHour(int value) {
            mTimerPlan.triggerHour = value;
        }

        public void setTriggerMinute(int value) {
            mTimerPlan.triggerMinute = value;
        }

        /**
         * Returns the live array, not a copy, so writing into it changes the plan directly.
         */
        public boolean[] getRepeatDays() {
            return mTimerPlan.repeatDays;
        }

        /**
         * An out-of-range index reads as false, so a caller cannot tell it apart from a day that
         * is switched off.
         */
        public boolean getRepeatDay(int index) {
            if (index >= 0 && index < mTimerPlan.repeatDays.length) {
                return mTimerPlan.repeatDays[index];
            }
            return false;
        }

        public int getTriggerHour() {
            return mTimerPlan.triggerHour;
        }

        public int getTriggerMinute() {
            return mTimerPlan.triggerMinute;
        }
    }

    /**
     * Wraps one TXIoTDeviceId. Several wrappers' getDeviceId methods return one of these over the
     * parent's own id, so its setters write straight into that parent.
     */
    class DeviceIdJni {
        private final TXIoTEngineDef.TXIoTDeviceId mDeviceId;

        public DeviceIdJni() {
            mDeviceId = new TXIoTEngineDef.TXIoTDeviceId();
        }

        /**
         * Shares the given id rather than copying it. A null argument falls back to a fresh empty
         * id.
         */
        public DeviceIdJni(TXIoTEngineDef.TXIoTDeviceId deviceId) {
            if (deviceId != null) {
                mDeviceId = deviceId;
            } else {
                mDeviceId = new TXIoTEngineDef.TXIoTDeviceId();
            }
        }

        public TXIoTEngineDef.TXIoTDeviceId getDeviceId() {
            return mDeviceId;
        }

        public void setProductId(String value) {
            mDeviceId.productId = value;
        }

        public void setDeviceName(String value) {
            mDeviceId.deviceName = value;
        }

        public String getProductId() {
            return mDeviceId.productId;
        }

        public String getDeviceName() {
            return mDeviceId.deviceName;
        }
    }

    /**
     * Wraps one TXIoTQuality, meaning one call user paired with a network-quality level. The
     * quality crosses as an int through IoTEnumConvertor.
     */
    class QualityJni {
        public static QualityJni[] createQualityJniArray(int arraySize) {
            return new QualityJni[arraySize];
        }

        private final TXIoTCallSession.TXIoTQuality mQuality;

        /**
         * Builds the nested callUser and its deviceId up front, so a fresh quality already has a
         * full chain to an id object.
         */
        public QualityJni() {
            mQuality = new TXIoTCallSession.TXIoTQuality();
            mQuality.callUser = new TXIoTCallSession.TXIoTCallUser();
            mQuality.callUser.deviceId = new TXIoTEngineDef.TXIoTDeviceId();
        }

        public TXIoTCallSession.TXIoTQuality getIoTQuality() {
            return mQuality;
        }

        /**
         * Null installs an empty call user that has no deviceId. A given user is shared with its
         * wrapper.
         */
        public void setCallUser(CallUserJni value) {
            mQuality.callUser = value == null ? new TXIoTCallSession.TXIoTCallUser() : value.getCallUser();
        }

        /**
         * setQuality and getNetworkQuality are the write and read pair for the same quality field,
         * despite their different names.
         */
        public void setQuality(int value) {
            mQuality.quality = IoTEnumConvertor.createNetworkQuality(value);
        }

        /**
         * Creates an empty call user if none is set, then wraps this quality's own user, so edits
         * through the result reach this object.
         */
        public CallUserJni getCallUser() {
            if (mQuality.callUser == null) {
                mQuality.callUser = new TXIoTCallSession.TXIoTCallUser();
            }
            return new CallUserJni(mQuality.callUser);
        }

        public int getNetworkQuality() {
            return IoTEnumConvertor.networkQualityToInt(mQuality.quality);
        }
    }

    /**
     * Wraps one TXIoTCallUser, whose only field is a device id.
     */
    class CallUserJni {
        private final TXIoTCallSession.TXIoTCallUser mCallUser;

        public CallUserJni() {
            mCallUser = new TXIoTCallSession.TXIoTCallUser();
            mCallUser.deviceId = new TXIoTEngineDef.TXIoTDeviceId();
        }

        /**
         * The null fallback builds a user without a deviceId; getDeviceId creates one on first
         * read.
         */
        public CallUserJni(TXIoTCallSession.TXIoTCallUser callUser) {
            if (callUser != null) {
                mCallUser = callUser;
            } else {
                mCallUser = new TXIoTCallSession.TXIoTCallUser();
            }
        }

        public TXIoTCallSession.TXIoTCallUser getCallUser() {
            return mCallUser;
        }

        /**
         * Null becomes a fresh empty id, so this setter never stores null.
         */
        public void setDeviceId(DeviceIdJni value) {
            mCallUser.deviceId = value == null ? new TXIoTEngineDef.TXIoTDeviceId() : value.getDeviceId();
        }

        public DeviceIdJni getDeviceId() {
            if (mCallUser.deviceId == null) {
                mCallUser.deviceId = new TXIoTEngineDef.TXIoTDeviceId();
            }
            return new DeviceIdJni(mCallUser.deviceId);
        }
    }

    class PushMessageJni {
        /**
         * The struct is reachable both through this public field and through getPushMessage; both
         * give the same object.
         */
        public final TXIoTEngine.TXIoTPushMessage mPushMessage;

        public PushMessageJni() {
            mPushMessage = new TXIoTEngine.TXIoTPushMessage();
            mPushMessage.deviceId = new TXIoTEngineDef.TXIoTDeviceId();
        }

        public TXIoTEngine.TXIoTPushMessage getPushMessage() {
            return mPushMessage;
        }

        public void setMessageTime(long value) {
            mPushMessage.messageTime = value;
        }

        /**
         * Type and subtype each have their own enum and their own converter pair, so each int is
         * read in its own encoding.
         */
        public void setType(int value) {
            mPushMessage.type = IoTEnumConvertor.createPushMessageType(value);
        }

        public void setSubType(int value) {
            mPushMessage.subType = IoTEnumConvertor.createPushMessageSubType(value);
        }

        /**
         * Null becomes a fresh empty id; a given id is shared with its wrapper.
         */
        public void setDeviceId(DeviceIdJni value) {
            mPushMessage.deviceId = value == null ? new TXIoTEngineDef.TXIoTDeviceId() : value.getDeviceId();
        }

        public long getMessageTime() {
            return mPushMessage.messageTime;
        }

        public int getType() {
            return IoTEnumConvertor.pushMessageTypeToInt(mPushMessage.type);
        }

        public int getSubType() {
            return IoTEnumConvertor.pushMessageSubTypeToInt(mPushMessage.subType);
        }

        /**
         * Repairs a null id before wrapping it, so the returned wrapper always sits over a real
         * object owned by this message.
         */
        public DeviceIdJni getDeviceId() {
            if (mPushMessage.deviceId == null) {
                mPushMessage.deviceId = new TXIoTEngineDef.TXIoTDeviceId();
            }
            return new DeviceIdJni(mPushMessage.deviceId);
        }
    }

    /**
     * Read-only view of a TXIoTUserSignature. It has no setters, so it can only pass out the
     * request id, timestamp, nonce and signature of the struct it was given.
     */
    class UserSignatureJni {
        private final TXIoTEngine.TXIoTUserSignature mUserSignature;

        /**
         * A null argument gives an empty struct, so every getter reads that empty struct's fields
         * instead of throwing.
         */
        public UserSignatureJni(TXIoTEngine.TXIoTUserSignature userSignature) {
            if (userSignature != null) {
                mUserSignature = userSignature;
            } else {
                mUserSignature = new TXIoTEngine.TXIoTUserSignature();
            }
        }

        public String getRequestId() {
            return mUserSignature.requestId;
        }

        public long getTimestamp() {
            return mUserSignature.timestamp;
        }

        public int getNonce() {
            return mUserSignature.nonce;
        }

        public String getSignature() {
            return mUserSignature.signature;
        }
    }

    /**
     * Wraps one TXIoTVideoEncoderParams, exposing only its resolution, which crosses as an int
     * through IoTEnumConvertor.
     */
    class VideoEncoderParamsJni {
        private final TXIoTMonitorSession.TXIoTVideoEncoderParams mVideoEncoderParams;

        /**
         * Shares the given params object, so setResolution changes the caller's struct. A null
         * argument falls back to a fresh one.
         */
        public VideoEncoderParamsJni(TXIoTMonitorSession.TXIoTVideoEncoderParams videoEncoderParams) {
            if (videoEncoderParams != null) {
                mVideoEncoderParams = videoEncoderParams;
            } else {
                mVideoEncoderParams = new TXIoTMonitorSession.TXIoTVideoEncoderParams();
            }
        }

        public void setResolution(int value) {
            mVideoEncoderParams.resolution = IoTEnumConvertor.createVideoResolution(value);
        }

        public int getResolution() {
            return IoTEnumConvertor.videoResolutionToInt(mVideoEncoderParams.resolution);
        }
    }

    /**
     * Wraps one TXIoTLocalRecordingParams and exposes only the file path. The given object is
     * shared; null falls back to a fresh one.
     */
    class LocalRecordingParamsJni {
        private final TXIoTMonitorSession.TXIoTLocalRecordingParams mLocalRecordingParams;

        public LocalRecordingParamsJni(TXIoTMonitorSession.TXIoTLocalRecordingParams localRecordingParams) {
            if (localRecordingParams != null) {
                mLocalRecordingParams = localRecordingParams;
            } else {
                mLocalRecordingParams = new TXIoTMonitorSession.TXIoTLocalRecordingParams();
            }
        }

        public void setFilePath(String value) {
            mLocalRecordingParams.filePath = value;
        }

        public String getFilePath() {
            return mLocalRecordingParams.filePath;
        }
    }

    /**
     * Wraps one TXIoTCloudStorage event created by the field initializer, so every wrapper owns
     * its own event. There is no constructor that wraps an existing one.
     */
    class CloudStorageEventJni {
        private final TXIoTCloudStorage.TXIoTEvent mEvent = new TXIoTCloudStorage.TXIoTEvent();

        public static CloudStorageEventJni[] createCloudStorageEventJniArray(int arraySize) {
            return new CloudStorageEventJni[arraySize];
        }

        public TXIoTCloudStorage.TXIoTEvent getEvent() {
            return mEvent;
        }

        public void setEventType(String value) {
            mEvent.eventType = value;
        }

        public void setThumbnailUrl(String value) {
            mEvent.thumbnailUrl = value;
        }

        public void setEventTimeMs(long value) {
            mEvent.eventTimeMs = value;
        }

        public void setDurationMs(long value) {
            mEvent.durationMs = value;
        }

        /**
         * A null array clears the list to null, while a non-null array always produces a new list,
         * even if it ends up empty. Null entries are skipped: for example, three wrappers with one
         * null give a two-element list. The list holds the wrappers' own file objects, so later
         * setters on those wrappers still change this event's files.
         */
        public void setVideoFiles(VideoFileJni[] value) {
            if (value == null) {
                mEvent.videoFiles = null;
                return;
            }
            List<TXIoTCloudStorage.TXIoTVideoFile> videoFiles = new ArrayList<>();
            for (VideoFileJni file : value) {
                if (file == null || file.getVideoFile() == null) {
                    continue;
                }
                videoFiles.add(file.getVideoFile());
            }
            mEvent.videoFiles = videoFiles;
        }
    }

    /**
     * Wraps one TXIoTVideoFile created by the field initializer.
     * CloudStorageEventJni.setVideoFiles collects these objects into an event's file list.
     */
    class VideoFileJni {
        private final TXIoTCloudStorage.TXIoTVideoFile mVideoFile = new TXIoTCloudStorage.TXIoTVideoFile();

        public static VideoFileJni[] createVideoFileJniArray(int arraySize) {
            return new VideoFileJni[arraySize];
        }

        public TXIoTCloudStorage.TXIoTVideoFile getVideoFile() {
            return mVideoFile;
        }

        public void setVideoUrl(String value) {
            mVideoFile.videoUrl = value;
        }

        public void setVodAppId(String value) {
            mVideoFile.vodAppId = value;
        }

        public void setVodFileId(String value) {
            mVideoFile.vodFileId = value;
        }

        public void setVodPlaySign(String value) {
            mVideoFile.vodPlaySign = value;
        }

        public void setStartTimeMs(long value) {
            mVideoFile.startTimeMs = value;
        }

        public void setDurationMs(long value) {
            mVideoFile.durationMs = value;
        }
    }
}
