package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TVActivityTest {

    @After
    public void signOut() {
        Users.signOut();
    }

    private static Map<String, Integer> views(LippUser as, String path) throws Exception {
        Map<String, Integer> views = new HashMap<>();
        for (JsonElement l : Users.call(as, "GET", path, null).getAsJsonObject().getAsJsonObject("result").getAsJsonArray("list")) {
            views.put(l.getAsJsonObject().get("id").getAsString(), l.getAsJsonObject().get("views").getAsInt());
        }
        return views;
    }

    /** Taps through the screen until it closes; gives the number of lipps that played. */
    private static int watchAll(TVActivity tv) throws Exception {
        TextureVideoView video = tv.findViewById(R.id.tv_video);
        int played = 0;
        while (!tv.isFinishing()) {
            TestHost.waitFor(() -> video.isPlaying() || tv.isFinishing());
            if (video.isPlaying()) {
                played++;
                tv.findViewById(R.id.tv_video_area).performClick();
            }
        }
        return played;
    }

    @Test
    public void channelPlaysItsFeedPageAfterPageThenOpensTheNextChannel() throws Exception {
        LippUser author = Users.signUp("tvauthor");
        for (int i = 0; i < 11; i++) {
            Users.publish(author, "v1", "funny");
        }
        LippUser me = Users.signUp("viewer");
        Map<String, Integer> before = views(me, "channel/ch3?count=1000");
        assertTrue(before.size() > 10);
        Users.videosOf("CloudLipp", before.keySet());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
        View root = main.getWindow().getDecorView();
        TestHost.waitFor(() -> !Users.withText(root, "#funny").isEmpty());
        Users.tap(Users.withText(root, "#funny").get(0));
        Intent opened = shadowOf(main).peekNextStartedActivity();
        TVActivity tv = (TVActivity) TestHost.openNext(main);

        assertEquals(before.size(), watchAll(tv));
        Map<String, Integer> after = views(me, "channel/ch3?count=1000");
        for (String id : before.keySet()) {
            assertTrue(id, after.get(id) > before.get(id));
        }

        shadowOf(main).receiveResult(opened, shadowOf(tv).getResultCode(), shadowOf(tv).getResultIntent());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("Movies", ((CloudChannel) next.getSerializableExtra(CloudChannel.class.getSimpleName())).getTitle());
    }

    @Test
    public void myLippsFromTheDrawerPlayAndOneOfThemIsDeleted() throws Exception {
        LippUser me = Users.signUp("mine");
        String older = Users.publish(me, "v2", "dance"), newer = Users.publish(me, "v3", "dance");
        Users.videosOf("CloudLipp", java.util.Arrays.asList(older, newer));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
        ((NavigationView) main.findViewById(R.id.home_navigation)).getMenu().performIdentifierAction(R.id.action_my_lipp, 0);
        Intent opened = shadowOf(main).peekNextStartedActivity();
        TVActivity tv = (TVActivity) TestHost.openNext(main);
        TextureVideoView video = tv.findViewById(R.id.tv_video);
        TestHost.waitFor(video::isPlaying);

        MenuItem delete = tv.getActionMenuItem(R.id.action_delete);
        assertTrue(delete.isVisible());
        tv.onOptionsItemSelected(delete);
        TestHost.waitFor(() -> Users.call(me, "GET", "lipp/" + newer, null).getAsJsonObject().has("error"));
        assertEquals(1, watchAll(tv));
        assertEquals(1, Users.call(me, "GET", "v2/user/" + me.id + "/lipps", null).getAsJsonObject().getAsJsonArray("results").size());
        assertTrue(shadowOf(tv).getResultIntent().getBooleanExtra(TVActivity.RESULT_EXTRA_CLOUDLIPP_DELETED, false));
    }

    /** Opens one lipp by its id, as a notification does, and waits until it plays. */
    private static TVActivity openLipp(String id) throws Exception {
        Users.videosOf("CloudLipp", java.util.Collections.singleton(id));
        TVActivity tv = Robolectric.buildActivity(TVActivity.class, TVActivity.newIntent(RuntimeEnvironment.getApplication(), id, LippService.Source.ME_LIPPS)).setup().get();
        TestHost.waitFor(((TextureVideoView) tv.findViewById(R.id.tv_video))::isPlaying);
        return tv;
    }

    private static JsonObject lipp(LippUser as, String id) throws Exception {
        return Users.call(as, "GET", "lipp/" + id, null).getAsJsonObject().getAsJsonObject("result");
    }

    @Test
    public void oneLippByIdFromANotificationPlaysWithItsCounters() throws Exception {
        LippUser me = Users.signUp("owner");
        String id = Users.publish(me, "v1", "funny");
        LauncherActivity.launchMyLipps(RuntimeEnvironment.getApplication(), id, LippService.Source.ME_LIPPS);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TVActivity.class.getName(), intent.getComponent().getClassName());
        Users.videosOf("CloudLipp", java.util.Collections.singleton(id));
        TVActivity tv = Robolectric.buildActivity(TVActivity.class, intent).setup().get();
        TestHost.waitFor(() -> lipp(me, id).get("views").getAsInt() == 1);
        assertEquals("1 view", ((TextView) tv.findViewById(R.id.tv_views)).getText().toString());
        assertEquals(View.VISIBLE, tv.findViewById(R.id.tv_likes).getVisibility());
        assertEquals(View.GONE, tv.findViewById(R.id.tv_bt_follow).getVisibility());
        assertEquals(1, watchAll(tv));
    }

    @Test
    public void likeThenUnlike() throws Exception {
        String id = Users.publish(Users.signUp("liked"), "v1", "funny");
        LippUser me = Users.signUp("liker");
        TVActivity tv = openLipp(id);
        View like = tv.findViewById(R.id.tv_bt_like);
        like.performClick();
        TestHost.waitFor(like::isEnabled);
        assertTrue(like.isSelected());
        assertEquals(me.id, lipp(me, id).getAsJsonArray("liked").get(0).getAsJsonObject().get("id").getAsString());
        like.performClick();
        TestHost.waitFor(like::isEnabled);
        assertFalse(like.isSelected());
        assertEquals(0, lipp(me, id).get("likes").getAsInt());
    }

    @Test
    public void anUnlikeHoldsAfterTheDrawerReloadedMe() throws Exception {
        String id = Users.publish(Users.signUp("relike"), "v1", "funny");
        LippUser me = Users.signUp("reliker");
        View like = openLipp(id).findViewById(R.id.tv_bt_like);
        like.performClick();
        TestHost.waitFor(like::isEnabled);
        Users.call(me, "POST", "me", new FormBody.Builder().add("displayname", "Re Liker").build());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
        ((DrawerLayout) main.findViewById(R.id.home_drawer)).openDrawer(GravityCompat.START, false);
        TextView name = ((NavigationView) main.findViewById(R.id.home_navigation)).getHeaderView(0).findViewById(R.id.header_profile_fullname);
        TestHost.waitFor(() -> "Re Liker".equals(name.getText().toString()));
        View liked = openLipp(id).findViewById(R.id.tv_bt_like);
        assertTrue(liked.isSelected());
        liked.performClick();
        TestHost.waitFor(liked::isEnabled);
        assertFalse(openLipp(id).findViewById(R.id.tv_bt_like).isSelected());
    }

    @Test
    public void followThenUnfollowTheAuthor() throws Exception {
        LippUser author = Users.signUp("followed");
        String id = Users.publish(author, "v1", "funny");
        LippUser me = Users.signUp("follower");
        TVActivity tv = openLipp(id);
        View follow = tv.findViewById(R.id.tv_bt_follow);
        follow.performClick();
        TestHost.waitFor(follow::isEnabled);
        assertTrue(follow.isSelected());
        JsonArray followers = Users.call(me, "GET", "user/" + author.id, null).getAsJsonObject().getAsJsonObject("result").getAsJsonArray("followers");
        assertEquals(me.id, followers.get(0).getAsJsonObject().get("id").getAsString());
        follow.performClick();
        TestHost.waitFor(follow::isEnabled);
        assertFalse(follow.isSelected());
        assertEquals(0, Users.call(me, "GET", "user/" + author.id, null).getAsJsonObject().getAsJsonObject("result").get("followersCount").getAsInt());
    }

    @Test
    public void categoryVideosPreviewTheirBestVariationAndOneIsUsedToRecord() throws Exception {
        LippUser me = Users.signUp("previewer");
        Map<String, String> best = new HashMap<>();
        for (String video : new String[]{"v1", "v2"}) {
            JsonArray variations = Users.call(me, "GET", "video/" + video + "/variations?limit=1", null).getAsJsonObject().getAsJsonArray("results");
            best.put(video, variations.get(0).getAsJsonObject().get("id").getAsString());
        }
        Users.videosOf("CloudLipp", best.values());
        int views = lipp(me, best.get("v2")).get("views").getAsInt();
        CloudCategory movies = new Gson().fromJson(Users.call(me, "GET", "v2/list/c1", null).getAsJsonObject().get("result"), CloudCategory.class);
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, CategoryActivity.newIntent(RuntimeEnvironment.getApplication(), movies, 0)).setup().get();
        View root = category.getWindow().getDecorView();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        TestHost.waitFor(() -> !Users.withText(root, "music").isEmpty());
        Users.tap(Users.withText(root, "music").get(0));
        Intent opened = shadowOf(category).peekNextStartedActivity();
        TVActivity tv = (TVActivity) TestHost.openNext(category);
        TestHost.waitFor(((TextureVideoView) tv.findViewById(R.id.tv_video))::isPlaying);
        TestHost.waitFor(() -> lipp(me, best.get("v2")).get("views").getAsInt() == views + 1);

        tv.findViewById(R.id.tv_bt_use_video).performClick();
        assertEquals(TVActivity.RESULT_USE_VIDEO, shadowOf(tv).getResultCode());
        shadowOf(category).receiveResult(opened, shadowOf(tv).getResultCode(), shadowOf(tv).getResultIntent());
        Intent record = shadowOf(category).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("v2", ((CloudLippVideo) record.getSerializableExtra(Lippable.class.getName())).getId());
    }

    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> edits = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), edits);
        ((EditText) edits.get(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void collect(View view, List<View> edits) {
        if (view instanceof EditText) {
            edits.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), edits);
            }
        }
    }

    @Test
    public void reportALippWithReasonDetailsAndEmail() throws Exception {
        String id = Users.publish(Users.signUp("reported"), "v1", "funny");
        Users.signUp("reporter");
        TVActivity tv = openLipp(id);
        assertTrue(tv.getActionMenuItem(R.id.action_video_report).isVisible());
        tv.onOptionsItemSelected(tv.getActionMenuItem(R.id.action_report_other));
        answer("This lipp copies my own video without asking me");
        answer("reporter@example.com");
        View root = tv.getWindow().getDecorView();
        TestHost.waitFor(() -> !Users.withText(root, tv.getString(R.string.report_success)).isEmpty());
    }

    @Test
    public void shareALippSavesItsVideoAndHandsItToTheChosenApp() throws Exception {
        String id = Users.publish(Users.signUp("shared"), "v1", "funny");
        Users.signUp("sharer");
        TVActivity tv = openLipp(id);
        tv.findViewById(R.id.tv_bt_share).performClick();
        ShareActivity share = (ShareActivity) TestHost.openNext(tv);
        share.findViewById(R.id.share_more).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Uri video = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(video.getPath()).length() > 0);
        assertTrue(share.findViewById(R.id.share_done).isEnabled());
        share.findViewById(R.id.share_done).performClick();
        assertTrue(share.isFinishing());
    }

    @Test
    public void draggingDownCloses() throws Exception {
        String id = Users.publish(Users.signUp("dragged"), "v1", "funny");
        Users.signUp("dragger");
        TVActivity tv = openLipp(id);
        View container = tv.findViewById(R.id.tv_container);
        long t = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 400, 0));
        assertFalse(tv.isFinishing());
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, 900, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 300, 900, 0));
        assertTrue(tv.isFinishing());
    }
}
