package com.garbelix.sdk.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garbelix.sdk.GPCSDKConstant.GPCLoginType;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.account.ssotoken.GPCSSOToken;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.translate.service.TranslateListener;
import com.garbelix.sdk.utils.factory.MiscFactory;
import com.garbelix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GPCTranslatorTest {

    /**
     * Path prefix for plain-text requests, ending in the game id and a slash.
     */
    private static final String TEXTS = "/system/api/texts/translator/" + AccountTestSupport.GAME_ID + "/";
    /**
     * Path prefix for named-text requests.
     */
    private static final String PAIRS = "/system/api/keyvaluepairs/translator/" + AccountTestSupport.GAME_ID + "/";

    /** What the listener was told: "success", "cache" or "failure", and the value. */
    private static final class Answer implements GPCTranslatorListener {
        /**
         * Holds a {kind, value} pair, and a later callback overwrites an earlier one.
         */
        final AtomicReference<Object[]> told = new AtomicReference<>();

        @Override
        public void onSuccess(String translation) {
            told.set(new Object[]{"success", translation});
        }

        @Override
        public void onSuccess(Map<String, String> translations) {
            told.set(new Object[]{"success", translations});
        }

        @Override
        public void onSuccessFromCache(String translation) {
            told.set(new Object[]{"cache", translation});
        }

        @Override
        public void onSuccessFromCache(Map<String, String> translations) {
            told.set(new Object[]{"cache", translations});
        }

        @Override
        public void onFetchFailure(GPCException exception) {
            told.set(new Object[]{"failure", exception});
        }

        Object[] await() throws InterruptedException {
            // Waits until any callback has fired.
            AccountTestSupport.await(() -> told.get() != null);
            return told.get();
        }
    }

    /** The SDK started and a player logged in whose web SSO token is held. */
    private static void startWithToken(String ssoToken) throws Exception {
        AccountTestSupport.start();
        // Creates a guest session for user 300101 whose SSO token expires one hour (3,600,000 ms)
        // from now; the translator sends this token in its authorization header.
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GUEST, "300101", "ak-300101", false, "", "", "",
                new GPCSSOToken("ak-300101", ssoToken, System.currentTimeMillis() + 3600000));
    }

    private static GPCTranslator translator(String target) {
        GPCTranslator translator = new GPCTranslator();
        // Every translator here translates from English, and only the target varies.
        translator.setSourceLanguage("en");
        translator.setTargetLanguage(target);
        return translator;
    }

    /**
     * Builds an insertion-ordered map from alternating keys and values, so ("a","1","b","2") gives
     * {a=1, b=2}; an odd count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void textsAndNamedTextsAreAnsweredCachedAndRefreshed() throws Exception {
        startWithToken("sso-translator");
        GPCTranslator translator = translator("fr");
        // A baseline so that only this test's text requests are counted.
        int texts = StandInServer.received(TEXTS).size();

        Answer answer = new Answer();
        translator.translateTexts(Arrays.asList(new GPCTranslationSource("Hello"), new GPCTranslationSource("Bye")), answer);
        // Both texts come back in one map keyed by the original text.
        assertEquals(Arrays.asList("success", map("Hello", "[fr] Hello", "Bye", "[fr] Bye")), Arrays.asList(answer.await()));
        StandInServer.Request request = StandInServer.received(TEXTS).get(texts);
        assertEquals("Bearer sso-translator", request.headers.get("authorization"));
        // The batch body is the JSON array of the source texts in their order.
        assertEquals("[\"Hello\",\"Bye\"]", request.bodyString());

        // Kept: no request.
        answer = new Answer();
        translator.translateText(new GPCTranslationSource("Hello"), answer);
        // Hello was stored by the batch call, so onSuccessFromCache answers it.
        assertEquals(Arrays.asList("cache", "[fr] Hello"), Arrays.asList(answer.await()));
        assertEquals(texts + 1, StandInServer.received(TEXTS).size());

        // A refresh asks again and its answer is kept.
        answer = new Answer();
        translator.refreshTranslateTextWithCount(new GPCTranslationSource("Hello"), 2, answer);
        assertEquals(Arrays.asList("success", "[fr #2] Hello"), Arrays.asList(answer.await()));
        // The refresh count travels as the refresh query parameter of the second text request.
        assertEquals("2", StandInServer.received(TEXTS).get(texts + 1).query.get("refresh"));
        answer = new Answer();
        translator.translateText(new GPCTranslationSource("Hello"), answer);
        // The refreshed translation replaced the earlier cached one.
        assertEquals(Arrays.asList("cache", "[fr #2] Hello"), Arrays.asList(answer.await()));

        // Named texts come back under their names; once all are kept they answer from the cache.
        List<GPCTranslationNamedSource> named = Arrays.asList(new GPCTranslationNamedSource("title", "Hello"),
                new GPCTranslationNamedSource("body", "Good night"));
        // A baseline for named-text requests.
        int pairs = StandInServer.received(PAIRS).size();
        answer = new Answer();
        translator.translateNamedTexts(named, answer);
        assertEquals(Arrays.asList("success", map("title", "[fr] Hello", "body", "[fr] Good night")),
                Arrays.asList(answer.await()));
        // Named texts are sent as one single-key object per name, in list order.
        assertEquals("[{\"title\":\"Hello\"},{\"body\":\"Good night\"}]",
                StandInServer.received(PAIRS).get(pairs).bodyString());
        answer = new Answer();
        translator.translateNamedTexts(named, answer);
        assertEquals(Arrays.asList("cache", map("title", "[fr] Hello", "body", "[fr] Good night")),
                Arrays.asList(answer.await()));
        // The second named call never reached the server.
        assertEquals(pairs + 1, StandInServer.received(PAIRS).size());

        // Another target language is not served from the French cache.
        answer = new Answer();
        // A new translator targeting "de" gets a fresh server answer.
        translator("de").translateText(new GPCTranslationSource("Hello"), answer);
        assertEquals(Arrays.asList("success", "[de] Hello"), Arrays.asList(answer.await()));
    }

    @Test
    public void failuresReachTheListenerAsPublicCodes() throws Exception {
        startWithToken("sso-translator-2");
        // The server refuses a request without a target language (3000): 250101 over it.
        Answer answer = new Answer();
        // An empty target language makes the server refuse the request.
        translator("").translateText(new GPCTranslationSource("Where"), answer);
        // Index 1 of the recorded pair holds the exception passed to onFetchFailure.
        GPCException exception = (GPCException) answer.await()[1];
        assertEquals("250101", exception.getCode());
        // The server's own code stays readable as the base error code beneath the public one.
        assertEquals("3000", exception.getBaseErrorCode());

        // A token the server does not know (4000): 250102.
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GUEST, "300102", "ak-300102", false, "", "", "",
                new GPCSSOToken("ak-300102", "forged", System.currentTimeMillis() + 3600000));
        answer = new Answer();
        // This failure is checked on the named-text path, so both request kinds are shown mapping
        // server errors to public codes.
        translator("fr").translateNamedTexts(Arrays.asList(new GPCTranslationNamedSource("q", "Where")), answer);
        exception = (GPCException) answer.await()[1];
        assertEquals("250102", exception.getCode());
        assertEquals("4000", exception.getBaseErrorCode());
    }

    @Test
    public void theOlderFormTranslatesOverTheGateway() throws Exception {
        startWithToken("sso-translator-3");
        AtomicReference<Object[]> told = new AtomicReference<>();
        // The older service from MiscFactory takes the game id, source en and target it, and
        // receives the SSO token and a JSON array of texts as arguments.
        MiscFactory.getTranslationService(AccountTestSupport.GAME_ID, "en", "it").translate("sso-translator-3",
                "[\"Cheers\"]", 0, 15, 0, new TranslateListener() {
                    @Override
                    public void onTranslated(List<HashMap<String, String>> results) {
                        told.set(new Object[]{results, null});
                    }

                    @Override
                    public void onFailed(GPCException exception) {
                        told.set(new Object[]{null, exception});
                    }
                });
        // Waits for either callback; the pair holds the results or the exception.
        AccountTestSupport.await(() -> told.get() != null);
        assertNull(told.get()[1]);
        HashMap<String, String> expected = new HashMap<>();
        // Each result maps "t" to the translation and "l" to the source language given above.
        expected.put("t", "[it] Cheers");
        expected.put("l", "en");
        assertEquals(Arrays.asList(expected), told.get()[0]);
    }
}
