/*
 * Loads a JSON string table for the current language from the app's assets and answers string
 * lookups against it. The language comes from the first that applies: a forced language code, then
 * a per-game override for the game id passed to init, then two characters of that game id, with
 * English as the fallback. Each setter (init, forceI18N, putGameLanguage and the others) calls
 * check, which reparses the chosen asset into one of two static JSON objects. getString reads
 * whichever object matches the current mode, so a lookup returns an empty string until a
 * successful check has filled it.
 */
package com.garbelix.i18n;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class I18NHelper {

    private static final String TAG = "I18NHelper";

    /**
     * Empty means not initialized; check stops early and loads nothing while it stays empty,
     * unless a forced language is set.
     */
    private static String sDefaultGameId = "";
    /**
     * Table used when no forced language is set; a failed reload leaves the previous table in
     * place.
     */
    private static JSONObject sJson;
    /**
     * Table used only while sForceLanguageCode is non-empty; it is kept when forced mode is
     * cleared, but getString then ignores it.
     */
    private static JSONObject sForceJson;

    /**
     * Per-game language overrides keyed by game id; only the entry for sDefaultGameId affects
     * lookups, but any change reloads.
     */
    private static final Map<String, String> gameLanguageMap = new HashMap<>();

    private static String sForceLanguageCode = "";

    /**
     * 为指定的游戏id设置语言（优先于根据游戏id推断的语言）；未设置时根据游戏id决定语言，无效的游戏id默认英文
     * （游戏id的校验参考 {@link #verifyGameId(String)}）。
     *
     * @param context context
     * @param gameId  游戏id
     * @param code    语言code（具体值参考 {@link I18NItem}）
     * */
    public static void putGameLanguage(Context context, String gameId, String code) {
        if (!TextUtils.isEmpty(gameId) && !TextUtils.isEmpty(code)) {
            gameLanguageMap.put(gameId, code);
            check(context);
        }
    }

    public static void removeGameLanguage(Context context, String gameId) {
        if (TextUtils.isEmpty(gameId)) {
            return;
        }
        // Even when this id was never mapped, the reload still runs.
        gameLanguageMap.remove(gameId);
        check(context);
    }

    public static void clearGameLanguage(Context context) {
        gameLanguageMap.clear();
        check(context);
    }

    public static void init(Context context, String gameId) {
        sDefaultGameId = gameId;
        check(context);
    }

    /**
     * Clears the game id and both tables but keeps the forced code and the override map, so
     * getString returns "" until init runs again.
     */
    public static void destroy() {
        sDefaultGameId = "";
        sJson = null;
        sForceJson = null;
    }

    /**
     * With a null context, or with no forced code and no game id, nothing is loaded and the
     * current tables stay as they are.
     */
    private static void check(Context context) {
        if (context == null) {
            Log.d(TAG, "i18n check context is null");
            return;
        }
        if (!TextUtils.isEmpty(sForceLanguageCode)) {
            try {
                Log.i(TAG, "force init:" + sForceLanguageCode);
                String content = loadResourceByLocale(context, sForceLanguageCode);
                Log.i(TAG, "force resource:" + content);
                // An empty or malformed asset makes the JSONObject constructor throw; the catch
                // only logs it, so sForceJson keeps its old value.
                sForceJson = new JSONObject(content);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            if (TextUtils.isEmpty(sDefaultGameId)) {
                Log.d(TAG, "please init operations sdk!");
                return;
            }
            final String code = gameLanguageMap.get(sDefaultGameId);
            if (!TextUtils.isEmpty(code)) {
                try {
                    Log.i(TAG, "default force init:" + code);
                    String content = loadResourceByLocale(context, code);
                    Log.i(TAG, "default force resource:" + content);
                    sJson = new JSONObject(content);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            } else {
                try {
                    Log.i(TAG, "default init:" + sDefaultGameId);
                    String content = loadResourceByLanguageCode(context, sDefaultGameId);
                    Log.i(TAG, "default resource:" + content);
                    sJson = new JSONObject(content);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Makes the same choice as check but loads nothing, so it can report a language whose asset
     * was missing and replaced by English.
     */
    public static I18NItem getCurrentI18NItem() {
        if (!TextUtils.isEmpty(sForceLanguageCode)) {
            return I18NItem.getItemByLocale(sForceLanguageCode);
        }
        final String code = gameLanguageMap.get(sDefaultGameId);
        if (!TextUtils.isEmpty(code)) {
            return I18NItem.getItemByLocale(code);
        }
        if (!verifyGameId(sDefaultGameId)) {
            return I18NItem.EN;
        }
        // For a 10- or 11-character id, the characters at indexes 4 and 5 are the code passed to
        // getItemByCode.
        String language = sDefaultGameId.substring(4, 6);
        return I18NItem.getItemByCode(language);
    }

    /**
     * Passing null or an empty code turns forced mode off, and check then reloads the
     * game-id-based table into sJson.
     */
    public static void forceI18N(Context context, String languageCode) {
        sForceLanguageCode = languageCode;
        check(context);
    }

    private static boolean verifyGameId(String gameId) {
        if (TextUtils.isEmpty(gameId)) {
            return false;
        }
        int size = gameId.length();
        // Only the length is checked, which is enough for substring(4, 6) to stay in bounds.
        return size == 10 || size == 11;
    }

    private static String loadResourceByLocale(Context context, String locale) {
        I18NItem item = I18NItem.getItemByLocale(locale);
        String content = getResourceFromAssets(context, item.getFileName());
        // A missing or empty language file falls back to the English file; if that is also empty,
        // the caller's JSON parse fails.
        if (TextUtils.isEmpty(content)) {
            content = getResourceFromAssets(context, I18NItem.EN.getFileName());
        }
        return content;
    }

    private static String loadResourceByLanguageCode(Context context, String gameId) {
        if (!verifyGameId(gameId)) {
            return getResourceFromAssets(context, I18NItem.EN.getFileName());
        }
        String language = gameId.substring(4, 6);
        I18NItem item = I18NItem.getItemByCode(language);
        String content = getResourceFromAssets(context, item.getFileName());
        if (TextUtils.isEmpty(content)) {
            content = getResourceFromAssets(context, I18NItem.EN.getFileName());
        }
        return content;
    }

    public static String getString(String key) {
        if (!TextUtils.isEmpty(sForceLanguageCode)) {
            if (sForceJson == null) {
                Log.e(TAG, "please init i18n!");
                return "";
            }
            // optString gives an empty string for a key that is not in the table.
            return sForceJson.optString(key);
        } else {
            if (sJson == null) {
                Log.e(TAG, "please init i18n!");
                return "";
            }
            return sJson.optString(key);
        }
    }

    public static String getString(String key, Object... params) {
        if (!TextUtils.isEmpty(sForceLanguageCode)) {
            if (sForceJson == null) {
                Log.e(TAG, "please init i18n!");
                return "";
            }
            String str = sForceJson.optString(key);
            // Locale.US keeps number formatting the same on every device; a mismatch between the
            // stored pattern and params makes String.format throw.
            return String.format(Locale.US, str, params);
        } else {
            if (sJson == null) {
                Log.e(TAG, "please init i18n!");
                return "";
            }
            String str = sJson.optString(key);
            return String.format(Locale.US, str, params);
        }
    }

    private static String getResourceFromAssets(Context appContext, String path) {
        String result = "";

        try {
            InputStream input = appContext.getResources().getAssets().open(path);
            InputStreamReader isr = new InputStreamReader(input);
            BufferedReader br = new BufferedReader(isr);

            String line;
            do {
                line = br.readLine();
                if (line == null) {
                    return result;
                }
                // readLine strips line endings, so lines are joined without separators; this is
                // fine for JSON unless a string value spans lines.
                result += line;
            } while (true);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing asset, yields "", which callers treat as "try
            // English".
            return "";
        }
    }
}
