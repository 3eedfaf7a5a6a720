package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.ProfileLippsHolder;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.host.TestHost;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OtherProfileActivityTest {

    @After
    public void signOut() {
        Users.signOut();
    }

    static Activity open(Class<? extends Activity> type, Intent intent) {
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        // the lists start loading 50 ms after they are shown
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Shows the whole list of a profile tab, as scrolling to its end does; gives its size. */
    private static int scrollTab(Activity profile, int tab) throws Exception {
        View page = ((ViewPager) profile.findViewById(R.id.profile_viewpager)).getChildAt(tab);
        ProfileLippsHolder holder = (ProfileLippsHolder) page.getTag();
        RecyclerView list = page.findViewById(R.id.recycled_list_recycler);
        TestHost.waitFor(() -> holder.getLippsList() != null && holder.getLippsList().size() == 30);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TestHost.waitFor(() -> holder.getLippsList().size() > 30);
        return holder.getLippsList().size();
    }

    @Test
    public void profileShowsHeaderCountersLinksAndBothTabsLoadMore() throws Exception {
        LippUser star = Users.signUp("star");
        for (int i = 0; i < 31; i++) {
            String id = Users.publish(star, "v3", "animals");
            Users.call(star, "POST", "lipp/" + id + "/like", new FormBody.Builder().add("from", star.id).build());
        }
        Users.call(star, "POST", "me/socialLinks", new FormBody.Builder().add("label", "INSTAGRAM").add("username", "star.insta").build());
        Users.call(star, "POST", "me/socialLinks", new FormBody.Builder().add("label", "SNAPCHAT").add("username", "star.snap").build());
        Users.signUp("fan");
        Activity profile = open(OtherProfileActivity.class, OtherProfileActivity.newIntent(RuntimeEnvironment.getApplication(), star.id));
        TestHost.waitFor(() -> star.username.equals(text(profile, R.id.profile_displayname)));
        assertEquals("@" + star.username + " · 31 lipps", text(profile, R.id.profile_details));
        assertEquals("31", text(profile, R.id.profile_likes_value));
        assertEquals("0", text(profile, R.id.profile_followers_value));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_follow).getVisibility());

        assertEquals(31, scrollTab(profile, 0));
        assertEquals(31, scrollTab(profile, 1));

        profile.findViewById(R.id.profile_bt_instagram).performClick();
        assertEquals("http://instagram.com/star.insta", shadowOf(profile).getNextStartedActivity().getDataString());
        profile.findViewById(R.id.profile_bt_snapchat).performClick();
        assertEquals("https://snapchat.com/add/star.snap", shadowOf(profile).getNextStartedActivity().getDataString());
    }

    @Test
    public void followFromAProfileAndOpenItsFollowersAndFollowings() throws Exception {
        LippUser star = Users.signUp("idol");
        Users.call(star, "POST", "user/u1/follow", new FormBody.Builder().add("from", star.id).build());
        LippUser me = Users.signUp("fan");
        Activity profile = open(OtherProfileActivity.class, OtherProfileActivity.newIntent(RuntimeEnvironment.getApplication(), star.id));
        TextView follow = profile.findViewById(R.id.profile_follow);
        TestHost.waitFor(() -> "1".equals(text(profile, R.id.profile_followings_value)));
        follow.performClick();
        TestHost.waitFor(follow::isEnabled);
        assertEquals("Following", follow.getText().toString());
        assertEquals(me.id, Users.call(me, "GET", "v2/user/" + star.id + "/followers", null).getAsJsonObject()
                .getAsJsonArray("results").get(0).getAsJsonObject().get("id").getAsString());

        profile.findViewById(R.id.profile_followers).performClick();
        Activity followers = open(UsersActivity.class, shadowOf(profile).getNextStartedActivity());
        TestHost.waitFor(() -> !Users.withText(followers.getWindow().getDecorView(), me.username).isEmpty());
        profile.findViewById(R.id.profile_followings).performClick();
        Activity followings = open(UsersActivity.class, shadowOf(profile).getNextStartedActivity());
        TestHost.waitFor(() -> !Users.withText(followings.getWindow().getDecorView(), "Alice").isEmpty());
        Users.tap(Users.withText(followings.getWindow().getDecorView(), "Alice").get(0));
        assertEquals("u1", ((CloudUser) shadowOf(followings).getNextStartedActivity().getSerializableExtra(CloudUser.class.getSimpleName())).id);

        follow.performClick();
        TestHost.waitFor(follow::isEnabled);
        assertEquals("Follow", follow.getText().toString());
        assertEquals(0, Users.call(me, "GET", "v2/user/" + star.id + "/followers", null).getAsJsonObject().getAsJsonArray("results").size());
    }

    @Test
    public void ownProfileTabOffersSettingsAndAddFriends() throws Exception {
        LippUser me = Users.signUp("self");
        Activity main = open(MainActivity.class, MainActivity.newIntent(RuntimeEnvironment.getApplication(), MainActivity.TAB_PROFILE));
        TestHost.waitFor(() -> me.username.equals(text(main, R.id.profile_displayname)));
        assertEquals(View.GONE, main.findViewById(R.id.profile_follow).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_settings).getVisibility());
        main.findViewById(R.id.profile_bt_instagram).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_add_friends);
        assertEquals(AddFriendsChoiceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
