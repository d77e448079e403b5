/*
 * Calls the family manager, the device manager and the cloud storage through the TXIoTEngine
 * singleton after RnHost.login signs a user in. Every call gets a record() callback that appends
 * its result or an "error CODE" string to results. last() reads the newest entry, and the tests
 * read it right after each call, so they expect each callback to have run before the call
 * returned. family() chains create and read to give later calls a fresh family id.
 */
package com.tencent.liteav.iot;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.calvotor.app.host.RnHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The engine's family manager, device manager and cloud storage, as a caller reaches them through TXIoTEngine. */
@RunWith(RobolectricTestRunner.class)
public class IoTManagersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TXIoTEngine engine;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        engine = TXIoTEngine.getInstance(app);
        RnHost.login(app, "ana", "app1", "sig");
    }

    /** Records the result, or "error CODE" when the call fails. */
    private <T> TXIoTEngineDef.TXIoTCallback<T> record() {
        // A new callback for each call; T is inferred from the manager method it is passed to.
        return new TXIoTEngineDef.TXIoTCallback<T>() {
            public void onSuccess(T result) { results.add(result); }
            public void onError(TXIoTEngineDef.TXIoTErrorCode code, String message) { results.add("error " + code); }
        };
    }

    @SuppressWarnings("unchecked")
    private <T> T last() {
        // The caller picks T with an explicit type witness; a wrong choice throws
        // ClassCastException where the value is used, and an empty list throws
        // IndexOutOfBoundsException.
        return (T) results.get(results.size() - 1);
    }

    private static TXIoTEngineDef.TXIoTDeviceId device(String productId, String deviceName) {
        TXIoTEngineDef.TXIoTDeviceId id = new TXIoTEngineDef.TXIoTDeviceId();
        id.productId = productId;
        id.deviceName = deviceName;
        return id;
    }

    private String family(String name) {
        engine.getFamilyManager().createFamily(name, record());
        // The family info recorded by createFamily carries the new id, and the creator's role is
        // checked from that same entry.
        return this.<TXIoTEngineDef.TXIoTFamilyInfo>last().familyId;
    }

    @Test
    public void aFamilyCreatedWithARoomListsItAndItsAdmin() {
        String familyId = family("Seaside flat");
        assertEquals(TXIoTEngineDef.TXIoTFamilyRole.ADMIN, this.<TXIoTEngineDef.TXIoTFamilyInfo>last().role);
        TXIoTFamilyManager families = engine.getFamilyManager();
        families.createRoom(familyId, "Workshop", record());
        families.getRoomList(familyId, record());
        assertEquals("Workshop", this.<List<TXIoTEngineDef.TXIoTRoomInfo>>last().get(0).name);
        families.getMemberList(familyId, record());
        assertEquals(TXIoTEngineDef.TXIoTFamilyRole.ADMIN, this.<List<TXIoTEngineDef.TXIoTUserInfo>>last().get(0).role);

        // An unknown family id is recorded as the error code's name, ERR_FAMILY_NOT_EXIST.
        families.createRoom("family-none", "Attic", record());
        assertEquals("error ERR_FAMILY_NOT_EXIST", last());
    }

    @Test
    public void devicesBindIntoAFamilyAndMoveIntoItsRoom() {
        String familyId = family("Lab");
        engine.getFamilyManager().createRoom(familyId, "Bench", record());
        String roomId = this.<TXIoTEngineDef.TXIoTRoomInfo>last().roomId;
        TXIoTDeviceManager devices = engine.getDeviceManager();
        // Devices are bound by a single "product/deviceName" string, while later calls take a
        // TXIoTDeviceId.
        devices.bindDevice(familyId, "prodQ7/arm-left", record());
        devices.bindDevice(familyId, "prodQ7/arm-right", record());
        devices.addDeviceToRoom(device("prodQ7", "arm-left"), familyId, roomId, record());
        devices.getDeviceList(familyId, "", record());

        // The list follows binding order; only arm-left was moved into the room, so arm-right has
        // a null roomId.
        List<TXIoTEngineDef.TXIoTDeviceInfo> list = this.<TXIoTEngineDef.TXIoTPageResult<TXIoTEngineDef.TXIoTDeviceInfo>>last().dataList;
        assertEquals(2, list.size());
        assertEquals("arm-left", list.get(0).deviceId.deviceName);
        assertEquals(roomId, list.get(0).roomId);
        assertEquals(null, list.get(1).roomId);

        // arm-none was never bound, so the call fails with ERR_DEVICE_NOT_EXIST.
        devices.getProperties(device("prodQ7", "arm-none"), record());
        assertEquals("error ERR_DEVICE_NOT_EXIST", last());
    }

    @Test
    public void aBoundDevicesCloudStorageAnswersAndAnUnboundOnesFails() {
        engine.getDeviceManager().bindDevice(family("Garage"), "prodQ7/cam-1", record());
        engine.getCloudStorage(device("prodQ7", "cam-1")).getDayList(202612, TimeZone.getTimeZone("UTC"), record());
        // The storage of the bound cam-1 answers with an empty day list rather than an error.
        assertEquals(List.of(), last());
        // cam-9 was never bound, so its storage fails.
        engine.getCloudStorage(device("prodQ7", "cam-9")).getEventList(1, null, "00:00", "23:59", record());
        assertEquals("error ERR_DEVICE_NOT_EXIST", last());
    }
}
