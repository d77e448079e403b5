/*
 * Stand-in for the IoT cloud's video storage (Robolectric shadow of
 * com.tencent.liteav.iot.IoTCloudStorageImpl, named in src/test/resources/robolectric.properties),
 * answered as ShadowIoTFamilyManagerImpl answers. No device here uploads recordings, so a bound
 * device's day and event lists are empty; a device that is not bound gets ERR_DEVICE_NOT_EXIST.
 */
package iotengine;

import static iotengine.ShadowIoTFamilyManagerImpl.ok;
import static iotengine.ShadowIoTMonitorSessionImpl.log;

import com.tencent.liteav.iot.IoTCallbacks;
import com.tencent.liteav.iot.IoTCloudStorageImpl;
import com.tencent.liteav.iot.IoTStructConvertor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(IoTCloudStorageImpl.class)
public class ShadowIoTCloudStorageImpl {

    private static final AtomicLong NEXT_HANDLE = new AtomicLong();
    private static final Map<Long, IoTStructConvertor.DeviceIdJni> DEVICES = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeCreate(IoTStructConvertor.DeviceIdJni deviceId) {
        long handle = NEXT_HANDLE.incrementAndGet();
        DEVICES.put(handle, deviceId);
        return handle;
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        DEVICES.remove(handle);
    }

    @Implementation
    protected static void nativeGetDayList(long handle, int yearMonth, String timeZoneId, IoTCallbacks.CloudStorageDayListCallback callback) {
        IoTStructConvertor.DeviceIdJni deviceId = DEVICES.get(handle);
        log("cloudStorage getDayList device=" + ShadowIoTDeviceManagerImpl.key(deviceId) + " month=" + yearMonth + " zone=" + timeZoneId);
        if (ShadowIoTDeviceManagerImpl.device(deviceId, callback) == null) return;
        ok(callback, (Object) new String[0]);
    }

    @Implementation
    protected static void nativeGetEventList(long handle, int day, String timeZoneId, String beginTime, String endTime,
            IoTCallbacks.CloudStorageEventPageCallback callback) {
        IoTStructConvertor.DeviceIdJni deviceId = DEVICES.get(handle);
        log("cloudStorage getEventList device=" + ShadowIoTDeviceManagerImpl.key(deviceId) + " day=" + day
                + " zone=" + timeZoneId + " " + beginTime + "-" + endTime);
        if (ShadowIoTDeviceManagerImpl.device(deviceId, callback) == null) return;
        ok(callback, new IoTStructConvertor.CloudStorageEventJni[0], "");
    }
}
