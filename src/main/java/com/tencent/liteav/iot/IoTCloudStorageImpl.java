/*
 * Wraps one native cloud-storage object per device and forwards day-list and event-list queries to
 * it. The constructor converts the device id, creates the native object and keeps its handle. Each
 * query passes that handle, a time zone id and a callback adapter to a static native method.
 * finalize releases the handle once; queries without a time zone use the JVM default zone.
 */
package com.tencent.liteav.iot;

import com.tencent.liteav.base.annotations.JNINamespace;

import java.util.List;
import java.util.TimeZone;

@JNINamespace("liteav::iot")
public class IoTCloudStorageImpl implements TXIoTCloudStorage {
    /**
     * Handle returned by nativeCreate and passed back as the first argument of every query; zero
     * means none or already released.
     */
    private long mNativeCloudStorage;

    public IoTCloudStorageImpl(TXIoTEngineDef.TXIoTDeviceId deviceId) {
        mNativeCloudStorage = nativeCreate(new IoTStructConvertor.DeviceIdJni(deviceId));
    }

    @Override
    protected void finalize() throws Throwable {
        // The zero check together with the reset below keeps nativeDestroy from running twice on
        // the same handle.
        if (mNativeCloudStorage != 0) {
            nativeDestroy(mNativeCloudStorage);
            mNativeCloudStorage = 0;
        }
        super.finalize();
    }

    @Override
    public void getDayList(int yearMonth, TimeZone timeZone, TXIoTEngineDef.TXIoTCallback<List<String>> callback) {
        // A null zone falls back to the JVM default, so native code always gets a zone id string;
        // for example, on a JVM whose default zone is UTC the id "UTC" is sent.
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
        // The result reaches the caller through the day-list adapter that wraps the public
        // callback, not through a return value.
        nativeGetDayList(mNativeCloudStorage, yearMonth, timeZone.getID(),
                new IoTCallbacks.CloudStorageDayListCallback(callback));
    }

    @Override
    public void getEventList(int day, TimeZone timeZone, String startTime, String endTime, TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTPageResult<TXIoTEvent>> callback) {
        // Same fallback as in getDayList; startTime and endTime are forwarded as given, with no
        // check or parsing here.
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
        nativeGetEventList(mNativeCloudStorage, day, timeZone.getID(), startTime, endTime,
                new IoTCallbacks.CloudStorageEventPageCallback(callback));
    }

    public static native void nativeGetDayList(long nativeCloudStorage, int yearMonth, String timeZoneId, IoTCallbacks.CloudStorageDayListCallback callback);

    public static native void nativeGetEventList(long nativeCloudStorage, int day, String timeZoneId,
                                                 String beginTime, String endTime, IoTCallbacks.CloudStorageEventPageCallback callback);

    public static native long nativeCreate(IoTStructConvertor.DeviceIdJni deviceId);

    public static native void nativeDestroy(long nativeCloudStorage);
}
