/*
 * Looks up short UI texts by text key and game id, falling back to English. getText first checks
 * the per-game override map filled by setGameIdToLanguage. Otherwise it takes the game id's
 * language part through GameIDStruct, maps it to a GameLanguage, and uses that object's code to
 * pick a translation from the text table. All three maps are static and shared, and the two tables
 * are filled once in the static block.
 */
package com.garbelix.operations.migrate.utils.common;

import android.text.TextUtils;

import com.garbelix.operations.migrate.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class I18N {
    private static final String TAG = "I18N";
    public final static String KEY_BUY = "buy";
    /**
     * The outer key is a text key such as KEY_BUY, and the inner key is a language code matched
     * exactly and case-sensitively, so "zh-cn" matches but "zh-CN" does not.
     */
    public final static Map<String, Map<String, String>> TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE;
    /**
     * Keyed by the two-digit language part of a game id; getText reads only the code field of each
     * value.
     */
    public final static Map<String, GameLanguage> GAME_ID_LANGUAGE_PART_TO_LANGUAGE_DIR;
    //language codes set per game id, checked before the language part of the game id
    public static Map<String, String> CUSTOM_GAME_ID_TO_LANGUAGE;

    static {
        TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE = new HashMap<>();
        // Several codes share one text ("es", "pt" and "es_co" all give "Comprar"), and both "ar"
        // and "arb" are present.
        TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE.put(KEY_BUY, new HashMap<String, String>() {
            {
                put("zh-cn", "购买");
                put("zh-tw", "購買");
                put("en", "Buy");
                put("ja", "購入");
                put("ko", "구매");
                put("de", "Kaufen");
                put("fr", "Acheter");
                put("ru", "Купить");
                put("es", "Comprar");
                put("vi", "Mua");
                put("id", "Beli");
                put("th", "ซื้อ");
                put("tr", "Satın al");
                put("it", "Acquista");
                put("pt", "Comprar");
                put("ar", "شراء");
                put("arb", "شراء");
                put("uk", "Купити");
                put("my", "Beli");
                put("pl", "Kup");
                put("es_co", "Comprar");
                put("cs", "Koupit");
                put("ro", "Cumpără");
                put("nl", "Kopen");
            }
        });
        // Several parts map to codes with no entry in the text table (e.g. "03" to "ph"). getText
        // then falls back to English.
        GAME_ID_LANGUAGE_PART_TO_LANGUAGE_DIR = new HashMap<String, GameLanguage>() {
            {
                put("01", new GameLanguage("en", "English", "en"));
                // The code field, not languageForTranslate, decides the text: "zh-tw" is in the
                // text table, while "zh-TW" is not.
                put("02", new GameLanguage("zh-TW", "繁體中文", "zh-tw"));
                put("03", new GameLanguage("en", "English", "ph"));
                put("04", new GameLanguage("en", "English", "us"));
                put("05", new GameLanguage("de", "Deutsch", "de"));
                put("06", new GameLanguage("fr", "Français", "fr"));
                put("07", new GameLanguage("ru", "Русский", "ru"));
                put("08", new GameLanguage("ja", "日本語", "ja"));
                put("09", new GameLanguage("es", "Español", "es"));
                put("10", new GameLanguage("th", "ไทย", "th"));
                put("11", new GameLanguage("id", "Indonesia", "id"));
                put("12", new GameLanguage("it", "Italiano", "it"));
                put("13", new GameLanguage("ko", "한구어", "ko"));
                put("14", new GameLanguage("ms", "Bahasa Malaysia", "ms"));
                put("15", new GameLanguage("vi", "Tiếng Việt", "vi"));
                put("16", new GameLanguage("tr", "Türkçe", "tr"));
                put("17", new GameLanguage("pt", "Português", "pt"));
                put("18", new GameLanguage("ar", "العربية", "arb"));
                put("19", new GameLanguage("zh-CN", "简体中文", "zh-cn"));
                put("20", new GameLanguage("en", "English", "in"));
                put("21", new GameLanguage("en", "English", "eu"));
                // Parts 17 and 22 reach the same Portuguese entry, as parts 15 and 39 both reach
                // "vi".
                put("22", new GameLanguage("pt", "Português", "pt"));
                put("23", new GameLanguage("cs", "čeština", "cs"));
                put("24", new GameLanguage("uk", "українська", "uk"));
                put("25", new GameLanguage("ro", "limba română", "ro"));
                put("26", new GameLanguage("pl", "Polski", "pl"));
                put("27", new GameLanguage("nl", "Nederlands", "nl"));
                // Parts 28 to 37 use codes with no text entry, so part "28" gives code "ir" and
                // then "Buy" through the fallback.
                put("28", new GameLanguage("en", "English", "ir"));
                put("29", new GameLanguage("en", "English", "da"));
                put("30", new GameLanguage("en", "English", "bg"));
                put("31", new GameLanguage("en", "English", "hu"));
                put("32", new GameLanguage("en", "English", "no"));
                put("33", new GameLanguage("en", "English", "el"));
                put("34", new GameLanguage("en", "English", "sk"));
                put("35", new GameLanguage("en", "English", "sv"));
                put("36", new GameLanguage("en", "English", "fi"));
                put("37", new GameLanguage("en", "English", "ur"));
                put("38", new GameLanguage("es", "Español(LATAM)", "es_co"));
                put("39", new GameLanguage("vi", "Tiếng Việt", "vi"));
            }
        };
        CUSTOM_GAME_ID_TO_LANGUAGE = new HashMap<>();
    }

    /**
     * @param gameId
     * @param key,will be  I18N.KEY_xxx
     * @return empty string if not found,will return default language(in english) if the expected key-language don't exist
     */
    public static String getText(String gameId, String key) {
        // isFirstTypeGameId marks the cases that fall back to English: unknown key, or a language
        // part that is missing, unmapped or without text.
        String value;
        boolean isFirstTypeGameId = false;
        // An override wins even when the game id also has a language part, and it skips
        // GameLanguage: the stored string is used directly as the text-table language code.
        if (CUSTOM_GAME_ID_TO_LANGUAGE.containsKey(gameId)) {
            String language = CUSTOM_GAME_ID_TO_LANGUAGE.get(gameId);
            if (!TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE.containsKey(key)) {
                value = "";
                isFirstTypeGameId = true;
            } else {
                Map<String, String> languageAndValue = TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE.get(key);
                // isFirstTypeGameId stays false here, so a custom language with no entry for this
                // key returns null rather than English.
                value = languageAndValue.get(language);
            }
        } else {
            GameIDStruct gameIDStruct = new GameIDStruct(gameId);
            if (TextUtils.isEmpty(gameIDStruct.languagePart)) {
                isFirstTypeGameId = true;
                value = "";
            } else if (!GAME_ID_LANGUAGE_PART_TO_LANGUAGE_DIR.containsKey(gameIDStruct.languagePart)) {
                isFirstTypeGameId = true;
                value = "";
            } else {
                GameLanguage gameLanguage = GAME_ID_LANGUAGE_PART_TO_LANGUAGE_DIR.get(gameIDStruct.languagePart);
                if (!TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE.containsKey(key)) {
                    isFirstTypeGameId = true;
                    value = "";
                } else {
                    Map<String, String> languageAndValue = TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE.get(key);
                    value = languageAndValue.get(gameLanguage.code);
                    // A hit keeps the localised text and a miss goes to the English fallback
                    // below; part "19" with KEY_BUY gives code "zh-cn" and then "购买".
                    isFirstTypeGameId = value == null;
                }
            }
        }
        if (isFirstTypeGameId) {
            // A key missing from the table gives "" and a warning, whatever the game id.
            if (TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE.containsKey(key)) {
                Map<String, String> languageAndValue = TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE.get(key);
                value = languageAndValue.get("en");
            } else {
                Log.w(TAG, "not found key:" + key);
                value = "";
            }
        }
        return value;
    }

    /**
     * Sets the language code used for the given game id
     *
     * @param gameId
     * @param language, should follow the format of custom language
     */
    public static void setGameIdToLanguage(String gameId, String language) {
        // A later call for the same game id replaces the earlier language, and the value must
        // match a text-table code exactly, or getText returns null for known keys.
        CUSTOM_GAME_ID_TO_LANGUAGE.put(gameId, language);
    }

    /**
     * Bundles a language's translation code, its native display name, and the code used as the key
     * into the text table.
     */
    public static class GameLanguage {
        public String languageForTranslate;
        public String displayLanguage;
        public String code;

        public GameLanguage(String languageForTranslate, String displayLanguage, String code) {
            this.languageForTranslate = languageForTranslate;
            this.displayLanguage = displayLanguage;
            this.code = code;
        }
    }
}
