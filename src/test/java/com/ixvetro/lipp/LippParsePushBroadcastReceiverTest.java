/*
 * Tests LippParsePushBroadcastReceiver, which is registered at runtime for the three Parse push
 * actions. push() broadcasts a push's JSON under KEY_PUSH_DATA and drains the main looper. open()
 * sends an open push with a target, and opened() returns the last activity it started and clears
 * the rest. Each target has the form "kind/argument". The tests check the screen and extras each
 * one leads to, the home-tab fallbacks for missing or unknown content, and the launcher when no
 * user is signed in. tab() and extra() read intent extras by type, whatever their keys.
 */
package com.ixvetro.lipp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.ixvetro.lipp.activity.CategoryActivity;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.activity.MainActivity;
import com.ixvetro.lipp.activity.OtherProfileActivity;
import com.ixvetro.lipp.activity.RecordActivity;
import com.ixvetro.lipp.activity.TVActivity;
import com.ixvetro.lipp.activity.fragment.ContestFragment;
import com.ixvetro.lipp.core.model.CloudCategory;
import com.ixvetro.lipp.core.model.CloudChannel;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.host.TestHost;
import com.parse.ParsePushBroadcastReceiver;

import java.io.Serializable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LippParsePushBroadcastReceiverTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The receiver as the manifest declares it (this host routes no manifest receivers). */
    @Before
    public void declareReceiver() {
        IntentFilter filter = new IntentFilter(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE);
        filter.addAction(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
        filter.addAction(ParsePushBroadcastReceiver.ACTION_PUSH_DELETE);
        // Registered again for each test on the application context.
        app.registerReceiver(new LippParsePushBroadcastReceiver(), filter);
    }

    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void aPushShowsItsNotificationAndEachTargetOpensItsScreen() throws Exception {
        Accounts.signUp("psh");
        // A receive action should post a notification rather than start a screen.
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, new JSONObject()
                .put("title", "Lipp").put("alert", "carla liked your lipp").put("target", "mylipp/l3"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Lipp", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("carla liked your lipp", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a tap on it
        shown.contentIntent.send();
        // Sending the notification's content intent starts the target screen, which opened()
        // collects.
        Intent lipp = opened();
        assertEquals(TVActivity.class.getName(), lipp.getComponent().getClassName());
        // "l3" comes from the part of the target after the slash.
        assertEquals("l3", extra(lipp, String.class));
        assertEquals(LippService.Source.ME_LIPPS, extra(lipp, LippService.Source.class));

        // The four home targets open MainActivity with a tab index: discover 1, me 3, channels 0,
        // community 2.
        assertEquals(1, tab(open("discover")));
        assertEquals(3, tab(open("me")));
        assertEquals(0, tab(open("channels")));
        Intent community = open("community");
        assertEquals(2, tab(community));
        // The community intent is also built into a real MainActivity, to check that it ends up
        // showing the ContestFragment.
        Activity home = Robolectric.buildActivity(MainActivity.class, community).setup().get();
        TestHost.waitFor(() -> shownFragment(home) instanceof ContestFragment);

        // not cached here: fetched from the server
        Intent category = open("category/c3");
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        // The title comes from the server's reply for c3.
        assertEquals("Animals", extra(category, CloudCategory.class).getTitle());
        Intent recorder = open("recorder/v2");
        assertEquals(RecordActivity.class.getName(), recorder.getComponent().getClassName());
        assertTrue(extra(recorder, CloudLippVideo.class).getThumbnail().endsWith("/media/v2.jpg"));

        Intent profile = open("profile/u3");
        assertEquals(OtherProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u3", extra(profile, CloudUser.class).id);
        // Everything after the first slash is taken whole, slashes and query included, as the
        // channel link.
        Intent channel = open("channel/http://localhost:8765/channel/ch2?page=1&count=10");
        assertEquals(TVActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("http://localhost:8765/channel/ch2?page=1&count=10", extra(channel, CloudChannel.class).getLink());
        Intent web = open("web/https://example.com/news?id=4");
        // A web target opens an ACTION_VIEW intent for the URL rather than a screen of the app.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.com/news?id=4"), web.getData());
    }

    @Test
    public void unknownOrMissingContentFallsBackToAHomeTabAndNoUserToTheApp() throws Exception {
        Accounts.signUp("psf");
        // An unknown category or video falls back to tab 1, a channel without a link to tab 0, and
        // mylipp or profile without an id to tab 3.
        assertEquals(1, tab(open("category/c404")));
        assertEquals(1, tab(open("recorder/v404")));
        assertEquals(0, tab(open("channel")));
        assertEquals(3, tab(open("mylipp")));
        assertEquals(3, tab(open("profile")));

        Accounts.signOut();
        // With no user signed in, the open push must start only LauncherActivity, which the
        // assertNull below confirms.
        push(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN, new JSONObject().put("alert", "news").put("target", "profile/u3"));
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**** PUSHES ****/

    /** The device's part: the push as the Parse SDK hands it to the app's receiver. */
    private void push(String action, JSONObject data) {
        // setPackage keeps the broadcast within this app.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data.toString()));
        // Runs the receiver before returning, so the caller can read what it did.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens a push with this target and gives the screen it started (the last of a task stack). */
    private Intent open(String target) throws Exception {
        push(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN, new JSONObject().put("alert", "news").put("target", target));
        return opened();
    }

    private Intent opened() throws Exception {
        // Polls because some targets start their screen only after a server reply.
        TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // the host gives the latest first
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Drains the older starts so the next open() sees only its own.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        return last;
    }

    private static int tab(Intent home) {
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Assumes the home intent carries exactly one Integer extra, the tab index.
        return extra(home, Integer.class);
    }

    /** The intent's one extra of this type, whatever its key. */
    private static <T extends Serializable> T extra(Intent intent, Class<T> type) {
        // Stays null when no extra matches; the assertion fails when two match.
        T found = null;
        for (String key : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            if (type.isInstance(value)) {
                assertNull("two extras of " + type, found);
                found = type.cast(value);
            }
        }
        return found;
    }

    private static Fragment shownFragment(Activity home) {
        // Returns the first fragment that is added and not hidden, or null before any is, so
        // waitFor keeps polling.
        for (Fragment f : ((MainActivity) home).getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }
}
