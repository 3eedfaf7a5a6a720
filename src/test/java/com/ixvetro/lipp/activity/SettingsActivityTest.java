/*
 * Tests SettingsActivity end to end against the test server: profile texts and pictures saved,
 * notification switches synced, account deletion, and logout with device unregistration. Each test
 * signs up a fresh account, drives the preference list through item(), which finds a row by its
 * title, and presses dialog buttons through yes(). It then checks both the screen and the server's
 * stored user, read through Accounts. The Media provider stands in for the media store so that the
 * camera path can map a content uri back to a file the test writes into.
 */
package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.host.TestHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * item() only sees the rows the list has laid out, so the tall screen keeps every preference among
 * the list's children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SettingsActivityTest {

    /**
     * Signing out after every test keeps one test's account from carrying into the next.
     */
    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void showsTheVersionAndSavesTheProfileTexts() throws Exception {
        LippUser me = Accounts.signUp("set");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Lipp 4.7.2", summary(settings, "Version"));

        // Each call opens that preference's edit dialog, sets the text and presses OK.
        type(settings, "Name", "Set Tester");
        type(settings, "Description", "Dubs cats");
        type(settings, "Instagram", "set.insta");
        type(settings, "Snapchat", "setsnap");
        type(settings, "Twitter", "set_tw");
        waitForSnack(settings, R.string.settings_profile_updated);
        // Waits for the last edit to reach the server, then checks the stored user once.
        TestHost.waitFor(() -> "set_tw".equals(Accounts.serverUser(me.id).getJSONObject("socialLinks").optString("TWITTER")));
        JSONObject stored = Accounts.serverUser(me.id);
        assertEquals("Set Tester", stored.getString("displayName"));
        assertEquals("Dubs cats", stored.getString("description"));
        assertEquals("set.insta", stored.getJSONObject("socialLinks").getString("INSTAGRAM"));
        assertEquals("setsnap", stored.getJSONObject("socialLinks").getString("SNAPCHAT"));
    }

    @Test
    public void uploadsAPictureFromTheGalleryAndACoverFromTheCameraAndShowsThem() throws Exception {
        LippUser me = Accounts.signUp("pic");
        // A camera activity that handles ACTION_IMAGE_CAPTURE, registered so that the app's
        // chooser carries a capture intent for it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        // Registered so that the app's call() for a file gets back a content uri that Media.file
        // can resolve.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // the gallery hands back a content Uri of a red picture
        byte[] red = png(48, 32, 0xff0000);
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // The resolver gives the red PNG's bytes to whoever opens the picked uri.
        shadowOf(settings.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(red));
        item(settings, "Change profile picture").performClick();
        // The chooser wraps the gallery pick intent in EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        waitForSnack(settings, R.string.settings_profile_picture_success);

        // the camera writes a blue picture where the app asked
        item(settings, "Change cover picture").performClick();
        chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The capture intent is the chooser's first initial intent, and it must target the camera
        // registered above.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(camera, capture.getComponent());
        byte[] blue = png(40, 60, 0x0000ff);
        // Media.file turns the EXTRA_OUTPUT uri back into the path the app handed to call(), and
        // the test writes the blue PNG there as a camera would.
        try (OutputStream out = new FileOutputStream(Media.file(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))) {
            out.write(blue);
        }
        // The camera result carries no data, so the app has to read the picture from the output
        // location it chose.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, null);
        waitForSnack(settings, R.string.settings_profile_cover_success);

        JSONObject stored = Accounts.serverUser(me.id);
        // Exact byte equality: the server must store and serve each upload unchanged.
        assertArrayEquals(red, Accounts.bytes(new URL(stored.getString("picture")).openStream()));
        assertArrayEquals(blue, Accounts.bytes(new URL(stored.getString("cover")).openStream()));

        Activity profile = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(settings, MainActivity.TAB_PROFILE)).setup().get();
        // the profile shows them: the picture cut to a 32 px circle out of the 48 x 32 upload, and a cover
        TestHost.waitFor(() -> shown(profile, R.id.profile_cover) != null && shown(profile, R.id.profile_picture).getWidth() == 32);
    }

    @Test
    public void theNotificationSwitchesComeFromTheServerAndGoBackToIt() throws Exception {
        LippUser me = Accounts.signUp("ntf");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        item(settings, "Notifications").performClick();
        Activity notifications = TestHost.openNext(settings);
        assertEquals("Notifications", notifications.getTitle().toString());
        // Checks are read only once the Likes switch is enabled; initially every switch must be
        // on.
        TestHost.waitFor(() -> switchOf(notifications, "Likes").isEnabled());
        for (String title : SWITCHES) {
            assertTrue(title, switchOf(notifications, title).isChecked());
        }

        item(notifications, "Likes").performClick();
        item(notifications, "View milestones").performClick();
        // Each click flips one switch; the test waits for the server's VIEWS flag to turn off,
        // then checks that NEW_FRIEND stayed on and LIKES went off.
        TestHost.waitFor(() -> !notifications(me).getBoolean("VIEWS"));
        assertTrue(notifications(me).getBoolean("NEW_FRIEND"));
        assertEquals(false, notifications(me).getBoolean("LIKES"));

        // A new activity built from the notifications screen's own intent shows the page again, so
        // its switches reflect what the server now holds.
        Activity again = Robolectric.buildActivity(SettingsActivity.class, notifications.getIntent()).setup().get();
        TestHost.waitFor(() -> switchOf(again, "Likes").isEnabled());
        for (String title : SWITCHES) {
            // Only the two switches clicked above should be off.
            boolean off = "Likes".equals(title) || "View milestones".equals(title);
            assertEquals(title, !off, switchOf(again, title).isChecked());
        }
    }

    @Test
    public void deletesTheAccountOnceTheUsernameIsTyped() throws Exception {
        LippUser me = Accounts.signUp("del");
        Activity home = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(RuntimeEnvironment.getApplication(), MainActivity.TAB_PROFILE)).setup().get();
        home.findViewById(R.id.profile_settings).performClick();
        Activity settings = TestHost.openNext(home);

        // a wrong name sends nothing
        confirmDelete(settings, "someone");
        assertTrue(Accounts.serverUser(me.id) != null);
        assertEquals(me, LippUser.load(settings));

        // The username in upper case is accepted, so the check ignores case.
        confirmDelete(settings, me.username.toUpperCase());
        TestHost.waitFor(settings::isFinishing);
        assertEquals(SettingsActivity.RESULT_DELETE, shadowOf(settings).getResultCode());
        assertNull(LippUser.load(settings));
        assertNull(Accounts.serverUser(me.id));
        // The null default means a missing lippUserId never passes; the field must be present and
        // empty.
        TestHost.waitFor(() -> "".equals(Accounts.parseInstallation().optString("lippUserId", null)));
    }

    @Test
    public void logsOutAndUnregistersTheDevice() throws Exception {
        LippUser me = Accounts.signUp("out");
        // Opening the home screen must register this token as one of the user's server devices and
        // tie the installation record to the user.
        String token = Accounts.registerWithGcm();
        Activity home = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(RuntimeEnvironment.getApplication(), MainActivity.TAB_PROFILE)).setup().get();
        TestHost.waitFor(() -> Accounts.serverDevices(me.id).contains(token));
        TestHost.waitFor(() -> me.id.equals(Accounts.parseInstallation().optString("lippUserId")));
        assertEquals(Locale.getDefault().getLanguage(), Accounts.parseInstallation().getString("language"));
        assertEquals(token, Accounts.parseInstallation().getString("deviceToken"));
        home.findViewById(R.id.profile_settings).performClick();
        Activity settings = TestHost.openNext(home);

        item(settings, "Log out").performClick();
        yes((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(settings.isFinishing());
        assertNull(LippUser.load(settings));
        TestHost.waitFor(() -> Accounts.serverDevices(me.id).isEmpty());

        // Delivers the settings result to the request home is waiting on; home then opens
        // LoginActivity, and logging out leaves the account on the server.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, shadowOf(settings).getResultCode(), null);
        assertTrue(TestHost.openNext(home) instanceof LoginActivity);
        assertTrue(Accounts.serverUser(me.id) != null);
    }

    /**
     * Titles of the notification switches; the tests expect all of them on for a new account.
     */
    private static final String[] SWITCHES = {"New followers", "Likes", "Like milestones", "View milestones", "Facebook friends joining"};

    /**
     * The switch widget inside the preference row with that title.
     */
    private static CompoundButton switchOf(Activity activity, String title) {
        return (CompoundButton) item(activity, title).findViewById(R.id.switchWidget);
    }

    /**
     * Reads the user's notification flags from the server with the user's token in a JWT
     * Authorization header, and returns the reply's result object.
     */
    private static JSONObject notifications(LippUser me) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8765/me/notifications").openConnection();
        http.setRequestProperty("Authorization", "JWT " + me.lippToken);
        return new JSONObject(new String(Accounts.bytes(http.getInputStream()), "UTF-8")).getJSONObject("result");
    }

    /**
     * Depth-first, children before the view itself, so the first EditText in child order is
     * returned; null when there is none.
     */
    private static EditText findEdit(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEdit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    /**
     * Deletion takes two dialogs: the first is confirmed as is, and the second must show the
     * confirmation message and gets the typed name before OK.
     */
    private static void confirmDelete(Activity settings, String typed) {
        item(settings, "Delete account").performClick();
        yes((AlertDialog) ShadowDialog.getLatestDialog());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.settings_profile_delete_message_confirmation),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        findEdit(confirm.getWindow().getDecorView()).setText(typed);
        yes(confirm);
    }

    /**
     * Idling the main looper afterwards runs the work the click posted, such as the next dialog
     * appearing.
     */
    private static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's MediaStore as far as the platform asks it: files scanned into content Uris. */
    public static class Media extends ContentProvider {
        /**
         * A file's position in the list plus one is the number at the end of its uri.
         */
        private static final List<String> files = new ArrayList<>();

        static File file(Uri uri) {
            // Example: ".../file/1" maps to files.get(0), the first path recorded by call().
            return new File(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            files.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.size()));
            return out;
        }

        // nothing else is asked of it
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**** SCREEN ****/

    private static byte[] png(int width, int height, int rgb) throws Exception {
        // Every pixel gets the same colour; the PNG bytes are later compared with what the server
        // stores.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The bitmap shown in the view (the picture's placeholder is 96 px wide). */
    private static Bitmap shown(Activity activity, int id) {
        Drawable d = ((ImageView) activity.findViewById(id)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /**
     * Scans the list's rows for one whose title matches exactly; a title that is not found fails
     * the test.
     */
    private static View item(Activity activity, String title) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((SettingsActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ViewGroup list = fragment.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(android.R.id.title);
            if (t != null && title.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no preference " + title);
    }

    /**
     * The text under the preference's title, such as the app version.
     */
    private static String summary(Activity activity, String title) {
        return ((TextView) item(activity, title).findViewById(android.R.id.summary)).getText().toString();
    }

    private static void type(Activity activity, String title, String text) {
        item(activity, title).performClick();
        // Idling lets the dialog appear before it is taken as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        yes(dialog);
    }

    /**
     * Polls until the latest snackbar's text equals the given string resource.
     */
    private static void waitForSnack(Activity activity, int message) throws Exception {
        String expected = activity.getString(message);
        TestHost.waitFor(() -> expected.equals(snack(activity.getWindow().getDecorView())));
    }

    /**
     * Later matches in depth-first order replace earlier ones, so the last snackbar text found
     * wins; "" when none is present.
     */
    private static String snack(View view) {
        String text = view.getId() == R.id.snackbar_text ? ((TextView) view).getText().toString() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = snack(((ViewGroup) view).getChildAt(i));
            text = child.isEmpty() ? text : child;
        }
        return text;
    }
}
