/*
 * Drives the lipp player screen under Robolectric and checks both what it shows and what the
 * server records. Helpers read server counters through the statically imported user helpers, wait
 * until the video view reports playing, and tap through lipps until the screen finishes, counting
 * those that played. Tests cover playing a channel and handing over to the next one, deleting,
 * liking, following, reporting through chains of dialogs, sharing, previewing a category video for
 * recording, and closing by drag. Each test signs up its own users, and the signed-in user is
 * signed out after every test.
 */
package com.ixvetro.lipp.activity;

import static com.ixvetro.lipp.activity.Users.*;
import static com.ixvetro.lipp.host.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.CloudCategory;
import com.ixvetro.lipp.core.model.CloudChannel;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.Lippable;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.host.TestHost;
import com.ixvetro.lipp.ui.videoview.TextureVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TVActivityTest {

    @After
    public void signOut() {
        Accounts.signOut();
    }

    private static Map<String, Integer> views(LippUser as, String channel) throws Exception {
        Map<String, Integer> views = new HashMap<>();
        // count=1000 asks for the whole channel in one request, so the map can be compared before
        // and after watching.
        for (JsonElement l : result(as, "channel/" + channel + "?count=1000").getAsJsonArray("list")) {
            views.put(id(l), l.getAsJsonObject().get("views").getAsInt());
        }
        return views;
    }

    private static int viewsOf(LippUser as, String lipp) throws Exception {
        return result(as, "lipp/" + lipp).get("views").getAsInt();
    }

    private static boolean plays(TVActivity tv) {
        return ((TextureVideoView) tv.findViewById(R.id.tv_video)).isPlaying();
    }

    /** Taps through the screen until it closes; gives the number of lipps that played. */
    private static int watchAll(TVActivity tv) throws Exception {
        int played = 0;
        while (!tv.isFinishing()) {
            // Waits for either the next lipp to play or the screen to finish; only the first case
            // is counted, and tapping the video area moves on.
            waitFor(() -> plays(tv) || tv.isFinishing());
            if (plays(tv)) {
                played++;
                tv.findViewById(R.id.tv_video_area).performClick();
            }
        }
        return played;
    }

    /** Opens one lipp by its id, as a notification does, and waits until it plays. */
    private static TVActivity openLipp(String id) throws Exception {
        // The video is provided before the screen opens so that waitFor below can see it play.
        videosOf(Collections.singleton(id));
        TVActivity tv = open(TVActivity.class, TVActivity.newIntent(app(), id, LippService.Source.ME_LIPPS));
        waitFor(() -> plays(tv));
        return tv;
    }

    @Test
    public void channelPlaysItsFeedPageAfterPageThenOpensTheNextChannel() throws Exception {
        LippUser author = signUp("tvauthor");
        // Eleven published lipps push the channel past ten entries, which the assertion on the
        // view map checks.
        for (int i = 0; i < 11; i++) {
            publish(author, "v1", "funny");
        }
        LippUser me = signUp("viewer");
        Map<String, Integer> before = views(me, "ch3");
        assertTrue(before.size() > 10);
        videosOf(before.keySet());
        MainActivity main = open(MainActivity.class, MainActivity.newIntent(app(), 0));
        waitFor(() -> shows(main, "#funny"));
        tap(row(main, "#funny"));
        // The intent is peeked rather than taken, so it is still available to hand the player's
        // result back to the main screen later.
        Intent opened = shadowOf(main).peekNextStartedActivity();
        TVActivity tv = (TVActivity) TestHost.openNext(main);

        // Every lipp in the channel has to play, matching the count of distinct ids read before.
        assertEquals(before.size(), watchAll(tv));
        // Polled because counters change on the server after playback; every lipp must have gained
        // at least one view.
        waitFor(() -> {
            Map<String, Integer> after = views(me, "ch3");
            return before.keySet().stream().allMatch(id -> after.get(id) > before.get(id));
        });
        // Returning the player's result to the main screen makes it start the following channel,
        // whose title is checked in the extra keyed by the CloudChannel class's simple name.
        shadowOf(main).receiveResult(opened, shadowOf(tv).getResultCode(), shadowOf(tv).getResultIntent());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("Movies", ((CloudChannel) next.getSerializableExtra(CloudChannel.class.getSimpleName())).getTitle());
    }

    /** Opens the signed-in user's lipps from the drawer, newest first, and waits until one plays. */
    private static TVActivity myLipps() throws Exception {
        MainActivity main = open(MainActivity.class, MainActivity.newIntent(app(), 0));
        ((NavigationView) main.findViewById(R.id.home_navigation)).getMenu().performIdentifierAction(R.id.action_my_lipp, 0);
        TVActivity tv = (TVActivity) TestHost.openNext(main);
        waitFor(() -> plays(tv));
        return tv;
    }

    @Test
    public void myLippsFromTheDrawerPlayAndOneOfThemIsDeleted() throws Exception {
        LippUser me = signUp("mine");
        String older = publish(me, "v2", "dance"), newer = publish(me, "v3", "dance");
        videosOf(Arrays.asList(older, newer));
        TVActivity tv = myLipps();
        assertTrue(tv.getActionMenuItem(R.id.action_delete).isVisible());
        // The delete applies to the lipp on screen; newer is the one the server stops serving,
        // after which its GET returns an error object.
        tv.onOptionsItemSelected(tv.getActionMenuItem(R.id.action_delete));
        waitFor(() -> call(me, "GET", "lipp/" + newer, null).has("error"));
        // After the deletion only the older lipp remains to play.
        assertEquals(1, watchAll(tv));
        assertEquals(older, id(results(me, "v2/user/" + me.id + "/lipps").get(0)));
        // The deleted flag in the result intent lets the caller know a lipp was removed.
        assertTrue(shadowOf(tv).getResultIntent().getBooleanExtra(TVActivity.RESULT_EXTRA_CLOUDLIPP_DELETED, false));
    }

    @Test
    public void aNextLippWhoseVideoCannotBeReadLeavesTheCurrentOnePlaying() throws Exception {
        LippUser me = signUp("unread");
        publish(me, "v2", "dance");
        // Only the newer lipp gets a readable video; the older one's video is never provided, so
        // advancing to it cannot read a file.
        videosOf(Collections.singleton(publish(me, "v3", "dance")));
        // tapped in the profile's lipps tab, as a list of lipps
        MainActivity main = open(MainActivity.class, MainActivity.newIntent(app(), MainActivity.TAB_PROFILE));
        RecyclerView lipps = ((ViewPager) main.findViewById(R.id.profile_viewpager)).getChildAt(0).findViewById(R.id.recycled_list_recycler);
        // The list needs both lipps before the first row is tapped.
        until(() -> lipps.getChildCount() > 1);
        tap(lipps.getChildAt(0));
        TVActivity tv = (TVActivity) TestHost.openNext(main);
        waitFor(() -> plays(tv));
        RecorderDevice.settle(); // the next lipp's download has ended
        // After the next lipp's download has ended, the screen is still open and the current lipp
        // keeps playing.
        assertFalse(tv.isFinishing());
        assertTrue(plays(tv));
    }

    @Test
    public void aLikeAnsweredAfterMovingOnLeavesTheNextLippAsItIs() throws Exception {
        LippUser me = signUp("mover");
        String older = publish(me, "v2", "dance"), newer = publish(me, "v3", "dance");
        videosOf(Arrays.asList(older, newer));
        TVActivity tv = myLipps();
        RecorderDevice.settle(); // the next lipp is downloaded
        View like = tv.findViewById(R.id.tv_bt_like);
        like.performClick();
        // Moves to the next lipp before the like reply arrives.
        tv.findViewById(R.id.tv_video_area).performClick();
        // The like button is re-enabled once the reply is handled, so waiting on it waits for the
        // reply.
        waitFor(like::isEnabled);
        // The like was recorded on the newer lipp, the one shown when it was tapped, while the
        // button now shows the next lipp as not liked.
        assertEquals(1, result(me, "lipp/" + newer).get("likes").getAsInt());
        assertFalse(like.isSelected());
    }

    @Test
    public void oneLippByIdFromANotificationPlaysWithItsCounters() throws Exception {
        LippUser me = signUp("owner");
        String id = publish(me, "v1", "funny");
        LauncherActivity.launchMyLipps(app(), id, LippService.Source.ME_LIPPS);
        // The launcher's started intent is taken and opened, so the player gets exactly what a
        // notification would start.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        videosOf(Collections.singleton(id));
        TVActivity tv = open(TVActivity.class, intent);
        // Waits until the single view has been counted on the server before reading the on-screen
        // counter.
        waitFor(() -> viewsOf(me, id) == 1);
        assertEquals("1 view", ((TextView) tv.findViewById(R.id.tv_views)).getText().toString());
        assertEquals(View.VISIBLE, tv.findViewById(R.id.tv_likes).getVisibility());
        assertEquals(1, watchAll(tv));
    }

    @Test
    public void likeThenUnlikeWhichHoldsAfterTheDrawerReloadedMe() throws Exception {
        String id = publish(signUp("liked"), "v1", "funny");
        LippUser me = signUp("liker");
        View like = openLipp(id).findViewById(R.id.tv_bt_like);
        like.performClick();
        waitFor(like::isEnabled);
        assertTrue(like.isSelected());
        // The server's liked list has the liker as its first entry.
        assertEquals(me.id, id(result(me, "lipp/" + id).getAsJsonArray("liked").get(0)));
        // the drawer reloads the signed-in user (here with a new name) as it opens
        call(me, "POST", "me", new FormBody.Builder().add("displayname", "Re Liker").build());
        MainActivity main = open(MainActivity.class, MainActivity.newIntent(app(), 0));
        ((DrawerLayout) main.findViewById(R.id.home_drawer)).openDrawer(GravityCompat.START, false);
        TextView name = ((NavigationView) main.findViewById(R.id.home_navigation)).getHeaderView(0).findViewById(R.id.header_profile_fullname);
        // Waiting for the new name confirms that the drawer has reloaded the signed-in user before
        // the lipp is opened again.
        waitFor(() -> "Re Liker".equals(name.getText().toString()));
        View liked = openLipp(id).findViewById(R.id.tv_bt_like);
        // The like is still shown after the reload.
        assertTrue(liked.isSelected());
        liked.performClick();
        waitFor(liked::isEnabled);
        assertFalse(liked.isSelected());
        assertEquals(0, result(me, "lipp/" + id).get("likes").getAsInt());
        // Reopening the lipp confirms the unlike holds as well.
        assertFalse(openLipp(id).findViewById(R.id.tv_bt_like).isSelected());
    }

    @Test
    public void followThenUnfollowTheAuthor() throws Exception {
        LippUser author = signUp("followed");
        String id = publish(author, "v1", "funny");
        LippUser me = signUp("follower");
        View follow = openLipp(id).findViewById(R.id.tv_bt_follow);
        follow.performClick();
        waitFor(follow::isEnabled);
        assertTrue(follow.isSelected());
        // The follower appears first in the author's followers list on the server.
        assertEquals(me.id, id(result(me, "user/" + author.id).getAsJsonArray("followers").get(0)));
        follow.performClick();
        waitFor(follow::isEnabled);
        assertFalse(follow.isSelected());
        assertEquals(0, result(me, "user/" + author.id).get("followersCount").getAsInt());
    }

    @Test
    public void categoryVideosPreviewTheirBestVariationAndOneIsUsedToRecord() throws Exception {
        LippUser me = signUp("previewer");
        // The server's best variation of video v2 is the lipp the preview should play, so its view
        // count is read before opening.
        String best = id(results(me, "video/v2/variations?limit=1").get(0));
        videosOf(Collections.singleton(best));
        int views = viewsOf(me, best);
        CloudCategory movies = new Gson().fromJson(result(me, "v2/list/c1"), CloudCategory.class);
        CategoryActivity category = open(CategoryActivity.class, CategoryActivity.newIntent(app(), movies, 0));
        waitFor(() -> shows(category, "music"));
        tap(row(category, "music"));
        Intent opened = shadowOf(category).peekNextStartedActivity();
        TVActivity tv = (TVActivity) TestHost.openNext(category);
        // The preview counts as a view of that variation: one more than before.
        waitFor(() -> plays(tv) && viewsOf(me, best) == views + 1);

        tv.findViewById(R.id.tv_bt_use_video).performClick();
        // Tapping use-video finishes the player with RESULT_USE_VIDEO.
        assertEquals(TVActivity.RESULT_USE_VIDEO, shadowOf(tv).getResultCode());
        // Feeding that result back makes the category screen start recording with video v2, passed
        // under the Lippable class name.
        shadowOf(category).receiveResult(opened, shadowOf(tv).getResultCode(), shadowOf(tv).getResultIntent());
        Intent record = shadowOf(category).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("v2", ((CloudLippVideo) record.getSerializableExtra(Lippable.class.getName())).getId());
    }

    /** Types into the dialog on screen and presses OK (or just OK when it has no field); gives its message. */
    private static String answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before pressing OK, since the press may dismiss this dialog and open
        // the next one.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        EditText field = field(dialog.getWindow().getDecorView());
        if (field != null) {
            field.setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the press triggers, so a following dialog is
        // already the latest one on return.
        ShadowLooper.idleMainLooper();
        return message;
    }

    private static EditText field(View view) {
        // Depth-first search that stops at the first EditText found; gives null when the tree has
        // none, as for a plain message dialog.
        EditText found = view instanceof EditText ? (EditText) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = field(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    @Test
    public void reportALippWithReasonDetailsAndEmail() throws Exception {
        String id = publish(signUp("reported"), "v1", "funny");
        signUp("reporter");
        TVActivity tv = openLipp(id);
        assertTrue(tv.getActionMenuItem(R.id.action_video_report).isVisible());
        // Choosing the other-reason report leads to two dialogs, one for details and one for the
        // email address.
        tv.onOptionsItemSelected(tv.getActionMenuItem(R.id.action_report_other));
        answer("This lipp copies my own video without asking me");
        answer("reporter@example.com");
        waitFor(() -> shows(tv, tv.getString(R.string.report_success)));
    }

    @Test
    public void reportRulesAskAgainForTooFewWordsAndABadEmailThenAVideoIsReported() throws Exception {
        LippUser me = signUp("critic");
        ArrayList<CloudLippVideo> videos = new ArrayList<>();
        // The category's videos are deserialized to build the preview list the player is opened
        // with.
        for (JsonElement hit : results(me, "v2/list/c3/videos")) {
            videos.add(new Gson().fromJson(hit, CloudLippVideo.class));
        }
        String best = id(results(me, "video/v3/variations?limit=1").get(0));
        videosOf(Collections.singleton(best));
        TVActivity tv = open(TVActivity.class, TVActivity.newIntent(app(), videos, "v3", LippService.Source.PREVIEW));
        waitFor(() -> plays(tv));
        tv.onOptionsItemSelected(tv.getActionMenuItem(R.id.action_report_ip));
        // Too few words: the details dialog comes back.
        answer("It is mine");
        // The dialog answered here carries the short-details message, confirming the repeat; its
        // empty answer is rejected too, so another details dialog follows.
        assertEquals(tv.getString(R.string.report_details_short), answer(""));
        answer("This video is a scene of my own film and nobody asked me");
        // The email prompt is answered with an invalid address.
        assertEquals(tv.getString(R.string.report_email_message), answer("no address"));
        // The next dialog shows the invalid-email error; answering it empty leads to one more
        // email dialog, answered validly below.
        assertEquals(tv.getString(R.string.error_email_invalid), answer(""));
        answer("critic@example.com");
        waitFor(() -> shows(tv, tv.getString(R.string.report_success)));
    }

    @Test
    public void shareALippHandsItsVideoToTheChosenApp() throws Exception {
        String id = publish(signUp("shared"), "v1", "funny");
        signUp("sharer");
        TVActivity tv = openLipp(id);
        tv.findViewById(R.id.tv_bt_share).performClick();
        ShareActivity share = (ShareActivity) TestHost.openNext(tv);
        share.findViewById(R.id.share_more).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT, and the shared video's URI is its
        // EXTRA_STREAM.
        Uri video = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // A file longer than zero bytes shows that a real video was handed over.
        assertTrue(new File(video.getPath()).length() > 0);
    }

    private static void drag(View view, int distance) {
        // A gesture at x=300 that starts at y=200 and ends distance pixels lower, with events 0,
        // 50 and 100 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 300, 200 + distance, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 300, 200 + distance, 0));
    }

    @Test
    public void draggingFarEnoughDownCloses() throws Exception {
        String id = publish(signUp("dragged"), "v1", "funny");
        signUp("dragger");
        TVActivity tv = openLipp(id);
        drag(tv.findViewById(R.id.tv_container), 100);
        // A 100 px drag leaves the screen open.
        assertFalse(tv.isFinishing());
        drag(tv.findViewById(R.id.tv_container), 700);
        // A 700 px drag closes it.
        assertTrue(tv.isFinishing());
    }
}
