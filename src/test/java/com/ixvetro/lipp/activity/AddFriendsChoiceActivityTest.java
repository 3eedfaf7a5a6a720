package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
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
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.PopupMenu;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LippUser;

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
        private static final String[] COLUMNS = {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.PHOTO_THUMBNAIL_URI, Phone.NUMBER, Phone.TYPE, Phone.LABEL};
        private static final Object[][] PHONES = {
                {"7", "Ann Lee", null, "+33611223344", Phone.TYPE_MOBILE, null},
                {"9", "Ben Roy", null, "555-0101", Phone.TYPE_HOME, null},
                {"9", "Ben Roy", null, "555-0102", Phone.TYPE_WORK, null}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] phone : PHONES) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    row.add(phone[java.util.Arrays.asList(COLUMNS).indexOf(column)]);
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
        Users.signOut();
    }

    @Test
    public void invitesGoToSnapchatMessengerAndWhatsApp() throws Exception {
        LippUser me = Users.signUp("inviter");
        Activity addFriends = Users.open(AddFriendsChoiceActivity.class, new Intent(Users.app(), AddFriendsChoiceActivity.class));
        int[] buttons = {R.id.add_friends_snapchat, R.id.add_friends_messenger, R.id.add_friends_whatsapp};
        String[] packages = {"com.snapchat.android", "com.facebook.orca", "com.whatsapp"};
        for (int i = 0; i < buttons.length; i++) {
            addFriends.findViewById(buttons[i]).performClick();
            Intent invite = shadowOf(addFriends).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, invite.getAction());
            assertEquals(packages[i], invite.getPackage());
            assertEquals("Add me on Lipp! My username is " + me.username, invite.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void contactsListsTheDevicesContactsAndInvitesOneBySms() throws Exception {
        LippUser me = Users.signUp("texter");
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(Users.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity contacts = UsersActivityTest.addFriendsBy(R.id.add_friends_contact);
        Users.until(() -> Users.shows(contacts, "Ann Lee", "Ben Roy"));

        ((View) Users.row(contacts, "Ann Lee").getParent()).findViewById(R.id.contact_bt_add).performClick();
        Intent sms = shadowOf(contacts).getNextStartedActivity();
        assertEquals("+33611223344", sms.getData().getSchemeSpecificPart());
        assertEquals("Follow me on Lipp: my username is " + me.username, sms.getStringExtra("sms_body"));

        ((View) Users.row(contacts, "Ben Roy").getParent()).findViewById(R.id.contact_bt_add).performClick();
        PopupMenu numbers = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, numbers.getMenu().size());
        assertTrue(shadowOf(numbers).getOnMenuItemClickListener().onMenuItemClick(numbers.getMenu().getItem(1)));
        assertEquals("555-0102", shadowOf(contacts).getNextStartedActivity().getData().getSchemeSpecificPart());
    }
}
