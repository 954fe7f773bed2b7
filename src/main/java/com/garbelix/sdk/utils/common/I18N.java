/*
 * Supplies short localized UI texts for a game in two steps: first it settles the game's language
 * code, then it looks the text up in a nested table of text key, then language code, then text.
 * The language comes from a per-game override set through setGameIdToLanguage when one exists;
 * otherwise the two-digit language part of the parsed game ID is mapped through a code table. When
 * neither yields a language, known keys fall back to English. All maps are HashMaps filled at
 * class load, and the override map stays public and changeable at any time.
 */
package com.garbelix.sdk.utils.common;

import android.text.TextUtils;

import com.garbelix.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class I18N {
    private static final String TAG = "I18N";
    public static final String KEY_BUY = "buy";
    public static final String KEY_SUBSCRIPTION = "subscription";

    /**
     * Only code is read by getText; languageForTranslate and displayLanguage are carried for
     * callers.
     */
    public static class GameLanguage {
        public String code;
        public String displayLanguage;
        public String languageForTranslate;

        /**
         * The arguments come in the reverse of the field order: translation language first, then
         * display name, then table code.
         */
        public GameLanguage(String languageForTranslate, String displayLanguage, String code) {
            this.languageForTranslate = languageForTranslate;
            this.displayLanguage = displayLanguage;
            this.code = code;
        }
    }

    /**
     * The outer key is a text key such as KEY_BUY, and the inner key is a language code such as
     * "zh-cn" or "arb". A code that is absent from an inner map makes getText return null rather
     * than English; for example, language part "24" maps to "uk", which the subscription map
     * lacks.
     */
    public static final Map<String, Map<String, String>> TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE = new HashMap<>();

    static {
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
                // Both "ar" and "arb" are present, and the code table below resolves Arabic to
                // "arb".
                put("arb", "شراء");
                put("uk", "Купити");
                put("my", "Beli");
                put("pl", "Kup");
                // "es_co" is the code that language part "38" resolves to.
                put("es_co", "Comprar");
                put("cs", "Koupit");
                put("ro", "Cumpără");
                put("nl", "Kopen");
            }
        });

        TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE.put(KEY_SUBSCRIPTION, new HashMap<String, String>() {
            {
                put("zh-cn", "订阅");
                put("zh-tw", "訂閱");
                put("en", "Subscription");
                put("ja", "定期購入");
                put("ko", "구독");
                put("de", "Abonnement");
                put("fr", "Abonnements");
                put("ru", "Подписка");
                put("es", "Suscripción");
                put("vi", "Đăng ký");
                put("id", "Langganan");
                put("th", "สมัครสมาชิก");
                put("tr", "Abonelik");
                put("it", "Abbonamento");
                put("pt", "Assinaturas");
                put("ar", "اشتراك");
                put("arb", "اشتراك");
            }
        });
    }

    //game_id 中的语言部分 -> 对应的语言
    public static final Map<String, GameLanguage> GAME_ID_LANGUAGE_PART_TO_LANGUAGE_DIR = new HashMap<String, GameLanguage>() {
        {
            // Keys are the two-digit language part of a game ID; several parts share a translation
            // language but carry different codes, and only the code takes part in text lookup.
            put("01", new GameLanguage("en", "English", "en"));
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
            put("22", new GameLanguage("pt", "Português", "pt"));
            put("23", new GameLanguage("cs", "čeština", "cs"));
            put("24", new GameLanguage("uk", "українська", "uk"));
            put("25", new GameLanguage("ro", "limba română", "ro"));
            put("26", new GameLanguage("pl", "Polski", "pl"));
            put("27", new GameLanguage("nl", "Nederlands", "nl"));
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

    /**
     * Holds per-game overrides, which are checked before any game ID parsing. Values must be
     * text-table codes such as "zh-cn", not two-digit parts, and an override wins even when its
     * code has no entry.
     */
    public static Map<String, String> CUSTOM_GAME_ID_TO_LANGUAGE = new HashMap<>();

    /**
     * Example: when the parsed language part is "08", the code is "ja", so getText(id, KEY_BUY)
     * returns "購入".
     */
    public static String getText(String gameId, String key) {
        String value = "";
        boolean keyFound = false;
        if (CUSTOM_GAME_ID_TO_LANGUAGE.containsKey(gameId)) {
            String code = CUSTOM_GAME_ID_TO_LANGUAGE.get(gameId);
            if (TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE.containsKey(key)) {
                value = TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE.get(key).get(code);
                keyFound = true;
            }
        } else {
            // Only languagePart of the parsed ID is used; when it is empty or not in the table, no
            // language is resolved.
            GameIDStruct gameIDStruct = new GameIDStruct(gameId);
            if (!TextUtils.isEmpty(gameIDStruct.languagePart)
                    && GAME_ID_LANGUAGE_PART_TO_LANGUAGE_DIR.containsKey(gameIDStruct.languagePart)) {
                GameLanguage gameLanguage = GAME_ID_LANGUAGE_PART_TO_LANGUAGE_DIR.get(gameIDStruct.languagePart);
                if (TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE.containsKey(key)) {
                    value = TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE.get(key).get(gameLanguage.code);
                    keyFound = true;
                }
            }
        }

        // This branch is reached only when no language was resolved or the key is unknown. A known
        // key then gets English, while an unknown key logs a warning and returns "".
        if (!keyFound) {
            if (TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE.containsKey(key)) {
                return TEXT_KEY_TO_LANGUAGE_CODE_AND_VALUE.get(key).get("en");
            } else {
                LogUtils.w(TAG, "not found key:" + key);
            }
        }
        return value;
    }

    /**
     * A later call for the same game ID replaces the earlier code.
     */
    public static void setGameIdToLanguage(String gameId, String code) {
        CUSTOM_GAME_ID_TO_LANGUAGE.put(gameId, code);
    }
}
