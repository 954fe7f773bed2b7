/*
 * Checks that the SDK's language item follows the game id given to ModulesManager.init unless
 * forceI18N overrides it, and that I18N.getText looks up labels by game id, giving an empty string
 * for a key it does not know.
 */
package com.garbelix.sdk.i18n;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.utils.common.I18N;
import com.garbelix.sdk.utils.modules.ModulesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPCI18NHelperTest {

    @Test
    public void languageComesFromTheGameIdUnlessForced() {
        Application app = RuntimeEnvironment.getApplication();
        // Both assertions below depend on this game id: the expected item code "06" and the
        // "Reload" label follow from it.
        ModulesManager.init(app, new GPCConfiguration("1025060102"));

        assertEquals(GPCI18NItem.getItemByCode("06"), GPCI18NHelper.getCurrentI18NItem());
        assertEquals("Reload", GPCI18NHelper.getString("gpc_a_webview_reload"));

        // forceI18N takes the same game id with the EN locale, and afterwards the current item is
        // EN instead of the one derived from the id.
        GPCI18NHelper.forceI18N(app, "1025060102", GPCI18NItem.EN.getLocale());
        assertEquals(GPCI18NItem.EN, GPCI18NHelper.getCurrentI18NItem());
    }

    @Test
    public void labelsFollowTheGameIdLanguage() {
        assertEquals("Acheter", I18N.getText("1025060102", I18N.KEY_BUY));
        // An unknown key yields "" rather than null or the key itself.
        assertEquals("", I18N.getText("1025060102", "no_such_key"));
    }
}
