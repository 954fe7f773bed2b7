/*
 * Tests how FamilyUrlManager, built by ModulesManager.init from a Configuration, resolves the
 * gateway list, the service, statics and web URLs, the id alias and the signing key. The values
 * come from the shipped asset, or from family text given in the Configuration, and fall back to
 * fixed error addresses when that text has another version or a line that cannot be read. start()
 * runs a new init with the given text and key and returns the resulting manager.
 */
package com.garbelix.operations.migrate.familyurl;

import static org.junit.Assert.assertEquals;

import com.garbelix.operations.OpsTestSupport;
import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FamilyUrlManagerTest {

    private static FamilyUrlManager start(String familyConfTxt, String secretKey) {
        Configuration configuration = new Configuration();
        configuration.setGameId(OpsTestSupport.GAME_ID);
        configuration.setFamilyConfTxt(familyConfTxt);
        configuration.setSecretKey(secretKey);
        // Each call runs a new init, so every case reads only its own text and key.
        ModulesManager.init(RuntimeEnvironment.getApplication(), configuration);
        return ModulesManager.getFamilyUrlManager();
    }

    // Job: the shipped conf.toml.txt gives the gateway, the family's servers (as paths of the
    // stand-in server), the alias and the signing key.
    @Test
    public void assetGivesTheFamilysAddresses() throws Exception {
        OpsTestSupport.start();
        FamilyUrlManager manager = ModulesManager.getFamilyUrlManager();

        assertEquals(Collections.singletonList(StandInServer.BASE_URL), manager.getApisUrls().URLs());
        assertEquals(StandInServer.BASE_URL + "/ums", manager.getGeneralUrl("ums").URL());
        assertEquals(StandInServer.BASE_URL + "/cdn", manager.getStaticsUrl("cdn").URL());
        assertEquals(StandInServer.BASE_URL + "/livechat", manager.getWebUrl("livechat").URL());
        assertEquals("gpc-stand-in", manager.getIdAlias());
        assertEquals("gpc-stand-in-secret", ModulesManager.configuration().getSecretKey());
    }

    @Test
    public void textOfTheConfigurationWinsAndPlainDomainsGetServiceHosts() {
        FamilyUrlManager manager = start("[_]\nversion = \"1\"\n[family]\nid_alias = \"other\"\n"
                + "general_domain = \"example.com\"\nstatics_domain = \"cdn.example.com\"\nweb_domain = \"web.example.com\"\n"
                + "[system]\napis = [\"https://a.example.com\", \"https://b.example.com\"]\nsecret_key = \"k2\"\n", "");

        assertEquals("https://ums.example.com", manager.getGeneralUrl("ums").URL());
        assertEquals("https://livechat.web.example.com", manager.getWebUrl("livechat").URL());
        assertEquals(2, manager.getApisUrls().URLs().size());
        assertEquals("other", manager.getIdAlias());
        // The key in the text's [system] section replaces the empty key the game gave.
        assertEquals("k2", ModulesManager.configuration().getSecretKey());
    }

    @Test
    public void aKeyGivenByTheGameIsKept() {
        // With no text, the key given by the game is what the configuration keeps.
        start(null, "game-key");

        assertEquals("game-key", ModulesManager.configuration().getSecretKey());
    }

    @Test
    public void anotherVersionOrABadLineGivesTheErrorAddresses() {
        for (String text : new String[]{"[_]\nversion = \"2\"\n[family]\nid_alias = \"x\"\n[system]\napis = []\n",
                "[_]\nversion = \"1\"\nnot a toml line\n"}) {
            FamilyUrlManager manager = start(text, "");

            // Both bad texts give the same error addresses and alias and an empty key.
            assertEquals(Collections.singletonList("https://error.familyConf.error"), manager.getApisUrls().URLs());
            assertEquals("https://error.familyConf.error", manager.getGeneralUrl("ums").URL());
            assertEquals("familyConf.error", manager.getIdAlias());
            assertEquals("", ModulesManager.configuration().getSecretKey());
        }
    }
}
