package com.garbelix.sdk.translate;

import android.text.TextUtils;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.translate.service.TranslationService;
import com.garbelix.sdk.utils.factory.MiscFactory;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GPC translator class.
 *
 * <p>How to Use:
 *
 * <ul>
 *   <li>1. Call {@link GPCTranslator#setSourceLanguage(String)} and
 *       {@link GPCTranslator#setTargetLanguage(String)} to set the languages.
 *   <li>2. Call {@link GPCTranslator#translateText(GPCTranslationSource, GPCTranslatorListener)}
 *       method to start a translation for {@link GPCTranslationSource} object on the server.
 *   <li>3. Call {@link GPCTranslator#translateTexts(java.util.List, GPCTranslatorListener)} method
 *       to start translation for {@link GPCTranslationSource} object list on the server.
 *   <li>4. Call {@link GPCTranslator#translateNamedTexts(java.util.List, GPCTranslatorListener)}
 *       method to start translation for {@link GPCTranslationNamedSource} object list on the
 *       server.
 * </ul>
 *
 * <p>Depends on the Session module.
 */
public class GPCTranslator {
  private static final String TAG = "GPCTranslator";

  private String sourceLanguage;
  private String targetLanguage;

  private int timeout;

  /**
   * Gets source language.
   *
   * @return sourceLanguage
   */
  public String getSourceLanguage() {
    return sourceLanguage;
  }

  /**
   * Gets target language.
   *
   * @return targetLanguage
   */
  public String getTargetLanguage() {
    return targetLanguage;
  }

  /**
   * Gets request timeout, 5000 ms when none was set.
   *
   * @return timeout in ms.
   */
  public int getTimeout() {
    if (0 == timeout) {
      timeout = 5 * 1000;
    }
    LogUtils.i(TAG, "" + timeout);
    return timeout;
  }

  /**
   * Requests the translation of named texts again with the given cache value.
   *
   * @param texts Named texts to translate.
   * @param cache Cache value passed on to the translation request.
   * @param listener Asynchronous callback for the translation results.
   */
  public void refreshTranslateNamedTextsWithCount(
      List<GPCTranslationNamedSource> texts, int cache, GPCTranslatorListener listener) {
    if (cache <= 0) {
      LogUtils.w(TAG, "count is less than 0");
    }
    requestNamedTextsTranslation(texts, cache, listener);
  }

  /**
   * Requests the translation of a single text again with the given cache value.
   *
   * @param text Text to translate.
   * @param cache Cache value passed on to the translation request.
   * @param listener Asynchronous callback for the translation result.
   */
  public void refreshTranslateTextWithCount(
      GPCTranslationSource text, int cache, GPCTranslatorListener listener) {
    if (cache <= 0) {
      LogUtils.w(TAG, "count is less than 0");
    }
    requestTextTranslation(text, cache, listener);
  }

  /**
   * Requests the translation of a list of texts again with the given cache value.
   *
   * @param texts Texts to translate.
   * @param cache Cache value passed on to the translation request.
   * @param listener Asynchronous callback for the translation results.
   */
  public void refreshTranslateTextsWithCount(
      List<GPCTranslationSource> texts, int cache, GPCTranslatorListener listener) {
    if (cache <= 0) {
      LogUtils.w(TAG, "count is less than 0");
    }
    requestTextsTranslation(texts, cache, listener);
  }

  /**
   * Set the language to be translated from.
   *
   * @param lang source language code.
   */
  public void setSourceLanguage(String lang) {
    this.sourceLanguage = lang;
  }

  /**
   * Set the destination language, the language to which the translation will be made.
   *
   * @param targetLanguage target language code.
   */
  public void setTargetLanguage(String targetLanguage) {
    this.targetLanguage = targetLanguage;
  }

  /**
   * Sets the timeout in ms of the translation request.
   *
   * @param timeout trans timeout time.
   */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  /**
   * Start the translation of named texts.
   *
   * @param texts Named texts to translate.
   * @param listener Asynchronous callback for the translation results.
   */
  public void translateNamedTexts(
      List<GPCTranslationNamedSource> texts, GPCTranslatorListener listener) {
    requestNamedTextsTranslation(texts, 0, listener);
  }

  /**
   * Translate a single text.
   *
   * @param text Text to translate.
   * @param listener Asynchronous callback for the translation result.
   */
  public void translateText(GPCTranslationSource text, GPCTranslatorListener listener) {
    requestTextTranslation(text, 0, listener);
  }

  /**
   * Translate a list of texts.
   *
   * @param texts Texts to translate.
   * @param listener Asynchronous callback for the translation results.
   */
  public void translateTexts(List<GPCTranslationSource> texts, GPCTranslatorListener listener) {
    requestTextsTranslation(texts, 0, listener);
  }

  /**
   * Sends every source text as one JSON string array; the result map is handed to the listener as
   * is, so callers match entries by the keys the service returns.
   */
  private void requestTextsTranslation(
      final List<GPCTranslationSource> sources, final int cache, final GPCTranslatorListener listener) {
    // A missing target language is only logged; the request still goes out with a null or empty
    // target.
    if (TextUtils.isEmpty(targetLanguage)) {
      LogUtils.w(TAG, "targetLanguage is null, Did you call setSourceLanguage?");
    }
    // The game id is read once here, before the token fetch, so the URL and the service lookup use
    // the same value even if the configuration changes meanwhile.
    final String gameId = GPCConfigurationManager.sharedInstance().configuration().getGameId();
    GPCSessionManager.sharedInstance()
        .currentSession()
        .requestSSOTokenForWeb(
            "GPCSDK_TRANSLATION",
            new GPCSessionManager.FetchTokenCallback() {
              @Override
              public void onFetchSuccess(final String ssoToken) {
                String temUrl = GPCAPIV2Client.getInstance().getSystemServerHostAddress();
                final String url = temUrl + "/api/texts/translator" + '/' + gameId + '/';

                TranslationService translationService =
                    MiscFactory.getTranslationService(gameId, sourceLanguage, targetLanguage);
                String diyHeader = ssoToken;
                // A leading "Bearer " prefix is stripped, since the service receives the bare
                // token; a null token is passed through unchanged.
                if (diyHeader != null && diyHeader.startsWith("Bearer ")) {
                  diyHeader = diyHeader.substring(7);
                }
                // On a JSON failure the body is an empty string, not null, and the request is
                // still sent.
                String entity = buildTextsJson(sources);
                final String header = diyHeader;
                translationService.request(
                    gameId,
                    url,
                    entity,
                    header,
                    cache,
                    new TranslateCallback() {
                      @Override
                      public void onSuccess(Map<String, String> result) {
                        // A null or empty map from a network success is reported as failure
                        // "250103"/"20", the same code used for server 5000/5001 errors.
                        if (result != null && result.size() != 0) {
                          listener.onSuccess(result);
                        } else {
                          GPCException exception = GPCException.exception("250103", "20");
                          listener.onFetchFailure(exception);
                        }
                      }

                      @Override
                      public void onSuccessFromCache(Map<String, String> result) {
                        // Cached results skip the emptiness check and reach the listener as they
                        // are.
                        listener.onSuccessFromCache(result);
                      }

                      @Override
                      public void onFailure(int httpCode, GPCException gpcException) {
                        // Every failure is mapped to the public error codes before the listener
                        // sees it; httpCode is not used.
                        GPCException exception = convertException(gpcException);
                        listener.onFetchFailure(exception);
                      }
                    });
              }

              @Override
              public void onFetchFailure(GPCException exception) {
                listener.onFetchFailure(exception);
              }
            });
  }

  /**
   * Wraps the single text in a one-element list so the service can build the cache key the same
   * way as for lists.
   */
  private void requestTextTranslation(
      final GPCTranslationSource text, final int cache, final GPCTranslatorListener listener) {
    if (TextUtils.isEmpty(targetLanguage)) {
      LogUtils.w(TAG, "targetLanguage is null, Did you call setSourceLanguage?");
    }
    final List<GPCTranslationSource> sources = new ArrayList<>();
    sources.add(text);
    final String gameId = GPCConfigurationManager.sharedInstance().configuration().getGameId();
    GPCSessionManager.sharedInstance()
        .currentSession()
        .requestSSOTokenForWeb(
            "GPCSDK_TRANSLATION",
            new GPCSessionManager.FetchTokenCallback() {
              @Override
              public void onFetchSuccess(final String ssoToken) {
                String temUrl = GPCAPIV2Client.getInstance().getSystemServerHostAddress();
                final String url = temUrl + "/api/texts/translator/" + gameId + '/';

                TranslationService translationService =
                    MiscFactory.getTranslationService(gameId, sourceLanguage, targetLanguage);
                // The key is computed before the request and reused in both success paths to pick
                // this text out of the returned map.
                final String cacheKey = translationService.generateCacheKeyForSingleText(sources);
                String diyHeader = ssoToken;
                if (diyHeader != null && diyHeader.startsWith("Bearer ")) {
                  diyHeader = diyHeader.substring(7);
                }
                String entity = buildSingleTextJson(text);
                final String header = diyHeader;
                translationService.request(
                    gameId,
                    url,
                    entity,
                    header,
                    cache,
                    new TranslateCallback() {
                      @Override
                      public void onSuccess(Map<String, String> result) {
                        // A missing key or an empty translation counts as failure "250103"/"20". A
                        // null map would throw here.
                        String resultText = result.get(cacheKey);
                        if (TextUtils.isEmpty(resultText)) {
                          GPCException exception = GPCException.exception("250103", "20");
                          listener.onFetchFailure(exception);
                          return;
                        }
                        listener.onSuccess(resultText);
                      }

                      @Override
                      public void onSuccessFromCache(Map<String, String> result) {
                        // The cached value may be null if the key is absent; unlike the network
                        // path, it is not turned into a failure.
                        String resultText = result.get(cacheKey);
                        listener.onSuccessFromCache(resultText);
                      }

                      @Override
                      public void onFailure(int httpCode, GPCException gpcException) {
                        GPCException exception = convertException(gpcException);
                        listener.onFetchFailure(exception);
                      }
                    });
              }

              @Override
              public void onFetchFailure(GPCException exception) {
                listener.onFetchFailure(exception);
              }
            });
  }

  /**
   * Named texts go to the key-value endpoint, so each result can be mapped back to its name.
   */
  private void requestNamedTextsTranslation(
      final List<GPCTranslationNamedSource> namedSources,
      final int cache,
      final GPCTranslatorListener listener) {
    if (TextUtils.isEmpty(targetLanguage)) {
      LogUtils.w(TAG, "targetLanguage is null, Did you call setSourceLanguage?");
    }
    // Copies the caller's list so later changes to it cannot alter the names used to rebuild the
    // result after the asynchronous reply.
    final List<GPCTranslationNamedSource> tmpList = new ArrayList<>(namedSources);
    // The service is resolved before the token fetch with the languages set at call time; the
    // callbacks then use that instance.
    final TranslationService translationService =
        MiscFactory.getTranslationService(
            GPCConfigurationManager.sharedInstance().configuration().getGameId(),
            sourceLanguage,
            targetLanguage);
    GPCSessionManager.sharedInstance()
        .currentSession()
        .requestSSOTokenForWeb(
            "GPCSDK_TRANSLATION",
            new GPCSessionManager.FetchTokenCallback() {
              @Override
              public void onFetchSuccess(final String ssoToken) {
                // Unlike the other two requests, the game id is read again inside the callback, so
                // it may differ from the one used for the service lookup.
                String gameId =
                    GPCConfigurationManager.sharedInstance().configuration().getGameId();
                String temUrl = GPCAPIV2Client.getInstance().getSystemServerHostAddress();

                final String url = temUrl + "/api/keyvaluepairs/translator/" + gameId + '/';
                String entity = buildNamedTextsJson(tmpList);
                String diyHeader = ssoToken;
                if (diyHeader != null && diyHeader.startsWith("Bearer ")) {
                  diyHeader = diyHeader.substring(7);
                }
                final String header = diyHeader;
                translationService.namedRequest(
                    gameId,
                    url,
                    entity,
                    header,
                    cache,
                    new NamedTranslateCallback() {
                      @Override
                      public void onSuccess(Map<String, String> result) {
                        // Converts the raw reply back into a name-to-translation map using the
                        // copied source list; a null or empty result becomes failure
                        // "250103"/"20".
                        Map<String, String> namedTranslate =
                            translationService.convertToNamedResult(tmpList, result);
                        if (namedTranslate == null || namedTranslate.size() == 0) {
                          GPCException exception = GPCException.exception("250103", "20");
                          listener.onFetchFailure(exception);
                          return;
                        }
                        listener.onSuccess(namedTranslate);
                      }

                      @Override
                      public void onSuccessFromCache(Map<String, String> result) {
                        listener.onSuccessFromCache(result);
                      }

                      @Override
                      public void onFailure(int httpCode, GPCException gpcException) {
                        GPCException exception = convertException(gpcException);
                        listener.onFetchFailure(exception);
                      }
                    });
              }

              @Override
              public void onFetchFailure(GPCException exception) {
                listener.onFetchFailure(exception);
              }
            });
  }

  /**
   * Codes "250104" and "250103" are already public codes and pass through unchanged. Any other
   * code is wrapped as the underlying cause. Server codes 4000 and 6000 map to "250102"/"32", 5000
   * and 5001 map to "250103"/"20", and everything else maps to "250101"/"10".
   */
  private GPCException convertException(GPCException exception) {
    if ("250104".equals(exception.getCode())) {
      return exception;
    }
    if ("250103".equals(exception.getCode())) {
      return exception;
    }
    // The underlying exception keeps only the original code as a string, not its message.
    GPCException gpcException = GPCException.exception("" + exception.getCode());

    switch (exception.getCodeInteger()) {
      case 6000:
      case 4000:
        exception = GPCException.exception("250102", "32").underlyingException(gpcException);
        break;
      case 5000:
      case 5001:
        exception = GPCException.exception("250103", "20").underlyingException(gpcException);
        break;
      default:
        exception = GPCException.exception("250101", "10").underlyingException(gpcException);
        break;
    }
    return exception;
  }

  private String buildNamedTextsJson(List<GPCTranslationNamedSource> texts) {
    try {
      int size = texts.size();
      JSONArray jsonArray = new JSONArray();
      for (int index = 0; index < size; ++index) {
        JSONObject jsonObject = new JSONObject();
        GPCTranslationNamedSource namedSource = texts.get(index);
        // Each entry becomes its own single-key object, e.g. name "title" with text "Hi" gives
        // [{"title":"Hi"}]. A duplicate name stays a separate array element and is not
        // overwritten.
        jsonObject.put(namedSource.getName(), namedSource.getText());
        jsonArray.put(jsonObject);
      }
      // Logs the full request body at debug level, including user text.
      LogUtils.d(TAG, "jsonArray.toString():" + jsonArray.toString());
      return jsonArray.toString();
    } catch (Exception e) {
      LogUtils.e(TAG, "", e);
    }
    return "";
  }

  private String buildTextsJson(List<GPCTranslationSource> sources) {

    try {
      int size = sources.size();
      JSONArray jsonArray = new JSONArray();
      for (int index = 0; index < size; ++index) {
        jsonArray.put(sources.get(index).getText());
      }
      return jsonArray.toString();
    } catch (Exception e) {
      LogUtils.e(TAG, "", e);
    }
    return "";
  }

  private String buildSingleTextJson(GPCTranslationSource text) {
    try {
      JSONArray jsonArray = new JSONArray();
      jsonArray.put(text.getText());
      LogUtils.d(TAG, "texts:" + jsonArray.toString());
      return jsonArray.toString();
    } catch (Exception e) {
      LogUtils.e(TAG, "", e);
    }
    return "";
  }
}
