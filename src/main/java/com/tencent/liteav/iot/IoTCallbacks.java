/*
 * Provides adapters that wrap a caller's TXIoTCallback and expose onSuccess and onError methods
 * taking raw values: ints, strings, JNI struct objects and arrays of them. Each adapter converts
 * these into the Java types the callback expects. Error ints are mapped through
 * IoTEnumConvertor.createErrorCode, and structs are unwrapped through their getters. Every adapter
 * method does nothing when the wrapped callback is null. List adapters pass a null array on as a
 * null list but drop unusable elements, and page adapters deliver a TXIoTPageResult that carries
 * the next-page token even when the data array is null.
 */
package com.tencent.liteav.iot;

import com.tencent.liteav.base.annotations.JNINamespace;

import java.util.ArrayList;
import java.util.List;

@JNINamespace("liteav::iot")
public interface IoTCallbacks {
    /**
     * Classes nested in an interface are implicitly public and static, so each adapter can be
     * created without an enclosing instance. The adapters hold nothing but the wrapped callback.
     */
    class StringCallback {
        TXIoTEngineDef.TXIoTCallback<String> callback;

        public StringCallback(TXIoTEngineDef.TXIoTCallback<String> callback) {
            this.callback = callback;
        }

        /**
         * The string is forwarded as is, including null.
         */
        void onSuccess(String result) {
            if (callback != null) {
                callback.onSuccess(result);
            }
        }

        /**
         * Every onError in these adapters follows this shape: the raw int becomes the error-code
         * type through createErrorCode, and the message is passed through untouched.
         */
        void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(IoTEnumConvertor.createErrorCode(errorCode), message);
            }
        }
    }

    class VoidCallback {
        TXIoTEngineDef.TXIoTCallback<Void> callback;

        public VoidCallback(TXIoTEngineDef.TXIoTCallback<Void> callback) {
            this.callback = callback;
        }

        void onSuccess() {
            if (callback != null) {
                // Void has no instance, so success is reported with null.
                callback.onSuccess(null);
            }
        }

        void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(IoTEnumConvertor.createErrorCode(errorCode), message);
            }
        }
    }

    class RoomInfoListCallback {
        TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTRoomInfo>> callback;

        public RoomInfoListCallback(TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTRoomInfo>> callback) {
            this.callback = callback;
        }

        /**
         * Turns the JNI array into a fresh list that belongs to the callback alone.
         */
        void onSuccess(IoTStructConvertor.RoomInfoJni[] result) {
            if (callback == null) {
                return;
            }

            // A null array is reported as a null list, while an empty array reports an empty list,
            // so the callback can tell the two apart.
            if (result == null) {
                callback.onSuccess(null);
                return;
            }

            final List<TXIoTEngineDef.TXIoTRoomInfo> r = new ArrayList<>();
            for (IoTStructConvertor.RoomInfoJni item : result) {
                // Null elements, and elements whose getRoomInfo returns null, are skipped. For
                // example, [x, null, y] where only y converts to null yields a list of one room.
                // getRoomInfo is called twice for each kept element, once to check and once to
                // add.
                if (item != null && item.getRoomInfo() != null) {
                    r.add(item.getRoomInfo());
                }
            }
            callback.onSuccess(r);
        }

        void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(IoTEnumConvertor.createErrorCode(errorCode), message);
            }
        }
    }

    class RoomInfoCallback {
        TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTRoomInfo> callback;

        public RoomInfoCallback(TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTRoomInfo> callback) {
            this.callback = callback;
        }

        void onSuccess(IoTStructConvertor.RoomInfoJni result) {
            if (callback != null) {
                // A null struct is reported as a null room instead of raising an exception.
                callback.onSuccess(result != null ? result.getRoomInfo() : null);
            }
        }

        void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(IoTEnumConvertor.createErrorCode(errorCode), message);
            }
        }
    }

    class FamilyInfoListCallback {
        TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTFamilyInfo>> callback;

        public FamilyInfoListCallback(TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTFamilyInfo>> callback) {
            this.callback = callback;
        }

        /**
         * Applies the same rules as the room list: a null array gives null, and null elements or
         * elements with a null getFamilyInfo are left out.
         */
        void onSuccess(IoTStructConvertor.FamilyInfoJni[] result) {
            if (callback == null) {
                return;
            }
            if (result == null) {
                callback.onSuccess(null);
                return;
            }
            final List<TXIoTEngineDef.TXIoTFamilyInfo> r = new ArrayList<>();
            for (IoTStructConvertor.FamilyInfoJni item : result) {
                if (item != null && item.getFamilyInfo() != null) {
                    r.add(item.getFamilyInfo());
                }
            }
            callback.onSuccess(r);
        }

        void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(IoTEnumConvertor.createErrorCode(errorCode), message);
            }
        }
    }

    class FamilyInfoCallback {
        TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTFamilyInfo> callback;

        public FamilyInfoCallback(TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTFamilyInfo> callback) {
            this.callback = callback;
        }

        void onSuccess(IoTStructConvertor.FamilyInfoJni result) {
            if (callback != null) {
                // A null struct becomes a null family.
                callback.onSuccess(result != null ? result.getFamilyInfo() : null);
            }
        }

        void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(IoTEnumConvertor.createErrorCode(errorCode), message);
            }
        }
    }

    class TimerInfoPageCallback {
        TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTPageResult<TXIoTDeviceManager.TXIoTTimerInfo>> callback;

        public TimerInfoPageCallback(
                TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTPageResult<TXIoTDeviceManager.TXIoTTimerInfo>> callback) {
            this.callback = callback;
        }

        /**
         * Unlike the plain list adapters, a null array still produces a page object rather than a
         * null result.
         */
        void onSuccess(IoTStructConvertor.TimerInfoJni[] result, String nextPageToken) {
            if (callback == null) {
                return;
            }
            final TXIoTEngineDef.TXIoTPageResult<TXIoTDeviceManager.TXIoTTimerInfo> r =
                    new TXIoTEngineDef.TXIoTPageResult<>();
            // The token is copied before the array is examined, so it reaches the callback even
            // when no data came back.
            r.nextPageToken = nextPageToken;
            if (result == null) {
                r.dataList = null;
            } else {
                final List<TXIoTDeviceManager.TXIoTTimerInfo> dataList = new ArrayList<>();
                for (IoTStructConvertor.TimerInfoJni item : result) {
                    // Filtering matches the lists: for example, two elements where one returns
                    // null from getTimerInfo give a page whose dataList holds one timer.
                    if (item != null && item.getTimerInfo() != null) {
                        dataList.add(item.getTimerInfo());
                    }
                }
                r.dataList = dataList;
            }
            callback.onSuccess(r);
        }

        void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(IoTEnumConvertor.createErrorCode(errorCode), message);
            }
        }
    }

    class TimerInfoCallback {
        TXIoTEngineDef.TXIoTCallback<TXIoTDeviceManager.TXIoTTimerInfo> callback;

        public TimerInfoCallback(TXIoTEngineDef.TXIoTCallback<TXIoTDeviceManager.TXIoTTimerInfo> callback) {
            this.callback = callback;
        }

        void onSuccess(IoTStructConvertor.TimerInfoJni result) {
            if (callback != null) {
                // A null struct becomes a null timer.
                callback.onSuccess(result != null ? result.getTimerInfo() : null);
            }
        }

        void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(IoTEnumConvertor.createErrorCode(errorCode), message);
            }
        }
    }

    class DeviceInfoPageCallback {
        TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTPageResult<TXIoTEngineDef.TXIoTDeviceInfo>> callback;

        public DeviceInfoPageCallback(
                TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTPageResult<TXIoTEngineDef.TXIoTDeviceInfo>> callback) {
            this.callback = callback;
        }

        /**
         * Built like the timer page: the token is always set, dataList is null only for a null
         * array, and unconvertible elements are dropped.
         */
        void onSuccess(IoTStructConvertor.DeviceInfoJni[] result, String nextPageToken) {
            if (callback == null) {
                return;
            }
            final TXIoTEngineDef.TXIoTPageResult<TXIoTEngineDef.TXIoTDeviceInfo> r =
                    new TXIoTEngineDef.TXIoTPageResult<>();
            r.nextPageToken = nextPageToken;
            if (result == null) {
                r.dataList = null;
            } else {
                final List<TXIoTEngineDef.TXIoTDeviceInfo> dataList = new ArrayList<>();
                for (IoTStructConvertor.DeviceInfoJni item : result) {
                    // An element counts only if it is non-null and getDeviceInfo returns non-null.
                    if (item != null && item.getDeviceInfo() != null) {
                        dataList.add(item.getDeviceInfo());
                    }
                }
                r.dataList = dataList;
            }
            callback.onSuccess(r);
        }

        void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(IoTEnumConvertor.createErrorCode(errorCode), message);
            }
        }
    }

    class DeviceInfoCallback {
        TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTDeviceInfo> callback;

        public DeviceInfoCallback(TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTDeviceInfo> callback) {
            this.callback = callback;
        }

        void onSuccess(IoTStructConvertor.DeviceInfoJni result) {
            if (callback != null) {
                // A null struct becomes a null device.
                callback.onSuccess(result != null ? result.getDeviceInfo() : null);
            }
        }

        void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(IoTEnumConvertor.createErrorCode(errorCode), message);
            }
        }
    }

    class CloudStorageDayListCallback {
        TXIoTEngineDef.TXIoTCallback<List<String>> callback;

        public CloudStorageDayListCallback(TXIoTEngineDef.TXIoTCallback<List<String>> callback) {
            this.callback = callback;
        }

        /**
         * Copies the day strings into a new list; a null array gives a null list.
         */
        void onSuccess(String[] result) {
            if (callback == null) {
                return;
            }
            if (result == null) {
                callback.onSuccess(null);
                return;
            }
            final List<String> r = new ArrayList<>();
            // No filtering happens here, unlike the struct lists: null strings inside the array
            // are kept. For example, {"a", null} yields a list of two entries.
            for (String item : result) {
                r.add(item);
            }
            callback.onSuccess(r);
        }

        void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(IoTEnumConvertor.createErrorCode(errorCode), message);
            }
        }
    }

    class CloudStorageEventPageCallback {
        TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTPageResult<TXIoTCloudStorage.TXIoTEvent>> callback;

        public CloudStorageEventPageCallback(
                TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTPageResult<TXIoTCloudStorage.TXIoTEvent>> callback) {
            this.callback = callback;
        }

        /**
         * Same page rules as the other pages, with elements unwrapped through getEvent.
         */
        void onSuccess(IoTStructConvertor.CloudStorageEventJni[] result, String nextPageToken) {
            if (callback == null) {
                return;
            }
            final TXIoTEngineDef.TXIoTPageResult<TXIoTCloudStorage.TXIoTEvent> r =
                    new TXIoTEngineDef.TXIoTPageResult<>();
            r.nextPageToken = nextPageToken;
            if (result == null) {
                r.dataList = null;
            } else {
                final List<TXIoTCloudStorage.TXIoTEvent> dataList = new ArrayList<>();
                for (IoTStructConvertor.CloudStorageEventJni item : result) {
                    if (item != null && item.getEvent() != null) {
                        dataList.add(item.getEvent());
                    }
                }
                r.dataList = dataList;
            }
            callback.onSuccess(r);
        }

        void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(IoTEnumConvertor.createErrorCode(errorCode), message);
            }
        }
    }

    class DeviceStatusListCallback {
        TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTDeviceStatus>> callback;

        public DeviceStatusListCallback(TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTDeviceStatus>> callback) {
            this.callback = callback;
        }

        /**
         * Same list rules: a null array gives a null list, and elements that are null or whose
         * getDeviceStatus is null are dropped.
         */
        void onSuccess(IoTStructConvertor.DeviceStatusJni[] result) {
            if (callback == null) {
                return;
            }

            if (result == null) {
                callback.onSuccess(null);
                return;
            }

            final List<TXIoTEngineDef.TXIoTDeviceStatus> r = new ArrayList<>();
            for (IoTStructConvertor.DeviceStatusJni item : result) {
                if (item != null && item.getDeviceStatus() != null) {
                    r.add(item.getDeviceStatus());
                }
            }
            callback.onSuccess(r);
        }

        void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(IoTEnumConvertor.createErrorCode(errorCode), message);
            }
        }
    }

    class UserInfoListCallback {
        TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTUserInfo>> callback;

        public UserInfoListCallback(TXIoTEngineDef.TXIoTCallback<List<TXIoTEngineDef.TXIoTUserInfo>> callback) {
            this.callback = callback;
        }

        /**
         * Same list rules as above, applied through getUserInfo. An array holding only nulls
         * yields an empty list, not null.
         */
        void onSuccess(IoTStructConvertor.UserInfoJni[] result) {
            if (callback == null) {
                return;
            }
            if (result == null) {
                callback.onSuccess(null);
                return;
            }
            final List<TXIoTEngineDef.TXIoTUserInfo> r = new ArrayList<>();
            for (IoTStructConvertor.UserInfoJni item : result) {
                if (item != null && item.getUserInfo() != null) {
                    r.add(item.getUserInfo());
                }
            }
            callback.onSuccess(r);
        }

        void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(IoTEnumConvertor.createErrorCode(errorCode), message);
            }
        }
    }
}
