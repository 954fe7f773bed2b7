/*
 * Translates lists of texts, plain or named, through the translator's HTTP endpoint, and keeps the
 * answers in a process-wide cache. request and namedRequest parse the caller's JSON entity. They
 * answer from the map of cache(gameId) when every source text is there and no refresh is asked;
 * otherwise they hand the raw entity to post. post sends it and turns each outcome into one call
 * on an Answer. Its onData pairs the translations with the parsed texts and stores them in that
 * same map before the caller's callback runs.
 */
package com.garbelix.sdk.misc;

import android.text.TextUtils;

import com.garbelix.sdk.bean.GPCGeneralResponse;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.network.http.HTTPCallback;
import com.garbelix.sdk.service.network.http.HTTPClientImpl;
import com.garbelix.sdk.service.network.http.HTTPException;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.request.HTTPRequestBody;
import com.garbelix.sdk.service.network.http.request.HTTPRequestWriteListener;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;
import com.garbelix.sdk.service.request.general.LegacyServiceClient;
import com.garbelix.sdk.translate.GPCTranslationNamedSource;
import com.garbelix.sdk.translate.GPCTranslationSource;
import com.garbelix.sdk.translate.NamedTranslateCallback;
import com.garbelix.sdk.translate.TranslateCallback;
import com.garbelix.util.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The translator's form of TranslationService (beside the older form it inherits): the texts are
 * posted as JSON to the translator's URL with the languages in the query and the web SSO token as
 * bearer. Translations are kept for the process, per game and languages, under their source text;
 * a request whose texts are all kept is answered from them unless it asks for a refresh.
 */
public class TranslationServiceV2Imp extends TranslationServiceAGImp {
    public static final String TAG = "TranslationServiceV2Imp";

    /** game/source/target -> source text -> translation */
    private static final ConcurrentHashMap<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    /**
     * The parent keeps the languages, which are read here as sourceLanguage and targetLanguage and
     * shape both the cache scope and the query of post.
     */
    public TranslationServiceV2Imp(String gameId, String sourceLanguage, String targetLanguage) {
        super(gameId, sourceLanguage, targetLanguage);
    }

    @Override
    public void request(String gameId, String url, String entity, String header, int cache,
                        final TranslateCallback callback) {
        // A failed parse stops the loop, so for a malformed entity texts holds only the strings
        // read before the error; the request still goes out with the raw entity.
        final List<String> texts = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(entity);
            for (int index = 0; index < array.length(); index++) {
                texts.add(array.getString(index));
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "texts are not a JSON array of strings", e);
        }
        final Map<String, String> kept = cache(gameId);
        // cache is both the refresh flag and the refresh count: any value above 0 skips the cache
        // and is sent as refresh. An entity that yields no texts always goes to the server.
        // Example: texts [a, b] with both kept and cache 0 is answered from memory; with only a
        // kept, it is posted.
        if (cache <= 0 && !texts.isEmpty() && kept.keySet().containsAll(texts)) {
            // Duplicate texts collapse into one key of the ordered result.
            Map<String, String> result = new LinkedHashMap<>();
            for (String text : texts) {
                result.put(text, kept.get(text));
            }
            callback.onSuccessFromCache(result);
            return;
        }
        post(url, entity, header, cache, new Answer() {
            @Override
            public void onData(String data) throws JSONException {
                // Translations are matched to texts by position, and the loop stops at the shorter
                // list: texts [a, b, c] against [x, y] give {a=x, b=y}, and c is neither answered
                // nor kept. A parse error here is thrown to post, which reports it as "250103".
                JSONArray translations = new JSONArray(data);
                Map<String, String> result = new LinkedHashMap<>();
                for (int index = 0; index < texts.size() && index < translations.length(); index++) {
                    String translation = translations.getString(index);
                    result.put(texts.get(index), translation);
                    // Kept before the callback runs, so a request made from inside onSuccess
                    // already finds these texts in the cache.
                    kept.put(texts.get(index), translation);
                }
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(int httpCode, GPCException exception) {
                callback.onFailure(httpCode, exception);
            }
        });
    }

    @Override
    public void namedRequest(String gameId, String url, String entity, String header, int cache,
                             final NamedTranslateCallback callback) {
        // name -> source text, in the entity's order
        final Map<String, String> texts = new LinkedHashMap<>();
        // One object may hold several name/text pairs; a name seen again overwrites its text but
        // keeps its first position in the map.
        try {
            JSONArray array = new JSONArray(entity);
            for (int index = 0; index < array.length(); index++) {
                JSONObject pair = array.getJSONObject(index);
                Iterator<String> names = pair.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    texts.put(name, pair.getString(name));
                }
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "named texts are not a JSON array of objects", e);
        }
        final Map<String, String> kept = cache(gameId);
        // The cache is keyed by source text, not by name, so two names with the same text share
        // one kept translation, while the result is still keyed by name.
        if (cache <= 0 && !texts.isEmpty() && kept.keySet().containsAll(texts.values())) {
            Map<String, String> result = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : texts.entrySet()) {
                result.put(entry.getKey(), kept.get(entry.getValue()));
            }
            callback.onSuccessFromCache(result);
            return;
        }
        post(url, entity, header, cache, new Answer() {
            @Override
            public void onData(String data) throws JSONException {
                // Every name in the answer goes into the result, even one the request did not
                // send, but only names from the request are kept, under their source text.
                JSONObject translations = new JSONObject(data);
                Map<String, String> result = new LinkedHashMap<>();
                Iterator<String> names = translations.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    String translation = translations.getString(name);
                    result.put(name, translation);
                    if (texts.containsKey(name)) {
                        kept.put(texts.get(name), translation);
                    }
                }
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(int httpCode, GPCException exception) {
                callback.onFailure(httpCode, exception);
            }
        });
    }

    @Override
    public String generateCacheKeyForSingleText(List<GPCTranslationSource> sources) {
        // Returns "" for a null or empty list; otherwise only the first source's text makes the
        // key, whatever follows it.
        if (sources == null || sources.isEmpty()) {
            return "";
        }
        return sources.get(0).getText();
    }

    @Override
    public Map<String, String> convertToNamedResult(List<GPCTranslationNamedSource> sources,
                                                    Map<String, String> result) {
        // A source whose name has no translation, or an empty one, is left out, so the map can be
        // smaller than the list; a null list or result gives an empty map.
        Map<String, String> named = new LinkedHashMap<>();
        if (sources == null || result == null) {
            return named;
        }
        for (GPCTranslationNamedSource source : sources) {
            String translation = result.get(source.getName());
            if (!TextUtils.isEmpty(translation)) {
                named.put(source.getName(), translation);
            }
        }
        return named;
    }

    private Map<String, String> cache(String gameId) {
        // A null source language becomes empty, so game g translating from an unset source to en
        // uses scope "g//en". computeIfAbsent on the ConcurrentHashMap makes concurrent first
        // calls for one scope share a single map.
        String scope = gameId + "/" + (sourceLanguage == null ? "" : sourceLanguage) + "/" + targetLanguage;
        return CACHE.computeIfAbsent(scope, key -> new ConcurrentHashMap<>());
    }

    /**
     * Lets request and namedRequest read the data in their own shapes while post keeps one path
     * for transport, status and envelope errors.
     */
    private interface Answer {
        /** The "data" of a successful answer. */
        void onData(String data) throws JSONException;

        void onFailure(int httpCode, GPCException exception);
    }

    /**
     * Failures: no answer "3000"/"4000" (LegacyServiceClient), a status other than 200 "6000", an
     * error of the server its code, an answer that cannot be read "250103".
     */
    private void post(String url, String entity, final String ssoToken, int refreshCount, final Answer answer) {
        // source is sent only when set, target always (empty when null), and refresh only above 0:
        // refreshCount 2 adds refresh=2.
        Map<String, String> query = new HashMap<>();
        if (!TextUtils.isEmpty(sourceLanguage)) {
            query.put("source", sourceLanguage);
        }
        query.put("target", targetLanguage == null ? "" : targetLanguage);
        if (refreshCount > 0) {
            query.put("refresh", String.valueOf(refreshCount));
        }
        Map<String, String> headers = new HashMap<>();
        // The header argument of request and namedRequest arrives here as the token.
        headers.put("Authorization", "Bearer " + ssoToken);
        HTTPRequest request = new HTTPRequest.Builder()
                .url(url, query)
                .method("POST")
                .headers(headers)
                .headersDelegate(new GPCDefaultRequestHeaders())
                .body(new JSONBody(entity == null ? "" : entity))
                .build();
        new HTTPClientImpl().request(request).enqueue(new HTTPCallback() {
            @Override
            public void onResponse(HTTPRequest request, HTTPResponse response) {
                // A non-200 status is reported as "6000" over an exception named by the status, so
                // a 503 gives "6000" over "503"; the body is not read.
                if (response.getCode() != 200) {
                    answer.onFailure(response.getCode(), GPCException.exception("6000")
                            .underlyingException(GPCException.exception("" + response.getCode())));
                    return;
                }
                try {
                    // A failure to read the body or the general envelope, or a JSON error from
                    // onData, ends in the catch and is reported as "250103".
                    GPCGeneralResponse general = GPCGeneralResponse.generator(response.getBody().getString());
                    if (!general.isSuccess()) {
                        answer.onFailure(response.getCode(), general.createException());
                        return;
                    }
                    answer.onData(general.getData());
                } catch (Exception e) {
                    LogUtils.e(TAG, "", e);
                    answer.onFailure(response.getCode(), GPCException.exception("250103", "20"));
                }
            }

            @Override
            public void onConnectionError(HTTPRequest request, HTTPException exception) {
                // No HTTP answer arrived, so the code handed on is 0.
                answer.onFailure(0, LegacyServiceClient.transportException(exception));
            }
        });
    }

    private static class JSONBody extends HTTPRequestBody {
        private final byte[] bytes;

        JSONBody(String json) {
            // The length is counted in UTF-8 bytes, not characters: "é" counts as 2.
            bytes = json.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public long length() {
            return bytes.length;
        }

        @Override
        public void readBytes(OutputStream out, HTTPRequestWriteListener listener) throws IOException {
            // The body is written in one piece, so the listener hears only 100.
            out.write(bytes);
            if (listener != null) {
                listener.onWritePercent(100);
            }
        }

        @Override
        public String getContentType() {
            return "application/json; charset=UTF-8";
        }
    }
}
