package com.garbelix.sdk.account.socialcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.GPCSDKConstant.GPCLoginType;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.account.bean.GPCThirdPartyAuthorizationProfile;
import com.garbelix.sdk.account.service.AccountServiceAGImpl;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GPCSocialCircleTest {

    /**
     * Only the name is set; it is the network under which ids are looked up and registered.
     */
    private static final GPCAcceptedNetwork FACEBOOK = network("facebook");

    private static GPCAcceptedNetwork network(String name) {
        GPCAcceptedNetwork network = new GPCAcceptedNetwork();
        network.name = name;
        return network;
    }

    /** A guest of a device of its own whose facebook account is bound. */
    private static GPCSession facebookUser(String accountId, String name) throws Exception {
        // Gives the next guest a new device id, so the two friends the test makes are separate
        // users with their own ids.
        ModulesManager.deviceIdModule().resetDeviceRegisterIdWithUUID();
        GPCSession session = AccountTestSupport.loginNewGuest();
        AtomicReference<GPCException> bound = new AtomicReference<>();
        // The profile JSON's id is the facebook id that later lookups and registrations match
        // against.
        new AccountServiceAGImpl().bindToThirdPartyAccount(session.getAccesskey(), new GPCThirdPartyAuthorizationProfile(
                "facebook", "{\"id\":\"" + accountId + "\",\"name\":\"" + name + "\",\"token\":\"t\"}"),
                (e, userId, profile) -> bound.set(e));
        // Only completion is awaited here; the bind error itself is not checked.
        AccountTestSupport.await(() -> bound.get() != null);
        return session;
    }

    private static ArrayList<GPCAcceptedNetworkUser> users(String... ids) {
        ArrayList<GPCAcceptedNetworkUser> users = new ArrayList<>();
        for (String id : ids) {
            GPCAcceptedNetworkUser user = new GPCAcceptedNetworkUser();
            user.uniqueId = id;
            users.add(user);
        }
        return users;
    }

    /** What the listener was told: an exception and, for finding, the suggestions. */
    private static class Result implements GPCSocialCircleListener {
        /**
         * Success is reported as an exception whose isNone is true, so a non-null value marks the
         * end of any call.
         */
        final AtomicReference<GPCException> exception = new AtomicReference<>();
        List<GPCSocialCircleSuggestion> suggestions;

        @Override
        public void onFindingFinished(GPCException e, List<GPCSocialCircleSuggestion> list) {
            // Suggestions are stored before the exception, so once await sees the exception the
            // list is already in place.
            suggestions = list;
            exception.set(e);
        }

        @Override
        public void onRegisteringFinished(GPCException e) {
            exception.set(e);
        }

        Result await() throws InterruptedException {
            AccountTestSupport.await(() -> exception.get() != null);
            return this;
        }

        List<GPCSocialCircleSuggestion> find(GPCSocialCircle circle) throws InterruptedException {
            circle.findPeoplePlayerMayKnow(this);
            assertTrue(await().exception.get().isNone());
            return suggestions;
        }
    }

    /**
     * Wraps the list lookup and fails the test unless the error is none.
     */
    private static List<GPCAccountRelationship> find(GPCSocialCircle circle, List<String> ids) throws Exception {
        AtomicReference<Object[]> found = new AtomicReference<>();
        circle.findFriendsComeFrom(FACEBOOK).find(ids, (e, list) -> found.set(new Object[]{e, list}));
        AccountTestSupport.await(() -> found.get() != null);
        assertTrue(((GPCException) found.get()[0]).isNone());
        @SuppressWarnings("unchecked")
        List<GPCAccountRelationship> list = (List<GPCAccountRelationship>) found.get()[1];
        return list;
    }

    @Test
    public void friendsAreFoundSuggestedAndRegisteredOnce() throws Exception {
        AccountTestSupport.start();
        GPCSession bob = facebookUser("fb-bob", "Bob");
        GPCSession cid = facebookUser("fb-cid", "Cid");
        // A third device and guest is the player whose circle is tested.
        ModulesManager.deviceIdModule().resetDeviceRegisterIdWithUUID();
        AccountTestSupport.loginNewGuest();
        GPCSocialCircle circle = new GPCSocialCircle();

        // fb-nobody matches no account, so only two relationships come back.
        List<GPCAccountRelationship> found = find(circle, Arrays.asList("fb-bob", "fb-cid", "fb-nobody"));
        assertEquals(2, found.size());
        for (GPCAccountRelationship relationship : found) {
            // The relationship id is the facebook id, and the user id is the SDK user bound to it.
            assertEquals("fb-bob".equals(relationship.getRelationshipId()) ? bob.getUserId() : cid.getUserId(),
                    relationship.getUserId());
        }

        Result registered = new Result();
        circle.registerFriends(FACEBOOK, users("fb-bob", "fb-nobody"), registered);
        assertTrue(registered.await().exception.get().isNone());

        List<GPCSocialCircleSuggestion> suggestions = new Result().find(circle);
        // Only fb-bob has an account among the registered ids, so one suggestion is expected.
        assertEquals(1, suggestions.size());
        assertEquals(bob.getUserId(), suggestions.get(0).getUserId());
        assertEquals("facebook", suggestions.get(0).getConnections().get(0).getNetwork().name);
        assertEquals("Bob", suggestions.get(0).getConnections().get(0).getNickname());

        // Unchanged: the server answers 304 and the kept answer is used.
        List<GPCSocialCircleSuggestion> again = new Result().find(circle);
        // The repeated find sends if-none-match; the server then answers 304 and the earlier list
        // is reused.
        List<StandInServer.Request> asked = StandInServer.received("/friend/suggest/get");
        assertTrue(asked.get(asked.size() - 1).headers.containsKey("if-none-match"));
        assertEquals(bob.getUserId(), again.get(0).getUserId());

        // Friends registered before are not sent again.
        Result nothingNew = new Result();
        circle.registerFriends(FACEBOOK, users("fb-bob"), nothingNew);
        // Registering only friends already registered fails with 112006.
        assertEquals("112006", nothingNew.await().exception.get().getCode());
        Result oneNew = new Result();
        circle.registerFriends(FACEBOOK, users("fb-bob", "fb-cid"), oneNew);
        assertTrue(oneNew.await().exception.get().isNone());
        List<StandInServer.Request> sent = StandInServer.received("/friend/platform_friend/add");
        // Of fb-bob and fb-cid only fb-cid is new, so the form's platform_friends carries just it,
        // as a JSON array.
        assertEquals("[\"fb-cid\"]", sent.get(sent.size() - 1).form().get("platform_friends"));

        // Both registered friends are now suggested.
        assertEquals(2, new Result().find(circle).size());
    }

    @Test
    public void requestsWithoutIdsNetworkOrAKnownKeyFail() throws Exception {
        AccountTestSupport.start();
        GPCSocialCircle circle = new GPCSocialCircle();
        // The session's access key is one the server does not know.
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GUEST, "1", "unknown-key", false, "", "", "");

        AtomicReference<Object[]> found = new AtomicReference<>();
        circle.findFriendsComeFrom(FACEBOOK).find(Collections.<String>emptyList(), (e, list) -> found.set(new Object[]{e, list}));
        // No await is needed: an empty id list fails with 111119 before find returns.
        assertEquals("111119", ((GPCException) found.get()[0]).getCode());

        found.set(null);
        // The single-id form reaches the server, which refuses the unknown key with 111114 and no
        // list.
        circle.findFriendsComeFrom(FACEBOOK).find("fb-bob", (e, list) -> found.set(new Object[]{e, list}));
        AccountTestSupport.await(() -> found.get() != null);
        assertEquals("111114", ((GPCException) found.get()[0]).getCode());
        assertNull(found.get()[1]);

        Result noNetwork = new Result();
        circle.registerFriends(network(""), users("fb-bob"), noNetwork);
        // An empty network name is refused at once with 112005, also without an await.
        assertEquals("112005", noNetwork.exception.get().getCode());

        Result refused = new Result();
        circle.findPeoplePlayerMayKnow(refused);
        // The unknown key makes the suggestion request fail with 112007, and the suggestions stay
        // null.
        assertEquals("112007", refused.await().exception.get().getCode());
        assertNull(refused.suggestions);
    }
}
