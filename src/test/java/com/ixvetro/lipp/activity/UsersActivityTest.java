package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Parcelable;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LippUser;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UsersActivityTest {

    @After
    public void signOut() {
        Users.signOut();
    }

    /** Opens a way of AddFriendsChoiceActivity and the screen it leads to. */
    static Activity addFriendsBy(int choice) throws Exception {
        Activity addFriends = OtherProfileActivityTest.open(AddFriendsChoiceActivity.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AddFriendsChoiceActivity.class));
        addFriends.findViewById(choice).performClick();
        Intent next = shadowOf(addFriends).getNextStartedActivity();
        return OtherProfileActivityTest.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    private static boolean shows(Activity screen, String text) {
        return !Users.withText(screen.getWindow().getDecorView(), text).isEmpty();
    }

    @Test
    public void searchUsersFromSuggestionsAndHistoryOrInviteWhenNoneMatches() throws Exception {
        LippUser me = Users.signUp("seeker");
        UsersActivity search = (UsersActivity) addFriendsBy(R.id.add_friends_search);
        ShadowLooper.idleMainLooper(150, java.util.concurrent.TimeUnit.MILLISECONDS);
        SearchView field = (SearchView) search.getActionMenuItem(R.id.action_search).getActionView();
        Users.until(() -> shows(search, "SUGGESTED USERS") && shows(search, "carla"));
        Users.tap(Users.withText(search.getWindow().getDecorView(), "carla").get(0));
        assertEquals("carla", field.getQuery().toString());
        Users.until(() -> shows(search, "Carla"));

        field.setQuery("", false);
        Users.until(() -> shows(search, "RECENT") && shows(search, "carla"));
        View entry = Users.withText(search.getWindow().getDecorView(), "carla").get(0);
        ((View) entry.getParent()).findViewById(R.id.search_text_bt_delete).performClick();
        Users.until(() -> !shows(search, "RECENT"));

        field.setQuery("nobody" + me.username, false);
        Users.until(() -> search.findViewById(R.id.alternative_search_user_bt_invite).isShown());
        search.findViewById(R.id.alternative_search_user_bt_invite).performClick();
        assertEquals(AddFriendsChoiceActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookFriendsAfterConnectingFacebook() throws Exception {
        LippUser me = Users.signUp("fbless");
        Activity friends = addFriendsBy(R.id.add_friends_facebook);
        assertTrue(shows(friends, friends.getString(R.string.facebook_connect_account)));
        friends.findViewById(R.id.alternative_facebook_connect_bt_connect).performClick();
        Intent facebook = shadowOf(friends).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // what Facebook's login screen returns for this account
        Parcelable request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-" + me.username, FacebookSdk.getApplicationId(), me.username,
                Arrays.asList("email", "user_friends"), null, null, null, null);
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        shadowOf(friends).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
        assertEquals("fb-" + me.username, LippUser.load(friends).getFacebookToken());
        Users.until(() -> shows(friends, "Alice") && shows(friends, "Carla"));
        int count = Users.call(me, "GET", "v2/user/" + me.id + "/fb_friends?count=100", null).getAsJsonObject().getAsJsonArray("results").size();
        assertTrue(shows(friends, friends.getString(R.string.users_header_facebook, count)));
    }
}
