/*
 * Robolectric tests of how I18NHelper picks its language. The language comes from the game id's
 * code first, then from a language stored for that game, and a forced language wins over both;
 * unknown codes and locales fall back to English. Texts are looked up by key, with format
 * arguments. Arabic is checked to give a right-to-left layout direction. tearDown clears the
 * forced and stored languages and destroys the helper, so every test starts again from its own
 * init call.
 */
package com.garbelix.i18n;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.TextUtils;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class I18NHelperTest {

    /** Game ids whose characters 4-5 are the language code: 01 English, 18 Arabic, 06 French. */
    private static final String ENGLISH_GAME = "1025010102";
    private static final String ARABIC_GAME = "1025180102";
    private static final String FRENCH_GAME = "1025060102";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // An empty code turns forcing off, as the first test also shows.
        I18NHelper.forceI18N(app, "");
        I18NHelper.clearGameLanguage(app);
        I18NHelper.destroy();
    }

    private static int layoutDirection() {
        // The direction comes from the current item's locale string, so ARB gives RTL and EN gives
        // LTR.
        return TextUtils.getLayoutDirectionFromLocale(new Locale(I18NHelper.getCurrentI18NItem().getLocale()));
    }

    // Job: the texts follow the game id's language; a forced language wins, and Arabic is
    // right to left.
    @Test
    public void textsFollowTheGameThenTheForcedLanguage() {
        I18NHelper.init(app, ENGLISH_GAME);
        assertEquals("Reload", I18NHelper.getString("ops_a_reload"));
        // The 42 is filled into the text's placeholder.
        assertEquals("Uploading 42%", I18NHelper.getString("ops_a_upload_progress", 42));
        assertEquals(View.LAYOUT_DIRECTION_LTR, layoutDirection());

        I18NHelper.forceI18N(app, "ar");
        assertEquals(I18NItem.ARB, I18NHelper.getCurrentI18NItem());
        assertEquals("موافق", I18NHelper.getString("ops_a_ok"));
        assertEquals(View.LAYOUT_DIRECTION_RTL, layoutDirection());

        // Clearing the forced language brings back the game id's English at once, with no new
        // init.
        I18NHelper.forceI18N(app, "");
        assertEquals("OK", I18NHelper.getString("ops_a_ok"));
    }

    @Test
    public void arabicGameIsArabicAndRightToLeft() {
        I18NHelper.init(app, ARABIC_GAME);

        assertEquals(I18NItem.ARB, I18NHelper.getCurrentI18NItem());
        assertEquals("الصور الحديثة", I18NHelper.getString("ops_a_recent_pictures"));
        assertEquals(View.LAYOUT_DIRECTION_RTL, layoutDirection());
    }

    @Test
    public void languageWithoutTextsAndUnknownIdsFallBackToEnglish() {
        I18NHelper.init(app, FRENCH_GAME);
        assertEquals(I18NItem.FR, I18NHelper.getCurrentI18NItem());
        assertEquals("Failed to load the page.", I18NHelper.getString("ops_a_load_failed"));

        // An id of five characters has no character at index 5, so it has no full language code
        // and gets EN.
        I18NHelper.init(app, "12345");
        assertEquals(I18NItem.EN, I18NHelper.getCurrentI18NItem());
        assertEquals(I18NItem.EN, I18NItem.getItemByCode("99"));
        assertEquals(I18NItem.EN, I18NItem.getItemByLocale("xx"));
        // A missing key gives an empty string, not null.
        assertEquals("", I18NHelper.getString("no_such_key"));
    }

    @Test
    public void aLanguagePutForTheGameWinsOverItsId() {
        I18NHelper.init(app, ENGLISH_GAME);
        // The stored language for this id replaces the id's own code 01 straight away, and
        // removing it brings English back.
        I18NHelper.putGameLanguage(app, ENGLISH_GAME, "ar");
        assertEquals("إعادة التحميل", I18NHelper.getString("ops_a_reload"));

        I18NHelper.removeGameLanguage(app, ENGLISH_GAME);
        assertEquals("Reload", I18NHelper.getString("ops_a_reload"));
    }

}
