/*
 * Robolectric tests of the add-friends screen and the screens it leads to. They cover invite
 * intents sent to three messaging apps, a contact list read from DeviceContacts with SMS invites,
 * user search through suggestions, history and the invite fallback, and Facebook friends loaded
 * page by page after a simulated login result. addFriendsBy opens the choice screen, taps one
 * option and builds the activity it started. The account helpers come from the static import of
 * Users and from Home, and each test signs out afterwards.
 */
package com.ixvetro.lipp.activity;

import static com.ixvetro.lipp.activity.Users.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LippUser;

import com.google.gson.JsonArray;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddFriendsChoiceActivityTest {

    /** The device's address book: one person with one number, one with two. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Column order of the PHONES rows; query finds each requested column's index here, so
         * every requested column must be one of these.
         */
        private static final String[] COLUMNS = {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.PHOTO_THUMBNAIL_URI, Phone.NUMBER, Phone.TYPE, Phone.LABEL};
        /**
         * Rows that share contact id 9 make one person with two numbers.
         */
        private static final Object[][] PHONES = {
                {"7", "Ann Lee", null, "+33611223344", Phone.TYPE_MOBILE, null},
                {"9", "Ben Roy", null, "555-0101", Phone.TYPE_HOME, null},
                {"9", "Ben Roy", null, "555-0102", Phone.TYPE_WORK, null}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has only the requested columns, in the caller's order; selection,
            // arguments and sort order are ignored, so every query gets all three rows.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] phone : PHONES) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    row.add(phone[Arrays.asList(COLUMNS).indexOf(column)]);
                }
            }
            return cursor;
        }

        // read only: nothing else is asked of it
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void invitesGoToSnapchatMessengerAndWhatsApp() throws Exception {
        LippUser me = signUp("inviter");
        Activity addFriends = open(AddFriendsChoiceActivity.class, new Intent(app(), AddFriendsChoiceActivity.class));
        // Buttons and expected packages are paired by index.
        int[] buttons = {R.id.add_friends_snapchat, R.id.add_friends_messenger, R.id.add_friends_whatsapp};
        String[] packages = {"com.snapchat.android", "com.facebook.orca", "com.whatsapp"};
        for (int i = 0; i < buttons.length; i++) {
            addFriends.findViewById(buttons[i]).performClick();
            // Each click must start a plain-text send intent aimed at its own package.
            Intent invite = shadowOf(addFriends).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, invite.getAction());
            assertEquals(packages[i], invite.getPackage());
            assertEquals("Add me on Lipp! My username is " + me.username, invite.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void contactsListsTheDevicesContactsAndInvitesOneBySms() throws Exception {
        LippUser me = signUp("texter");
        // Registered under ContactsContract.AUTHORITY so the app's contact queries reach
        // DeviceContacts; the permission is granted as a user would grant it.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity contacts = addFriendsBy(R.id.add_friends_contact);
        until(() -> shows(contacts, "Ann Lee", "Ben Roy"));

        ((View) row(contacts, "Ann Lee").getParent()).findViewById(R.id.contact_bt_add).performClick();
        Intent sms = shadowOf(contacts).getNextStartedActivity();
        // The SMS intent carries the number as the scheme-specific part of its URI and the message
        // in "sms_body".
        assertEquals("+33611223344", sms.getData().getSchemeSpecificPart());
        assertEquals("Follow me on Lipp: my username is " + me.username, sms.getStringExtra("sms_body"));

        ((View) row(contacts, "Ben Roy").getParent()).findViewById(R.id.contact_bt_add).performClick();
        // A contact with two numbers gets a popup menu to pick one instead of an immediate SMS.
        PopupMenu numbers = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, numbers.getMenu().size());
        // Item 1 is the second number, the work one.
        assertTrue(shadowOf(numbers).getOnMenuItemClickListener().onMenuItemClick(numbers.getMenu().getItem(1)));
        assertEquals("555-0102", shadowOf(contacts).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    /** Taps a way of adding friends and opens the screen it leads to. */
    private static Activity addFriendsBy(int choice) throws Exception {
        Activity addFriends = open(AddFriendsChoiceActivity.class, new Intent(app(), AddFriendsChoiceActivity.class));
        addFriends.findViewById(choice).performClick();
        Intent next = shadowOf(addFriends).getNextStartedActivity();
        // The class named in the started intent is loaded and built with that intent.
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    @Test
    public void searchUsersFromSuggestionsAndHistoryOrInviteWhenNoneMatches() throws Exception {
        LippUser me = signUp("seeker");
        for (int i = 0; i < 3; i++) { // followed by three, so among the most followed users: suggested to others, not to itself
            LippUser fan = Home.other("fan");
            Home.form(fan, "user/" + me.id + "/follow", "from=" + fan.id);
        }
        UsersActivity search = (UsersActivity) addFriendsBy(R.id.add_friends_search);
        SearchView field = (SearchView) search.getActionMenuItem(R.id.action_search).getActionView();
        // The user's own account is followed three times yet is kept out of its own suggestions.
        until(() -> shows(search, "SUGGESTED USERS", "carla"));
        assertFalse(shows(search, me.username));
        tap(row(search, "carla"));
        // Tapping a suggestion puts its username into the search field and runs the search.
        assertEquals("carla", field.getQuery().toString());
        until(() -> shows(search, "Carla"));

        // An empty query shows the search history, and its delete button removes the entry.
        field.setQuery("", false);
        until(() -> shows(search, "RECENT", "carla"));
        ((View) row(search, "carla").getParent()).findViewById(R.id.search_text_bt_delete).performClick();
        until(() -> !shows(search, "RECENT"));

        // "nobody" plus the user's own unique name matches no user, so the invite button appears.
        field.setQuery("nobody" + me.username, false);
        until(() -> search.findViewById(R.id.alternative_search_user_bt_invite).isShown());
        search.findViewById(R.id.alternative_search_user_bt_invite).performClick();
        assertEquals(AddFriendsChoiceActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookFriendsAfterConnectingFacebook() throws Exception {
        LippUser me = signUp("fbless");
        for (int i = 0; i < 31; i++) { // more Facebook friends than one page holds
            // The time suffix keeps the names unique across runs on the same server.
            String name = "page" + i + "x" + System.nanoTime() % 1000000;
            Home.form(null, "auth/facebook", "access_token=fb-" + name + "&username=" + name);
        }
        Activity friends = addFriendsBy(R.id.add_friends_facebook);
        // Before connecting, the screen shows only the connect prompt.
        assertTrue(shows(friends, friends.getString(R.string.facebook_connect_account)));
        friends.findViewById(R.id.alternative_facebook_connect_bt_connect).performClick();
        Intent facebook = shadowOf(friends).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // what Facebook's login screen returns for this account
        Parcelable request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // Built like the server accounts above, "fb-" followed by the name, for this user.
        AccessToken token = new AccessToken("fb-" + me.username, FacebookSdk.getApplicationId(), me.username,
                Arrays.asList("email", "user_friends"), null, null, null, null);
        // The login client's createTokenResult is called through reflection to build the result
        // parcel the login screen returns.
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // Delivered to the screen's onActivityResult as if the login screen had finished.
        shadowOf(friends).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
        assertEquals("fb-" + me.username, LippUser.load(friends).getFacebookToken());
        until(() -> shows(friends, "Alice", "Carla"));
        // the next page comes under the header and the first page, in the server's order
        JsonArray all = results(me, "v2/user/" + me.id + "/fb_friends?count=1000");
        RecyclerView list = friends.findViewById(R.id.recycled_list_recycler);
        // The adapter holds one header row plus the friends, so the loop runs until there are
        // all.size() + 1 items. Scrolling to the last item loads the next page, and each round
        // waits for the count to grow.
        while (list.getAdapter().getItemCount() < all.size() + 1) {
            int shown = list.getAdapter().getItemCount();
            list.scrollToPosition(shown - 1);
            until(() -> list.getAdapter().getItemCount() > shown);
        }
        // With the header at position 0, the last friend sits at position all.size().
        list.scrollToPosition(all.size());
        assertEquals(all.get(all.size() - 1).getAsJsonObject().get("username").getAsString(),
                ((TextView) Home.row(list, all.size()).findViewById(R.id.user_displayname)).getText().toString());
        list.scrollToPosition(0);
        // The header text includes the total number of friends.
        until(() -> shows(friends, friends.getString(R.string.users_header_facebook, all.size())));
    }
}
