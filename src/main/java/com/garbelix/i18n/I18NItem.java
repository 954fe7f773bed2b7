package com.garbelix.i18n;

import java.util.Arrays;
import java.util.List;

/**
 * The languages of the operations SDK's texts. Each has its locale (a language tag such as "en" or
 * "zh-TW"), the asset file of its texts, and the language codes of the game ids (characters 4-5)
 * that choose it.
 */
public enum I18NItem {
    /**
     * EN has the most codes and is also the fallback of both lookups, so a code listed nowhere
     * still gets English.
     */
    EN("en", "en", "01", "03", "04", "20", "21", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37"),
    ZH_TW("zh-TW", "zh-tw", "02"),
    DE("de", "de", "05"),
    FR("fr", "fr", "06"),
    RU("ru", "ru", "07"),
    JA("ja", "ja", "08"),
    ES("es", "es", "09"),
    TH("th", "th", "10"),
    ID("id", "id", "11"),
    IT("it", "it", "12"),
    KO("ko", "ko", "13"),
    MS("ms", "ms", "14"),
    VI("vi", "vi", "15", "39"),
    TR("tr", "tr", "16"),
    PT("pt", "pt", "17", "22"),
    /**
     * Locale and file name differ here: locale "ar" reads "ops_i18n/arb.json".
     */
    ARB("ar", "arb", "18"),
    ZH_CN("zh-CN", "zh-cn", "19"),
    CS("cs", "cs", "23"),
    UK("uk", "uk", "24"),
    RO("ro", "ro", "25"),
    PL("pl", "pl", "26"),
    NL("nl", "nl", "27"),
    /**
     * The file name uses an underscore ("ops_i18n/es_co.json") while the locale is hyphenated.
     */
    ES_CO("es-CO", "es_co", "38");

    private static final String RESOURCE_ROOT = "ops_i18n/";

    private final String locale;
    private final String dir;
    private final List<String> codes;

    I18NItem(String locale, String dir, String... codes) {
        this.locale = locale;
        this.dir = dir;
        // Arrays.asList gives a fixed-size list; codes is only ever read through contains.
        this.codes = Arrays.asList(codes);
    }

    public String getLocale() {
        return locale;
    }

    /**
     * The asset of this language's texts, e.g. "ops_i18n/arb.json".
     */
    public String getFileName() {
        return RESOURCE_ROOT + dir + ".json";
    }

    /**
     * The item whose locale is the given one (case ignored); EN when none is.
     */
    public static I18NItem getItemByLocale(String locale) {
        for (I18NItem item : values()) {
            // A null locale matches no item, since equalsIgnoreCase(null) is false, so it yields
            // EN.
            if (item.locale.equalsIgnoreCase(locale)) {
                return item;
            }
        }
        return EN;
    }

    /**
     * The item of a game id's language code ("01".."39"); EN for an unknown code.
     */
    public static I18NItem getItemByCode(String code) {
        // The first match in declaration order wins, so a code listed under two items would go to
        // the earlier one.
        for (I18NItem item : values()) {
            if (item.codes.contains(code)) {
                return item;
            }
        }
        return EN;
    }
}
