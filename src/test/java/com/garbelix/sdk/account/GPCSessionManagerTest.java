/*
 * Tests GPCSessionManager against the SDK started by AccountTestSupport.start. quickCreate makes
 * the current session and stores it, so restoreAsCurrent after a fresh ModulesManager.init returns
 * an equal one. Verify times go in as epoch milliseconds and come out as local "yyyy-MM-dd
 * HH:mm:ss" text. Validity needs a known login type and a nonempty key; a change of user posts
 * session_has_been_invalid, and a key the server refuses posts session_has_been_expired. Observers
 * added through observe are recorded so tearDown can remove them from the shared notification
 * center, and the default time zone is put back because one test changes it.
 */
package com.garbelix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.GPCSDKConstant.GPCLoginType;
import com.garbelix.sdk.account.service.AccountServiceAGImpl;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.utils.common.GPCAppProfile;
import com.garbelix.sdk.utils.modules.DataCenterModule;
import com.garbelix.sdk.utils.modules.ModulesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GPCSessionManagerTest {

    /**
     * Read when the test instance is built, before any test body changes the default.
     */
    private final TimeZone defaultTimeZone = TimeZone.getDefault();
    private final List<GPCNotificationCenter.Observer> observers = new ArrayList<>();

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultTimeZone);
        for (GPCNotificationCenter.Observer observer : observers) {
            // Each observer is removed under both names, whichever one it was added under.
            ModulesManager.notificationCenter().removeObserver("session_has_been_expired", observer);
            ModulesManager.notificationCenter().removeObserver("session_has_been_invalid", observer);
        }
    }

    private List<GPCNotification> observe(String name) {
        final List<GPCNotification> posted = new ArrayList<>();
        // Appends every notification posted under the name; the test reads the list after the call
        // that should post.
        GPCNotificationCenter.Observer observer = posted::add;
        observers.add(observer);
        ModulesManager.notificationCenter().addObserver(name, observer);
        return posted;
    }

    private static String local(long epochMillis) {
        // Formats in the default time zone, so results follow TimeZone.setDefault; local(1) is the
        // epoch's second in that zone, e.g. "1970-01-01 00:00:00" in UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(epochMillis));
    }

    @Test
    public void quickCreateMakesTheCurrentSessionAndItSurvivesARestart() throws Exception {
        Application app = AccountTestSupport.start();

        // As the game hands its login to the SDK (HandlerMisc.onUpdateGrcSession).
        GPCSession session = GPCSessionManager.sharedInstance().quickCreate(
                GPCLoginType.GOOGLE_PLAY, "1001", "key-1", true, "1", "", "");

        assertSame(session, GPCSessionManager.sharedInstance().currentSession());
        assertTrue(session.isValid());

        // Starting the modules again and restoring yields a new object, so the fields checked
        // below came back from what quickCreate stored.
        ModulesManager.init(app, new GPCConfiguration(AccountTestSupport.GAME_ID));
        GPCSession restored = GPCSessionManager.sharedInstance().restoreAsCurrent();

        assertNotSame(session, restored);
        assertSame(restored, GPCSessionManager.sharedInstance().currentSession());
        assertEquals(GPCLoginType.GOOGLE_PLAY, restored.getLoginType());
        assertEquals("1001", restored.getUserId());
        assertEquals("key-1", restored.getAccesskey());
        assertTrue(restored.isHasBind());
        // The verify-time argument "1" is read as epoch millisecond 1, hence local(1).
        assertEquals(local(1), restored.getTimeToVerify());
    }

    @Test
    public void verifyTimesAreKeptInUtcAndHandedOutInTheLoginsLocalFormat() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Application app = AccountTestSupport.start();
        GPCSessionManager manager = GPCSessionManager.sharedInstance();

        // The login writes epoch milliseconds; it parses "yyyy-MM-dd HH:mm:ss" (local).
        long due = (System.currentTimeMillis() / 1000 + 2 * 3600) * 1000;
        GPCSession session = manager.quickCreate(GPCLoginType.GUEST, "7", "k", true,
                String.valueOf(due), null, null, null, false);
        assertEquals(local(due), session.getTimeToVerify());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(session.getTimeToVerify()).getTime(), due);
        // A refresh becomes due one hour before the verify time: a check one second earlier than
        // that says no, and a check at exactly due minus 3,600 s says yes.
        assertFalse(manager.shouldRefreshSession(new Date(due - 3600 * 1000 - 1000)));
        assertTrue(manager.shouldRefreshSession(new Date(due - 3600 * 1000)));

        // A session the older SDK stored (its keys, UTC time) is restored in local time.
        app.getSharedPreferences("igg_login_session", Context.MODE_PRIVATE).edit()
                .putString("loginType", "GUEST").putString("IGGId", "55").putString("accesskey", "old-key")
                .putString("timetoverify", "2030-01-01 00:00:00").commit();
        GPCSession older = manager.restoreAsCurrent();
        assertEquals("55", older.getUserId());
        assertTrue(older.isValid());
        // Stored midnight UTC shows as 09:00 in Asia/Tokyo, which is UTC+9.
        assertEquals("2030-01-01 09:00:00", older.getTimeToVerify());
    }

    @Test
    public void onlyATypedSessionWithAKeyIsValid() throws Exception {
        Application app = AccountTestSupport.start();
        GPCSessionManager manager = GPCSessionManager.sharedInstance();

        GPCSession nothing = manager.restoreAsCurrent();
        // Even with nothing stored, a non-null empty session is returned.
        assertNotNull(nothing);
        assertEquals(GPCLoginType.NONE, nothing.getLoginType());
        assertFalse(nothing.isValid());
        assertEquals("", nothing.getTimeToVerify());

        // An empty key makes the session invalid even with a known type.
        assertFalse(manager.quickCreate(GPCLoginType.GOOGLE_PLAY, "1", "", true, "", "", "").isValid());

        app.getSharedPreferences("igg_login_session", Context.MODE_PRIVATE).edit()
                .putString("loginType", "WECHAT").putString("accesskey", "k").commit();
        // A stored WECHAT type with a key still restores as invalid, and the next line shows no
        // refresh is asked for it.
        assertFalse(manager.restoreAsCurrent().isValid());
        assertFalse(manager.shouldRefreshSession(new Date()));
    }

    @Test
    public void modulesAndObserversHearOfANewUserAndALoginIsNoted() throws Exception {
        Application app = AccountTestSupport.start();
        GPCSessionManager manager = GPCSessionManager.sharedInstance();
        List<GPCNotification> invalidated = observe("session_has_been_invalid");

        // A renewed session is no login.
        GPCSession first = manager.quickCreate(GPCLoginType.GUEST, "1", "key-a", false, "", "", "", null);
        assertNull(new GPCAppProfile(app).getLastLoginTime());
        String firstSessionId = DataCenterModule.getSessionId();
        // The data-center session id is set as soon as the first session exists, and it is not the
        // access key.
        assertFalse(firstSessionId.isEmpty());
        assertNotEquals("key-a", firstSessionId);
        assertTrue(invalidated.isEmpty());

        // The seven-argument form with the same user and key records a login time, but it keeps
        // the data-center session id and posts nothing.
        manager.quickCreate(GPCLoginType.GUEST, "1", "key-a", false, "", "", "");
        assertNotNull(new GPCAppProfile(app).getLastLoginTime());
        assertEquals(firstSessionId, DataCenterModule.getSessionId());
        assertTrue(invalidated.isEmpty());

        // A different user id gives a new data-center session id and one invalid notice carrying
        // the previous session, user "1".
        manager.quickCreate(GPCLoginType.GUEST, "2", "key-b", false, "", "", "");
        assertNotEquals(firstSessionId, DataCenterModule.getSessionId());
        assertEquals(1, invalidated.size());
        assertEquals("1", ((GPCSession) invalidated.get(0).getObject()).getUserId());
        assertNotSame(first, manager.currentSession());
    }

    @Test
    public void aKeyTheServerRefusesReachesObserversAsAnExpiredSession() throws Exception {
        AccountTestSupport.start();
        GPCSession session = GPCSessionManager.sharedInstance().quickCreate(
                GPCLoginType.GUEST, "9", "unknown-key", false, "", "", "");
        List<GPCNotification> expired = observe("session_has_been_expired");
        AtomicReference<Object> answered = new AtomicReference<>();

        new AccountServiceAGImpl().requestBindingProfile(session.getAccesskey(), "",
                (exception, bindings) -> answered.set(exception));
        // The expired notice is checked only after the callback has run on the main looper, so it
        // must be posted by then.
        AccountTestSupport.await(() -> answered.get() != null);

        assertEquals(1, expired.size());
        assertSame(session, expired.get(0).getObject());
    }
}
