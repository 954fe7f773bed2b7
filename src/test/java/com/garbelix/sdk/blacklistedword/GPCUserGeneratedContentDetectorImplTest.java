/*
 * Sends contents through GPCUserGeneratedContentDetectorImpl and checks what comes back under the
 * user's policy, under the game's tactics, and when the gateway refuses the request. detect passes
 * every content with the same type and payload. It collects each callback's error or result in the
 * order the callbacks come, then waits until there is one entry per content. detectOne takes the
 * first entry as a result. detections counts the requests StandInServer got on the detect route,
 * which shows whether a content reached the server at all. A new detector is built after each
 * policy change.
 */
package com.garbelix.sdk.blacklistedword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.blacklistedword.GPCUserGeneratedContentConst.GPCUserGeneratedContentDetectSuggestion;
import com.garbelix.sdk.blacklistedword.GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.standin.AppConfigRoutes;
import com.garbelix.standin.FeatureRoutes;
import com.garbelix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPCUserGeneratedContentDetectorImplTest {

    private static final String APP_ID = "chat";

    /** The results (or errors) of the contents, in the order they came. */
    private static List<Object> detect(GPCUserGeneratedContentDetectorImpl detector, String... contents)
            throws InterruptedException {
        List<Object> results = new ArrayList<>();
        for (String content : contents) {
            // The data id comes from the content's length, so "hello" gives "data-5" and contents
            // of equal length share an id. A callback whose error isOccurred adds the error
            // instead of the result, which is why the list holds Object.
            detector.detect(content, "data-" + content.length(), "text", "payload",
                    (e, result) -> results.add(e.isOccurred() ? e : result));
        }
        // The wait ends once one entry per content has arrived, errors included, so an empty or
        // refused content still lets detect return.
        AccountTestSupport.await(() -> results.size() == contents.length);
        return results;
    }

    private static GPCUserGeneratedContentDetectResult detectOne(GPCUserGeneratedContentDetectorImpl detector,
                                                                 String content) throws InterruptedException {
        // If the first entry is a GPCException, the cast throws ClassCastException and the test
        // fails.
        return (GPCUserGeneratedContentDetectResult) detect(detector, content).get(0);
    }

    private static int detections() {
        return StandInServer.received("/ugc/c/detect").size();
    }

    @Test
    public void contentIsCheckedUnderTheUsersPolicyInTheOrderItWasSent() throws Exception {
        AccountTestSupport.start();
        String userId = AccountTestSupport.loginNewGuest().getUserId();
        GPCUserGeneratedContentDetectorImpl detector =
                new GPCUserGeneratedContentDetectorImpl(APP_ID, AccountTestSupport.GAME_ID, null);

        // Normal policy: the server checks each content, and the results come in order.
        List<Object> results = detect(detector, "hello there", "anyone want to trade cards?", "what a scam");
        // The three entries are asserted by position, so this also checks that the callbacks come
        // in the order the contents were sent.
        assertEquals(GPCUserGeneratedContentDetectSuggestion.Pass, ((GPCUserGeneratedContentDetectResult) results.get(0)).getSuggestion());
        GPCUserGeneratedContentDetectResult review = (GPCUserGeneratedContentDetectResult) results.get(1);
        assertEquals(GPCUserGeneratedContentDetectSuggestion.Review, review.getSuggestion());
        assertEquals("anyone want to trade cards?", review.getContent());
        // The detector's first constructor argument comes back as the result's scenario, and the
        // payload argument comes back as its payload.
        assertEquals(APP_ID, review.getScenario());
        assertEquals("payload", review.getPayload());
        assertEquals("contains \"trade\"", review.getDetails().get(0).reason);
        assertEquals(GPCUserGeneratedContentDetectSuggestion.Block, ((GPCUserGeneratedContentDetectResult) results.get(2)).getSuggestion());

        // Strict policy: what needs review is blocked.
        FeatureRoutes.setUserPolicy(userId, "strict");
        GPCUserGeneratedContentDetectorImpl strict =
                new GPCUserGeneratedContentDetectorImpl(APP_ID, AccountTestSupport.GAME_ID, null);
        // The same word that drew Review under the normal policy draws Block here.
        assertEquals(GPCUserGeneratedContentDetectSuggestion.Block, detectOne(strict, "trade?").getSuggestion());

        // No policy: the content passes at once, unchecked.
        FeatureRoutes.setUserPolicy(userId, "none");
        GPCUserGeneratedContentDetectorImpl none =
                new GPCUserGeneratedContentDetectorImpl(APP_ID, AccountTestSupport.GAME_ID, null);
        // This is the request count before the check; an equal count after it means the content
        // never reached the server.
        int checked = detections();
        GPCUserGeneratedContentDetectResult passed = detectOne(none, "what a scam");
        assertEquals(GPCUserGeneratedContentDetectSuggestion.Pass, passed.getSuggestion());
        assertEquals(checked, detections());
    }

    @Test
    public void theGameTacticsEmptyContentAndRefusedRequests() throws Exception {
        AccountTestSupport.start();
        String userId = AccountTestSupport.loginNewGuest().getUserId();
        FeatureRoutes.setUserPolicy(userId, "none");

        // The game's tactics replace the user's policy.
        GPCUserGeneratedContentDetectorImpl checked = new GPCUserGeneratedContentDetectorImpl(APP_ID,
                AccountTestSupport.GAME_ID, type -> GPCUserGeneratedContentPolicyType.Normal);
        // The user's policy is none, yet the lambda returning Normal gets the scam content
        // blocked, so the tactics take the place of the policy.
        assertEquals(GPCUserGeneratedContentDetectSuggestion.Block, detectOne(checked, "what a scam").getSuggestion());

        // An empty content ends in a GPCException rather than a result, with the code asserted
        // below.
        GPCException empty = (GPCException) detect(checked, "").get(0);
        assertEquals("381206", empty.getCode());

        // A request the gateway refuses (its clock is far off) carries the gateway's code.
        AppConfigRoutes.setClockOffset(2 * 3600 * 1000L);
        try {
            GPCException refused = (GPCException) detect(checked, "hello").get(0);
            assertEquals("381205", refused.getCode());
            // The refused request's own code is the detector's, while getBaseErrorCode carries the
            // code the gateway gave.
            assertEquals("80000001", refused.getBaseErrorCode());
        } finally {
            AppConfigRoutes.setClockOffset(0);
        }
    }
}
