/*
 * Tests of the home screen's navigation drawer. One checks that each opening refreshes the header
 * and the menu counters from changes made on the server by other accounts, and that an unfollow
 * from the friends list holds. The other checks that every menu item starts the intent its label
 * names. The main field is shared by the tests and the open and text helpers, so each test must
 * set it before calling them.
 */
package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.fragment.CloudUsersFragment;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.LippUser;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityDrawerTest {

    /**
     * Each test assigns this before calling open or text.
     */
    private MainActivity main;

    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void headerRefreshesFromMeEachTimeTheDrawerOpens() throws Exception {
        LippUser me = Users.signUp("drawer");
        main = Home.open(null);
        NavigationView drawer = main.findViewById(R.id.home_navigation);
        // A fresh account starts with zero views and zero likes.
        assertEquals("0 views · 0 likes", text(R.id.header_profile_stats));

        // meanwhile, from other devices: a name and a picture, a lipp that a fan views and likes, two follows
        Home.form(me, "me", "displayname=Drawer+Tester");
        // The picture path is relative to the directory the tests run from.
        RequestBody picture = RequestBody.create(MediaType.parse("image/png"), new File("stubs/server/media/avatar.png"));
        Users.call(me, "POST", "me/picture", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("picture", "me.png", picture).build());
        String lipp = Users.publish(me, "v2", "drawer");
        // A second account, used to view, like and follow this user's lipp.
        LippUser fan = Home.other("fan");
        Home.form(fan, "lipp/" + lipp + "/view", "from=" + fan.id);
        Home.form(fan, "lipp/" + lipp + "/like", "from=" + fan.id);
        Home.form(fan, "user/" + me.id + "/follow", "from=" + fan.id);
        // This user follows u2, which is the friend later unfollowed from the friends list.
        Home.form(me, "user/u2/follow", "from=" + me.id);

        open();
        Home.run(() -> "Drawer Tester".equals(text(R.id.header_profile_fullname)));
        // "1 lipps" is the literal expected text; the plural is not adjusted for a count of one.
        assertEquals("@" + me.username + " · 1 lipps", text(R.id.header_profile_username));
        assertEquals("1 views · 1 likes", text(R.id.header_profile_stats));
        // The three counters come from the changes above: one published lipp, one followed user
        // (u2) and one follower (the fan).
        assertEquals("1", counter(drawer, R.id.action_my_lipp));
        assertEquals("1", counter(drawer, R.id.action_my_friends));
        assertEquals("1", counter(drawer, R.id.action_they_add_me));
        JsonObject server = Users.call(me, "GET", "me", null).getAsJsonObject().getAsJsonObject("result");
        // The stored picture must equal the one the server now returns for this user.
        assertEquals(server.get("picture").getAsString(), LippUser.load(main).picture);

        // a second opening counts a new follow; an unfollow from the list of friends then holds
        Home.form(me, "user/u3/follow", "from=" + me.id);
        open();
        Home.run(() -> "2".equals(counter(drawer, R.id.action_my_friends)));
        Users.tap(Users.withText(drawer, "My friends").get(0));
        UsersActivity friends = (UsersActivity) Home.next(main).get();
        Home.run(() -> !Users.withText(friends.getWindow().getDecorView(), "Bob").isEmpty());
        // Starting from the label, the loop climbs parent views until it reaches the row that
        // contains the follow button.
        View bob = (View) Users.withText(friends.getWindow().getDecorView(), "Bob").get(0).getParent();
        while (bob.findViewById(R.id.user_bt_add) == null) {
            bob = (View) bob.getParent();
        }
        View follow = bob.findViewById(R.id.user_bt_add);
        // A selected button means the user is followed.
        assertTrue(follow.isSelected());
        Users.tap(follow);
        // The button must be deselected and enabled again, showing that the unfollow request has
        // finished.
        Home.run(() -> !follow.isSelected() && follow.isEnabled());
        CloudUser u2 = new CloudUser();
        u2.id = "u2";
        // The unfollow must show both in the stored user and on the server.
        assertFalse(LippUser.load(main).isFollowing(u2));
        assertFalse(Users.call(me, "GET", "user/u2", null).toString().contains(me.id));
    }

    @Test
    public void eachMenuItemOpensWhatItNames() throws Exception {
        main = Home.open(null);
        String server = main.getString(R.string.service_endpoint);
        NavigationView drawer = main.findViewById(R.id.home_navigation);
        // The second column chooses the check. A Class expects that component. A UsersFragmentType
        // expects its ordinal and the signed-in user as extras. ACTION_CHOOSER expects share text
        // naming the user. A String expects that data URI. null expects no activity at all.
        Object[][] profileItems = {
                {"My lipps", TVActivity.class}, {"My friends", CloudUsersFragment.UsersFragmentType.FOLLOWINGS},
                {"They added me", CloudUsersFragment.UsersFragmentType.FOLLOWERS}, {"Add friends", AddFriendsChoiceActivity.class},
                {"Share my profile", Intent.ACTION_CHOOSER}, {"Invite friends", null}, {"Upload a video", server + "pages/upload"}};
        Object[][] otherItems = {
                {"Settings", SettingsActivity.class}, {"Send feedback", "https://example.com/lipp/feedback"},
                {"Rate the app", "market://details?id=com.ixvetro.lipp"}, {"Lipp on Facebook", "https://www.facebook.com/000000000000000"},
                {"Lipp on Instagram", "http://instagram.com/lippapp"}, {"Terms of use", server + "pages/terms"}};
        for (Object[][] items : new Object[][][]{profileItems, otherItems}) {
            for (Object[] item : items) {
                // The drawer is reopened before every tap, so each item is tapped from an open
                // drawer.
                open();
                Users.tap(Users.withText(drawer, (String) item[0]).get(0));
                // getNextStartedActivity removes the intent from the queue, so each item sees only
                // the intent its own tap started.
                Intent opened = shadowOf(main).getNextStartedActivity();
                String name = (String) item[0];
                if (item[1] == null) {
                    // without the Facebook app, the device has no invite dialog to show
                    assertNull(name, opened);
                } else if (item[1] instanceof Class) {
                    assertEquals(name, ((Class) item[1]).getName(), opened.getComponent().getClassName());
                } else if (item[1] instanceof CloudUsersFragment.UsersFragmentType) {
                    assertEquals(name, ((Enum) item[1]).ordinal(), opened.getIntExtra(UsersActivity.ARG_USERS_TYPE, -1));
                    assertEquals(name, LippUser.load(main), opened.getSerializableExtra(UsersActivity.ARG_CLOUD_USER));
                } else if (Intent.ACTION_CHOOSER.equals(item[1])) {
                    Intent shared = opened.getParcelableExtra(Intent.EXTRA_INTENT);
                    assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(LippUser.load(main).username));
                } else {
                    assertEquals(name, Uri.parse((String) item[1]), opened.getData());
                }
            }
            // After each group of items, the header's collapse button is tapped before the next
            // group is checked.
            open();
            Users.tap(main.findViewById(R.id.header_profile_bt_collapse));
        }
    }

    private void open() throws Exception {
        // Closing first without animation makes the open below a real opening, whatever state the
        // drawer was in.
        DrawerLayout layout = main.findViewById(R.id.home_drawer);
        layout.closeDrawer(GravityCompat.START, false);
        layout.openDrawer(GravityCompat.START, false);
        Home.run(() -> layout.isDrawerOpen(GravityCompat.START));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the menu item has no action view, and otherwise the text of its counter.
     */
    private static String counter(NavigationView drawer, int item) {
        View counter = drawer.getMenu().findItem(item).getActionView();
        return counter == null ? null : ((TextView) counter.findViewById(R.id.nav_menu_item_counter)).getText().toString();
    }
}
