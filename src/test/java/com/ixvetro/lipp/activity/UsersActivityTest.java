package com.ixvetro.lipp.activity;

import static com.ixvetro.lipp.activity.Users.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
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

    /** Taps a way of AddFriendsChoiceActivity and opens the screen it leads to. */
    static Activity addFriendsBy(int choice) throws Exception {
        Activity addFriends = open(AddFriendsChoiceActivity.class, new Intent(app(), AddFriendsChoiceActivity.class));
        addFriends.findViewById(choice).performClick();
        Intent next = shadowOf(addFriends).getNextStartedActivity();
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    @Test
    public void searchUsersFromSuggestionsAndHistoryOrInviteWhenNoneMatches() throws Exception {
        LippUser me = signUp("seeker");
        UsersActivity search = (UsersActivity) addFriendsBy(R.id.add_friends_search);
        ShadowLooper.idleMainLooper(150, java.util.concurrent.TimeUnit.MILLISECONDS);
        SearchView field = (SearchView) search.getActionMenuItem(R.id.action_search).getActionView();
        until(() -> shows(search, "SUGGESTED USERS", "carla"));
        tap(row(search, "carla"));
        assertEquals("carla", field.getQuery().toString());
        until(() -> shows(search, "Carla"));

        field.setQuery("", false);
        until(() -> shows(search, "RECENT", "carla"));
        ((View) row(search, "carla").getParent()).findViewById(R.id.search_text_bt_delete).performClick();
        until(() -> !shows(search, "RECENT"));

        field.setQuery("nobody" + me.username, false);
        until(() -> search.findViewById(R.id.alternative_search_user_bt_invite).isShown());
        search.findViewById(R.id.alternative_search_user_bt_invite).performClick();
        assertEquals(AddFriendsChoiceActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookFriendsAfterConnectingFacebook() throws Exception {
        LippUser me = signUp("fbless");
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
        until(() -> shows(friends, "Alice", "Carla"));
        int count = results(me, "v2/user/" + me.id + "/fb_friends?count=100").size();
        assertTrue(shows(friends, friends.getString(R.string.users_header_facebook, count)));
    }
}
