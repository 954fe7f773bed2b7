/*
 * Loads localized UI strings from JSON asset files, choosing the language either from a forced
 * locale or from the two-character code at index 4 to 5 of a game id. State is static and has two
 * paths: sGameId with sJson for normal use, and sForceLocale with sForceJson for forced use. Once
 * sForceLocale is non-empty, getCurrentI18NItem, getString and init all take the forced path. init
 * or forceI18N must run before getString, or it logs an error and returns "".
 */
package com.garbelix.sdk.i18n;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.garbelix.util.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class GPCI18NHelper {
  private static final String TAG = "GPCI18NHelper";

  /**
   * Merged strings for the language of sGameId, set by load.
   */
  private static JSONObject sJson;

  private static String sGameId = "";

  private static String sForceGameId = "";

  private static String sForceLocale = "";

  private static JSONObject sForceJson;

  /**
   * Only ids of length 10 or 11 pass, which also makes the substring(4, 6) calls that follow a
   * check safe.
   */
  private static boolean verifyGameId(String gameId) {
    if (TextUtils.isEmpty(gameId)) {
      return false;
    }
    if (gameId.length() == 10 || gameId.length() == 11) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The locale must be set before init so init takes the forced branch; an empty locale leaves the
   * normal game-id path in use.
   */
  public static void forceI18N(Context context, String gameId, String locale) {
    sForceGameId = gameId;
    sForceLocale = locale;
    init(context, gameId);
  }

  public static GPCI18NItem getCurrentI18NItem() {
    if (!TextUtils.isEmpty(sForceLocale)) {
      return GPCI18NItem.getItemByLocale(sForceLocale);
    } else if (!verifyGameId(sGameId)) {
      return GPCI18NItem.EN;
    } else {
      return GPCI18NItem.getItemByCode(sGameId.substring(4, 6));
    }
  }

  private static JSONObject getJSONByGameId(Context context, String gameId) {
    if (!verifyGameId(gameId)) {
      return loadResourceByI18NItem(context, GPCI18NItem.EN);
    } else {
      return loadResourceByI18NItem(context, GPCI18NItem.getItemByCode(gameId.substring(4, 6)));
    }
  }

  private static JSONObject getJSONByLocale(Context context, String locale) {
    return loadResourceByI18NItem(context, GPCI18NItem.getItemByLocale(locale));
  }

  /**
   * 根据项目结构拆分成不同的模块 加载模块多语言数据
   */
  private static JSONObject loadResourceByI18NItem(Context context, GPCI18NItem i18NItem) {
    JSONObject result = new JSONObject();
    // Module files merge in the order getModuleResourcePath returns them, so a later file
    // overwrites a key that an earlier one also defines.
    for (String path : i18NItem.getModuleResourcePath()) {
      try {
        // An unreadable asset yields "", which fails to parse, so that module is logged and
        // skipped while the rest still merge.
        JSONObject resource = new JSONObject(getResourceFromAssets(context, path));
        Iterator<String> iterator = resource.keys();
        while (iterator.hasNext()) {
          String key = iterator.next();
          Object value = resource.get(key);
          result.put(key, value);
        }
      } catch (Exception e) {
        LogUtils.e(TAG, "mergeResource error", e);
      }
    }
    return result;
  }

  /**
   * Joins lines without separators, and returns "" if reading fails at any point, because result
   * is only set after the whole file is read.
   */
  private static String getResourceFromAssets(Context context, String fileName) {
    String result = "";
    try {
      AssetManager assetManager = context.getResources().getAssets();
      InputStreamReader inputStreamReader = new InputStreamReader(assetManager.open(fileName));
      BufferedReader bufReader = new BufferedReader(inputStreamReader);
      String line = "";
      StringBuilder Result = new StringBuilder();
      while ((line = bufReader.readLine()) != null) {
        Result.append(line);
      }
      result = Result.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  public static String getString(String key) {
    if (!TextUtils.isEmpty(sForceLocale)) {
      if (sForceJson == null) {
        Log.e(TAG, "please force init i18n!");
        return "";
      }
      // A missing key gives "", since optString returns an empty string.
      return sForceJson.optString(key);
    } else {
      if (sJson == null) {
        Log.e(TAG, "please init i18n!");
        return "";
      }
      return sJson.optString(key);
    }
  }

  public static String getString(String key, Object... objs) {
    if (!TextUtils.isEmpty(sForceLocale)) {
      if (sForceJson == null) {
        Log.e(TAG, "please force init i18n!");
        return "";
      }
      String format = sForceJson.optString(key);
      // Locale.US keeps number formatting the same on every device; a missing key formats to "".
      return String.format(Locale.US, format, objs);
    } else {
      if (sJson == null) {
        Log.e(TAG, "please init i18n!");
        return "";
      }
      String format = sJson.optString(key);
      return String.format(Locale.US, format, objs);
    }
  }

  /**
   * The forced branch reloads on every call. In the normal branch the first call loads even an
   * invalid id, which then falls back to English. Later calls ignore invalid ids and reload only
   * when the language code changes.
   */
  public static void init(Context context, String gameId) {
    if (!TextUtils.isEmpty(sForceLocale)) {
      /**强制初始化*/
      try {
        Log.i(TAG, "force init:" + sForceLocale);
        sForceJson = getJSONByLocale(context, sForceLocale);
        Log.i(TAG, "force resource:" + sForceJson);
      } catch (Exception e) {
        Log.e(TAG, e.getMessage());
      }
    } else {
      /**正常初始化,如果当前已经初始化成功，则不用再做操作*/
      if (TextUtils.isEmpty(sGameId)) {
        /**首次需要加载多语言资源*/
        load(context, gameId);
      } else {
        if (!verifyGameId(gameId)) {
          /**游戏ID无效,就什么都不做*/
          return;
        }
        String language = gameId.substring(4, 6);
        // A change of language code, or a stored id that is not valid, reloads; another game id
        // with the same code keeps the current strings.
        if (verifyGameId(sGameId) && language.equals(sGameId.substring(4, 6))) {
          Log.i(TAG, "i18n init finish");
          /**已经初始化成功了*/
          return;
        }
        load(context, gameId);
      }
    }
  }

  private static void load(Context context, String gameId) {
    try {
      Log.i(TAG, "i18n tools init");
      // The id is stored before loading, so later init calls treat the helper as initialized even
      // if the load went wrong.
      sGameId = gameId;
      Log.i(TAG, "game id :" + gameId);
      sJson = getJSONByGameId(context, gameId);
      Log.i(TAG, "resource:" + sJson);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }
}
