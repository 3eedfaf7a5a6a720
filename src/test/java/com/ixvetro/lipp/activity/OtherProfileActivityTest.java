/*
 * Robolectric tests of the profile screens: OtherProfileActivity showing another user, and the
 * profile tab of MainActivity showing one's own. Each test creates accounts and data through the
 * server with the statically imported helpers and post, opens a screen, and waits until its views
 * show the server's values. It then clicks and checks the intents the screen starts. signOut runs
 * after every test, so the account one test leaves signed in does not carry into the next.
 */
package com.ixvetro.lipp.activity;

import static com.ixvetro.lipp.activity.Users.*;
import static com.ixvetro.lipp.host.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.fragment.CloudCategoriesFragment;
import com.ixvetro.lipp.activity.fragment.ProfileFragment;
import com.ixvetro.lipp.activity.adapter.holder.ProfileLippsHolder;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.LippUser;

import okhttp3.FormBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OtherProfileActivityTest {

    @After
    public void signOut() {
        Accounts.signOut();
    }

    /**
     * Casts the found view to TextView, so an id missing from the screen throws
     * NullPointerException and an id naming another kind of view throws ClassCastException.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * form holds name, value pairs read two at a time, so post(star, "me/socialLinks", "label",
     * "SNAPCHAT", "username", "star.snap") sends label=SNAPCHAT and username=star.snap; an odd
     * count throws ArrayIndexOutOfBoundsException at the last name.
     */
    private static void post(LippUser as, String path, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        call(as, "POST", path, body.build());
    }

    /** Shows the whole list of a profile tab, as scrolling to its end does; gives its size. */
    private static int scrollTab(Activity profile, int tab) throws Exception {
        // Takes the pager's child at the tab index and reads the holder that the page keeps as its
        // tag.
        View page = ((ViewPager) profile.findViewById(R.id.profile_viewpager)).getChildAt(tab);
        ProfileLippsHolder holder = (ProfileLippsHolder) page.getTag();
        RecyclerView list = page.findViewById(R.id.recycled_list_recycler);
        // A tab first loads 30 lipps, so this wait must pass before scrolling to the last row asks
        // for the rest; the next wait passes once the list grows past 30.
        waitFor(() -> holder.getLippsList() != null && holder.getLippsList().size() == 30);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        until(() -> holder.getLippsList().size() > 30);
        return holder.getLippsList().size();
    }

    @Test
    public void profileShowsHeaderCountersLinksAndBothTabsLoadMore() throws Exception {
        LippUser star = signUp("star");
        // 31 lipps, one more than a tab first loads, each liked by its own author, so star's like
        // count and both tabs come to 31.
        for (int i = 0; i < 31; i++) {
            post(star, "lipp/" + publish(star, "v3", "animals") + "/like", "from", star.id);
        }
        post(star, "me/socialLinks", "label", "INSTAGRAM", "username", "star.insta");
        post(star, "me/socialLinks", "label", "SNAPCHAT", "username", "star.snap");
        signUp("fan");
        Activity profile = open(OtherProfileActivity.class, OtherProfileActivity.newIntent(app(), star.id));
        waitFor(() -> star.username.equals(text(profile, R.id.profile_displayname)));
        assertEquals("@" + star.username + " · 31 lipps", text(profile, R.id.profile_details));
        assertEquals("31", text(profile, R.id.profile_likes_value));
        assertEquals("0", text(profile, R.id.profile_followers_value));
        assertEquals(31, scrollTab(profile, 0));
        assertEquals(31, scrollTab(profile, 1));

        // Each social button opens its site's page for the posted username; the Instagram address
        // is http, the Snapchat one https.
        profile.findViewById(R.id.profile_bt_instagram).performClick();
        assertEquals("http://instagram.com/star.insta", shadowOf(profile).getNextStartedActivity().getDataString());
        profile.findViewById(R.id.profile_bt_snapchat).performClick();
        assertEquals("https://snapchat.com/add/star.snap", shadowOf(profile).getNextStartedActivity().getDataString());
    }

    @Test
    public void followFromAProfileAndOpenItsFollowersAndFollowings() throws Exception {
        LippUser star = signUp("idol");
        // The star follows u1, which the followings list later shows as Alice; waiting for a
        // followings count of 1 also makes sure the profile has loaded before follow is pressed.
        post(star, "user/u1/follow", "from", star.id);
        LippUser me = signUp("fan");
        Activity profile = open(OtherProfileActivity.class, OtherProfileActivity.newIntent(app(), star.id));
        TextView follow = profile.findViewById(R.id.profile_follow);
        waitFor(() -> "1".equals(text(profile, R.id.profile_followings_value)));
        follow.performClick();
        // The wait for the button to be enabled again is how the test knows the follow call has
        // ended before it reads the label and asks the server.
        waitFor(follow::isEnabled);
        assertEquals("Following", follow.getText().toString());
        assertEquals(me.id, id(results(me, "v2/user/" + star.id + "/followers").get(0)));

        profile.findViewById(R.id.profile_followers).performClick();
        // Robolectric only records the intent a click starts, so open builds UsersActivity from
        // it.
        Activity followers = open(UsersActivity.class, shadowOf(profile).getNextStartedActivity());
        until(() -> shows(followers, me.username));
        profile.findViewById(R.id.profile_followings).performClick();
        Activity followings = open(UsersActivity.class, shadowOf(profile).getNextStartedActivity());
        until(() -> shows(followings, "Alice"));
        tap(row(followings, "Alice"));
        // The tapped row starts a screen carrying the user under CloudUser's simple class name;
        // its id is the u1 followed earlier.
        assertEquals("u1", ((CloudUser) shadowOf(followings).getNextStartedActivity().getSerializableExtra(CloudUser.class.getSimpleName())).id);

        follow.performClick();
        waitFor(follow::isEnabled);
        assertEquals("Follow", follow.getText().toString());
        assertEquals(0, results(me, "v2/user/" + star.id + "/followers").size());
    }

    /** How many fragments of this type the screen holds, its fragment changes done. */
    private static int count(FragmentActivity screen, Class<?> type) {
        // Runs pending commits first so fragments just added or removed are counted; isInstance
        // also counts subclasses of type.
        screen.getSupportFragmentManager().executePendingTransactions();
        int count = 0;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            count += type.isInstance(fragment) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aTurnedScreenKeepsOneFragmentForTheProfileAndForEachTab() throws Exception {
        LippUser star = signUp("turn");
        // setup runs create, start and resume; recreate rebuilds the activity as turning the
        // screen does, and the count checks the restored ProfileFragment is not added twice.
        ActivityController<OtherProfileActivity> profile = Robolectric.buildActivity(OtherProfileActivity.class,
                OtherProfileActivity.newIntent(app(), star.id)).setup();
        assertEquals(1, count(profile.recreate().get(), ProfileFragment.class));

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                MainActivity.newIntent(app(), MainActivity.TAB_PROFILE)).setup();
        // Taps the second child of the view that follows the coordinator layout in its parent,
        // then waits until that brings in one CloudCategoriesFragment before turning the screen.
        tap(((ViewGroup) ((ViewGroup) home.get().findViewById(R.id.home_coordinator_layout).getParent()).getChildAt(1)).getChildAt(1));
        until(() -> count(home.get(), CloudCategoriesFragment.class) == 1);
        MainActivity turned = home.recreate().get();
        assertEquals(1, count(turned, ProfileFragment.class));
        assertEquals(1, count(turned, CloudCategoriesFragment.class));
        assertEquals(true, turned.getSupportFragmentManager().findFragmentByTag("CloudCategoriesFragment1").isVisible());
    }

    @Test
    public void ownProfileTabOffersSettingsAndAddFriends() throws Exception {
        LippUser me = signUp("self");
        Activity main = open(MainActivity.class, MainActivity.newIntent(app(), MainActivity.TAB_PROFILE));
        waitFor(() -> me.username.equals(text(main, R.id.profile_displayname)));
        // On one's own profile the follow button is gone and settings shows; the Instagram button
        // opens SettingsActivity instead of an outside page.
        assertEquals(View.GONE, main.findViewById(R.id.profile_follow).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_settings).getVisibility());
        main.findViewById(R.id.profile_bt_instagram).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_add_friends);
        assertEquals(AddFriendsChoiceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
