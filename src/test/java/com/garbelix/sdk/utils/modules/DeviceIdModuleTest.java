/*
 * Starts the modules and checks how the device register id is chosen and stored. With an
 * advertising id set, that id becomes the id's gaid, and its JSON is written to both internal and
 * external storage. Without one, the UUID from GPCIdsManager is used. Resetting replaces that UUID
 * in GPCIdsManager and in internal storage. tearDown clears the advertising id info so each test
 * starts without one.
 */
package com.garbelix.sdk.utils.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.GPCIdsManager;
import com.garbelix.sdk.bean.GPCDeviceIdInfo;
import com.garbelix.sdk.utils.common.GPCDeviceStorage;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdModuleTest {

    /**
     * Initialises the modules and polls up to 100 times at 50 ms, about 5 s, for isInited, because
     * the device id is read only after init ends. It then asserts that init finished before
     * returning the data center's register id.
     */
    private static GPCDeviceIdInfo startAndGetDeviceId() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ModulesManager.init(app, new GPCConfiguration("10250101021"));
        for (int i = 0; i < 100 && !ModulesManager.isInited(); i++) {
            Thread.sleep(50);
        }
        assertTrue(ModulesManager.isInited());
        return ModulesManager.dataCenterModule().getDeviceRegisterId();
    }

    @After
    public void tearDown() {
        // Clearing the advertising id info here keeps the second test on the no-ad-id path,
        // whichever test runs first.
        AdvertisingIdClient.setAdvertisingIdInfo(null);
    }

    @Test
    public void adIdBecomesTheDeviceIdInBothStores() throws Exception {
        AdvertisingIdClient.setAdvertisingIdInfo(new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false));

        GPCDeviceIdInfo id = startAndGetDeviceId();

        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", id.gaid);
        GPCDeviceStorage storage = ModulesManager.deviceIdModule().getDeviceStorage();
        // The stored value is the id's full JSON form, not just the gaid, and the same string must
        // be in both stores.
        assertEquals(id.toJson(), storage.getInternallStorageUDID());
        assertEquals(id.toJson(), storage.getExternalStorageUDID());
        // The guest device id handed out by the data center is derived from the same register id
        // through toGuestDeviceId.
        assertEquals(id.toGuestDeviceId(), ModulesManager.dataCenterModule().getGuestDeviceId());
    }

    @Test
    public void withoutAdIdOrOaidTheUuidIsUsedAndResetReplacesIt() throws Exception {
        GPCDeviceIdInfo id = startAndGetDeviceId();
        assertEquals(GPCIdsManager.sharedInstance().getUUID(), id.uuid);

        // The reset goes through the device id module, but the checks read back through the data
        // center, GPCIdsManager and internal storage, so all three must see the new UUID.
        ModulesManager.deviceIdModule().resetDeviceRegisterIdWithUUID();

        GPCDeviceIdInfo reset = ModulesManager.dataCenterModule().getDeviceRegisterId();
        assertNotEquals(id.uuid, reset.uuid);
        assertEquals(reset.uuid, GPCIdsManager.sharedInstance().getUUID());
        assertEquals(reset.toJson(), ModulesManager.deviceIdModule().getDeviceStorage().getInternallStorageUDID());
    }
}
