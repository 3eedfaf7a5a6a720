/*
 * Tests of the home screen's channel list. They cover the group layout, the new-content
 * indicators, pull to refresh online and offline, opening a channel into the TV screen, and
 * pending-upload rows with retry, delete and swipe. The network is switched on and off through the
 * shadow connectivity manager, and the original state is restored after each test. pull and swipe
 * send real touch sequences to the views, and uploads runs the queued upload services one after
 * another.
 */
package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.CloudChannel;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.PendingLipp;
import com.ixvetro.lipp.core.server.LippUploadIntentService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A fixed width, height and density gives the list laid-out rows and a known pixel size for the
 * gestures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityChannelsTest {

    /**
     * Both fields are read when the test instance is built. online is the network state before any
     * test changes it, and signOut puts it back.
     */
    private final ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    private final NetworkInfo online = network.getActiveNetworkInfo();

    @After
    public void signOut() {
        // The network is restored even when a test fails while offline, so the next test is not
        // left without a connection.
        shadowOf(network).setActiveNetworkInfo(online);
        Accounts.signOut();
    }

    @Test
    public void channelGroupsPullToRefreshOfflineAndAChannelOpensTV() throws Exception {
        LippUser me = Users.signUp("channels");
        MainActivity main = Home.open(null);
        RecyclerView list = main.findViewById(R.id.recycled_list_recycler);
        // the horizontal group (no label) in one row, then the "Topics" group: its label and a row per channel
        View group = Home.row(list, 0);
        assertFalse(Users.withText(group, "Recent").isEmpty());
        assertFalse(Users.withText(group, "Popular").isEmpty());
        String[] rows = {"TOPICS", "#funny", "Movies", "Following"};
        // Row i+1 must hold rows[i]. For example, i = 1 checks that row 2 holds "#funny".
        for (int i = 0; i < rows.length; i++) {
            assertFalse(rows[i], Users.withText(Home.row(list, i + 1), rows[i]).isEmpty());
        }
        // new lipps on #funny; Following is highlighted and, following nobody, has none
        assertEquals(View.VISIBLE, Home.row(list, 2).findViewById(R.id.channel_indicator).getVisibility());
        View following = Home.row(list, 4);
        assertEquals(View.GONE, following.findViewById(R.id.channel_indicator).getVisibility());
        assertEquals(ContextCompat.getColor(main, R.color.pink_lipp), ((TextView) following.findViewById(R.id.channel_title)).getCurrentTextColor());

        // following alice from elsewhere, a pull to refresh shows her lipps as new on Following
        Home.form(me, "user/u1/follow", "from=" + me.id);
        SwipeRefreshLayout refresh = main.findViewById(R.id.recycled_list_swipe_refresh);
        pull(refresh);
        Home.run(() -> !refresh.isRefreshing());
        // Row 4 is Following, the row that had no indicator before the refresh.
        Home.run(() -> Home.row(list, 4).findViewById(R.id.channel_indicator).getVisibility() == View.VISIBLE);

        // offline, the pull ends at once with the network message
        shadowOf(network).setActiveNetworkInfo(null);
        pull(refresh);
        // This is checked straight after the pull, with no waiting: offline, the refresh ends
        // within the same call.
        assertFalse(refresh.isRefreshing());
        Home.run(() -> main.getString(R.string.lipp_network_error).equals(Screens.snack(main)));
        shadowOf(network).setActiveNetworkInfo(online);

        // a channel opens TVActivity, which plays its feed
        JsonArray feed = Users.call(me, "GET", "channel/ch4", null).getAsJsonObject().getAsJsonObject("result").getAsJsonArray("list");
        List<String> ids = new ArrayList<>();
        for (JsonElement lipp : feed) {
            ids.add(lipp.getAsJsonObject().get("id").getAsString());
        }
        Users.videosOf(ids);
        JsonObject author = feed.get(0).getAsJsonObject().getAsJsonObject("author");
        // The author's name falls back to the username when displayName is JSON null.
        String name = author.get("displayName").isJsonNull() ? author.get("username").getAsString() : author.get("displayName").getAsString();
        Users.tap(Users.withText(list, "Movies").get(0));
        // peekNextStartedActivity leaves the intent queued, so Home.next can still take it
        // afterwards.
        assertEquals("ch4", ((CloudChannel) shadowOf(main).peekNextStartedActivity().getSerializableExtra("CloudChannel")).getId());
        TVActivity tv = (TVActivity) Home.next(main).get();
        Home.run(() -> name.contentEquals(((TextView) tv.findViewById(R.id.tv_author_display_name)).getText()));
    }

    @Test
    public void pendingUploadsShowTheirStateAndRetryDeleteOrSwipeAway() throws Exception {
        LippUser me = Users.signUp("pending");
        String tag = "pending" + System.nanoTime();
        // Both entries share one tag, so the server's lipp list can later be searched for it.
        PendingLipp failed = Home.pending(PendingLipp.STATE_ERROR, tag);
        PendingLipp waiting = Home.pending(PendingLipp.STATE_IDLE, tag);
        // offline, the upload service that the home screen starts leaves both as they are
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity main = Home.open(null);
        uploads();
        RecyclerView list = main.findViewById(R.id.recycled_list_recycler);
        assertRow(list, 0, "Publishing failed. Tap to retry.", R.color.red_lipp, false);
        assertRow(list, 1, "Waiting to publish…", R.color.blue_lipp, false);
        // back online, a pull brings the channels under them
        shadowOf(network).setActiveNetworkInfo(online);
        SwipeRefreshLayout refresh = main.findViewById(R.id.recycled_list_swipe_refresh);
        pull(refresh);
        // The count of 7 is the two pending rows plus five channel rows: the horizontal group, the
        // TOPICS label and three channels.
        Home.run(() -> list.getAdapter().getItemCount() == 7);

        // retry publishes the failed one: the server has it, the row says so and offers its ok button
        Users.tap(Home.row(list, 0).findViewById(R.id.pending_lipp_retry));
        uploads();
        // The row text changes once the retried upload has finished.
        Home.run(() -> "Published!".contentEquals(((TextView) Home.row(list, 0).findViewById(R.id.pending_lipp_text)).getText()));
        assertRow(list, 0, "Published!", R.color.blue_lipp, true);
        // The server's list of this user's lipps must now contain the tag.
        assertTrue(Users.call(me, "GET", "v2/user/" + me.id + "/lipps", null).toString().contains(tag));

        // a third one starts uploading while these rows show: three rows, then the channels
        PendingLipp third = Home.pending(PendingLipp.STATE_UPLOADING, tag);
        main.sendBroadcast(new Intent(LippUploadIntentService.ACTION_PENDINGLIPP_CHANGED));
        Home.run(() -> list.getAdapter().getItemCount() == 8);
        // The uploading row shows the flipper's second child, not its first.
        assertEquals(1, ((ViewSwitcher) Home.row(list, 2).findViewById(R.id.pending_lipp_view_flipper)).getDisplayedChild());
        // The five channel rows now sit at positions 3 to 7, below three pending rows.
        String[] below = {"Recent", "TOPICS", "#funny", "Movies", "Following"};
        for (int i = 0; i < below.length; i++) {
            assertFalse(below[i], Users.withText(Home.row(list, 3 + i), below[i]).isEmpty());
        }

        // the published row swipes away, its files and entry with it; delete takes the waiting one
        swipe(list, Home.row(list, 0));
        // The swipe removes the entry from the database as well as from the list.
        Home.run(() -> PendingLipp.getDAO(main).queryForId(failed.id) == null);
        Home.run(() -> list.getAdapter().getItemCount() == 7);
        // After the swipe, the waiting entry has moved up to row 0.
        Users.tap(Home.row(list, 0).findViewById(R.id.pending_lipp_delete));
        Home.run(() -> list.getAdapter().getItemCount() == 6);
        assertNull(PendingLipp.getDAO(main).queryForId(waiting.id));
        // Only the third entry remains, so it is first in the table.
        assertEquals(third.id, PendingLipp.getDAO(main).queryForAll().get(0).id);
    }

    /**
     * A done row shows only its ok button. Any other row shows retry and delete instead, and the
     * label's text and colour are checked against the given values.
     */
    private static void assertRow(RecyclerView list, int position, String text, int color, boolean done) throws Exception {
        View row = Home.row(list, position);
        TextView label = row.findViewById(R.id.pending_lipp_text);
        assertEquals(text, label.getText().toString());
        assertEquals(ContextCompat.getColor(list.getContext(), color), label.getCurrentTextColor());
        assertEquals(done ? View.VISIBLE : View.GONE, row.findViewById(R.id.pending_lipp_ok).getVisibility());
        assertEquals(done ? View.GONE : View.VISIBLE, row.findViewById(R.id.pending_lipp_retry).getVisibility());
        assertEquals(done ? View.GONE : View.VISIBLE, row.findViewById(R.id.pending_lipp_delete).getVisibility());
    }

    /** The device runs the upload services that the app started. */
    private static void uploads() throws Exception {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(LippUploadIntentService.class, service).create().handleIntent();
        }
    }

    /** A finger pulls the list down; the layout then calls its listener at the end of its release animation, which needs a drawn frame. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // All events share one down time, and each move advances the event time by one 16 ms
        // frame.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 60 px apart drag the finger from y = 10 to y = 610, 600 px in all.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 610, 0));
        // After the finger is released, the layout already reports refreshing, before the listener
        // runs.
        assertTrue(layout.isRefreshing());
        // The private mListener field is read by reflection and onRefresh is called directly,
        // standing in for the end of the animation. The field name must match the support
        // library's field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** A finger swipes the row to the right across the list. */
    private static void swipe(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        // The finger stays on the row's vertical centre for the whole swipe.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each step moves width/11. On a 720 px list, that is about 65 px a step, so the tenth
            // step ends near x = 674.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 20 + i * list.getWidth() / 11f, y, 0));
        }
        // Lifting the finger at 176 ms, 10 px from the right edge, ends an eleven-frame swipe
        // almost fully across the list.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
    }
}
