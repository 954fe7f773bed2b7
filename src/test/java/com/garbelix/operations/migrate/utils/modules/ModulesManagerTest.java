/*
 * Exercises the module singletons reached through ModulesManager after each OpsTestSupport.start.
 * It covers the notification center delivering the primary app config to the log module, the file
 * cache, and the pre-debug settings file. Tests either post LoadedPrimaryAppConfigEvent
 * notifications by hand and read the log module's profiling state, or write files and restart so
 * the managers read them again. The settings file is deleted after every test, so it cannot reach
 * the next test's start.
 */
package com.garbelix.operations.migrate.utils.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garbelix.operations.OpsTestSupport;
import com.garbelix.operations.migrate.bean.PrimaryAppConfig;
import com.garbelix.operations.migrate.notification.Notification;
import com.garbelix.operations.migrate.notification.bean.LoadedPrimaryAppConfigEvent;
import com.garbelix.operations.migrate.utils.FileHelper;
import com.garbelix.operations.migrate.utils.modules.cache.CacheImpl;
import com.garbelix.operations.migrate.utils.modules.cache.ICache;
import com.garbelix.operations.migrate.utils.modules.log.LogModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ModulesManagerTest {

    /**
     * Notification name the log module observes for the primary app config; the tests post under
     * it and also count its observers.
     */
    private static final String PRIMARY = "primary_app_config_notification";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = OpsTestSupport.start();
    }

    @After
    public void tearDown() {
        // Deletes the settings file preDebugSettingsAreReadForThisGameOnly writes; later starts
        // would otherwise pick it up.
        new File(ModulesManager.pathModule().getPreDebugConfigPath("gpcsdk.external.settings.txt")).delete();
    }

    /**
     * Wraps metaData in a PrimaryAppConfig inside the event the log module expects. The assertions
     * right after each post rely on delivery being finished when postNotification returns.
     */
    private static void postPrimaryAppConfig(String metaData) {
        PrimaryAppConfig config = new PrimaryAppConfig();
        config.setMetaData(metaData);
        LoadedPrimaryAppConfigEvent event = new LoadedPrimaryAppConfigEvent();
        event.setPrimaryAppConfig(config);
        ModulesManager.notificationCenter().postNotification(new Notification(PRIMARY, event));
    }

    // Job: the notification center brings the primary app config to the log module, and a new
    // start leaves only the new modules observing.
    @Test
    public void primaryAppConfigReachesTheLogModuleOfTheLastStart() throws Exception {
        // Observer count after the first start. The count must be unchanged after the second
        // start, so a restart replaces the log module's observer instead of adding one.
        int observers = ModulesManager.notificationCenter().getObservers().get(PRIMARY).size();
        LogModule first = ModulesManager.logModule();
        OpsTestSupport.start();
        LogModule second = ModulesManager.logModule();

        // Turns the flow log off and sets a remote_api filter; only the log module of the last
        // start may see it.
        postPrimaryAppConfig("{\"profiling\":{\"flow_log\":{\"off\":1},\"remote_api\":{\"filter\":24}}}");

        assertEquals(observers, ModulesManager.notificationCenter().getObservers().get(PRIMARY).size());
        assertFalse(second.getProfiling().getFlowLog().isOpen());
        assertTrue(second.getProfiling().getRemoteApi().isValidResponseCode(404));
        // The first module no longer observes, so its flow log keeps the default open state.
        assertTrue(first.getProfiling().getFlowLog().isOpen());
    }

    @Test
    public void otherObjectsAndMissingSettingsGiveTheDefaults() {
        // The payload is a String, not a LoadedPrimaryAppConfigEvent, and must be ignored without
        // an exception.
        ModulesManager.notificationCenter().postNotification(new Notification(PRIMARY, "not an event"));
        assertTrue(ModulesManager.logModule().getProfiling().getFlowLog().isOpen());

        postPrimaryAppConfig("{\"profiling\":{\"flow_log\":{\"off\":1}}}");
        // The config with no profiling section reopens the flow log, so each config replaces the
        // earlier settings instead of merging into them.
        postPrimaryAppConfig("{}");
        assertTrue(ModulesManager.logModule().getProfiling().getFlowLog().isOpen());
    }

    // Job: the cache keeps texts as Base64 files under its directory; empty text changes nothing.
    @Test
    public void cacheKeepsTextsAndIgnoresEmptyOnes() {
        String dir = new File(app.getCacheDir(), "ops_cache").getPath();
        ICache cache = new CacheImpl(dir);

        cache.write("config", "{\"name\":\"héllo\"}");
        cache.write("config", "");

        assertEquals("{\"name\":\"héllo\"}", cache.read("config"));
        // Reading the raw file gives something other than the text, so read decodes what write
        // encoded.
        assertNotEquals("{\"name\":\"héllo\"}", FileHelper.readStringFromFile(dir + File.separator + "config"));
        // A trailing separator on the directory must still work; a key never written may read as
        // null or as empty.
        String missing = new CacheImpl(dir + File.separator).read("missing");
        assertTrue(missing == null || missing.isEmpty());
    }

    // Job: the pre-debug settings a tester puts on the device are read at start when they are
    // for this game.
    @Test
    public void preDebugSettingsAreReadForThisGameOnly() throws Exception {
        // Same path tearDown deletes; no file exists yet, so getLocalConf starts out null.
        String path = ModulesManager.pathModule().getPreDebugConfigPath("gpcsdk.external.settings.txt");
        assertNull(ModulesManager.preDebugConfigManager().getLocalConf());

        FileHelper.createFileIfNotExist(path);
        // The gcid is the first four characters of GAME_ID under a [_] version of "1".
        FileHelper.writeStringToFile(path, "[_]\nversion = \"1\"\n[pre_debug_profile]\ngcid = \""
                + OpsTestSupport.GAME_ID.substring(0, 4) + "\"\n");
        OpsTestSupport.start();
        assertEquals(OpsTestSupport.GAME_ID.substring(0, 4),
                ModulesManager.preDebugConfigManager().getLocalConf().getPreDebugProfile().getGCID());

        // Three texts that must not be taken up: gcid 9999, version "2" with gcid 1025, and a file
        // without the [_] section. Each is written and the modules restarted, and the text serves
        // as the failure message.
        for (String text : new String[]{"[_]\nversion = \"1\"\n[pre_debug_profile]\ngcid = \"9999\"\n",
                "[_]\nversion = \"2\"\n[pre_debug_profile]\ngcid = \"1025\"\n", "[pre_debug_profile]\ngcid = \"1025\"\n"}) {
            FileHelper.writeStringToFile(path, text);
            OpsTestSupport.start();
            assertNull(text, ModulesManager.preDebugConfigManager().getLocalConf());
        }
    }
}
