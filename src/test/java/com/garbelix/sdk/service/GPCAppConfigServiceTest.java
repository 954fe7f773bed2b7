/*
 * Drives GPCAppConfigService against the test server's app-config routes and records what its
 * listeners receive. setUp starts the SDK and collects the primary-config success and failure
 * notifications into posted. load turns the asynchronous listener into a Loaded result, whichever
 * callback fires. The tests cover a fresh load and the fallback to the stored copy. They also
 * cover the parsing of a primary config, failover to the standby address with etag reuse, and a
 * failure with nothing stored. tearDown brings the appconf address back up, so a test that takes
 * it down does not affect later ones.
 */
package com.garbelix.sdk.service;

import static com.garbelix.sdk.service.SdkServiceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.bean.GPCAppConfig;
import com.garbelix.sdk.bean.GPCAppConfigBackup;
import com.garbelix.sdk.bean.GPCEasternStandardTime;
import com.garbelix.sdk.bean.GPCPrimaryAppConfig;
import com.garbelix.sdk.bean.GPCPrimaryAppConfigBackup;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.ServerTimeModule;
import com.garbelix.standin.AppConfigRoutes;
import com.garbelix.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPCAppConfigServiceTest {

    /**
     * Filled by the observers registered in setUp; each test reads the first notification it
     * caused.
     */
    private final List<GPCNotification> posted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkServiceTestSupport.start();
        for (String name : new String[]{"primary_app_config_notification", "primary_app_config_load_failed_notification"}) {
            ModulesManager.notificationCenter().addObserver(name, posted::add);
        }
    }

    @After
    public void tearDown() {
        // Undoes setDown from the standby test, so the next test reaches the main address again.
        AppConfigRoutes.setDown("appconf", false);
    }

    @Test
    public void loadsStoresAndFallsBackToTheStoredCopyWhenTheServersFail() throws Exception {
        AppConfigRoutes.putConfig("events_v1", "{\"on\":true}");
        Loaded loaded = load("events_v1");
        assertEquals("{\"on\":true}", loaded.config.getRawString());
        // A config fetched from the server is not marked local; the stored copy returned later is.
        assertFalse(loaded.config.isLocalConfig());
        assertNotNull(loaded.time.getTimestamp());

        AppConfigRoutes.removeConfig("events_v1");
        // With the config removed from every address, the load fails and the listener gets the
        // copy stored by the first load.
        Loaded fallback = load("events_v1");

        // config stays null because only the failure callback ran.
        assertNull(fallback.config);
        assertEquals("{\"on\":true}", fallback.backup.appConf.getRawString());
        assertTrue(fallback.backup.appConf.isLocalConfig());
        assertTrue(fallback.backup.backupsTimeStamp > 0);
        // Code 6000 is the failure code the service gives when every address fails.
        assertEquals("6000", fallback.exception.getCode());
        String path = "/" + SdkServiceTestSupport.GAME_ID + "/events_v1";
        // Each of the three addresses was tried before the service fell back to the stored copy.
        for (String cdn : new String[]{"/appconf", "/standby-appconf", "/appconf-snd"}) {
            assertFalse(cdn, StandInServer.received(cdn + path).isEmpty());
        }
    }

    @Test
    public void primaryConfigYieldsMaintenanceAnnouncementsAndFlags() throws Exception {
        AppConfigRoutes.putConfig("primary_v1", "{\"Messages\":{\"content\":{\"maintain_title\":\"Down\","
                + "\"maintain\":\"Back soon\",\"update\":\"Get v2\"}},\"Update\":{\"isMaintain\":{\"state\":\"1\","
                + "\"startAt\":\"2030-01-01 10:00\",\"endAt\":\"2030-01-01 12:00\",\"offset\":\"+08:00\"}}}");
        final GPCPrimaryAppConfig[] loaded = new GPCPrimaryAppConfig[1];
        GPCAppConfigService.instance().loadPrimaryConfig("primary_v1", new GPCAppConfigService.PrimaryAppConfigListener() {
            @Override
            public void onAppConfigLoadFinished(GPCPrimaryAppConfig appConfig, GPCEasternStandardTime time) {
                loaded[0] = appConfig;
            }

            @Override
            public void onAppConfigLoadFailed(GPCPrimaryAppConfigBackup backup, GPCEasternStandardTime time, GPCException exception) {
            }
        });
        await(() -> loaded[0] != null);

        assertEquals("Down", loaded[0].getMaintenance().getTitle());
        assertEquals("1", loaded[0].getMaintenance().getState());
        // 10:00 at +08:00 is 02:00 UTC.
        assertEquals(Long.valueOf(1893463200L), loaded[0].getMaintenance().getPeriod().getStartAt().getTimestamp());
        assertEquals("Get v2", loaded[0].getAnnouncements().getUpdate());
        // The flags are in the encrypted "_" part, which the stand-in does not serve.
        assertEquals("", loaded[0].getMetaData());
        // No game flags come back without that part, so the getter returns null instead of an
        // empty value.
        assertNull(loaded[0].getGameFlags());
        assertEquals("primary_app_config_notification", posted.get(0).getName());
        // A successful primary load also synchronises ServerTimeModule's server time.
        assertTrue(ServerTimeModule.sharedInstance().isSynchronizedServerTime());
    }

    @Test
    public void staticAddressDownIsServedByTheStandbyAndItsEtagIsReused() throws Exception {
        AppConfigRoutes.putConfig("standby_v1", "{\"n\":1}");
        AppConfigRoutes.setDown("appconf", true);

        // With the main address down, each load is answered by the standby address.
        assertEquals("{\"n\":1}", load("standby_v1").config.getRawString());
        assertEquals("{\"n\":1}", load("standby_v1").config.getRawString());

        List<StandInServer.Request> standby = StandInServer.received("/standby-appconf/" + SdkServiceTestSupport.GAME_ID + "/standby_v1");
        assertEquals(2, standby.size());
        // The first request has no stored etag, so no x-if-none-match is sent; the second sends
        // the etag saved from the first answer.
        assertNull(standby.get(0).headers.get("x-if-none-match"));
        assertNotNull(standby.get(1).headers.get("x-if-none-match"));
    }

    @Test
    public void noServerAndNoStoredCopyFailsWithoutBackup() throws Exception {
        Loaded loaded = load("never_served");

        assertNull(loaded.backup);
        // With nothing ever stored, the failure carries no backup.
        assertTrue(loaded.exception.isOccurred());
        // A time is still given on failure.
        assertNotNull(loaded.time.getTimestamp());
        assertEquals("primary_app_config_load_failed_notification", posted.get(0).getName());
    }

    /**
     * Collects whichever listener callback fired; done is set by both, so await ends on success or
     * on failure.
     */
    private static class Loaded {
        GPCAppConfig config;
        GPCAppConfigBackup backup;
        GPCEasternStandardTime time;
        GPCException exception;
        boolean done;
    }

    private Loaded load(String name) throws InterruptedException {
        final Loaded loaded = new Loaded();
        GPCAppConfigService.instance().loadConfig(name, new GPCAppConfigService.AppConfigListener() {
            @Override
            public void onAppConfigLoadFinished(GPCAppConfig pac, GPCEasternStandardTime time) {
                loaded.config = pac;
                loaded.time = time;
                loaded.done = true;
            }

            @Override
            public void onAppConfigLoadFailed(GPCAppConfigBackup backup, GPCEasternStandardTime time, GPCException exception) {
                loaded.backup = backup;
                loaded.time = time;
                loaded.exception = exception;
                loaded.done = true;
            }
        });
        // Runs the main looper until one of the callbacks has run, failing the test after 10 s.
        await(() -> loaded.done);
        return loaded;
    }
}
