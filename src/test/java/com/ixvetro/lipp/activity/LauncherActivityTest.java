/*
 * Robolectric tests of the app's entry point: a main-action launch with nobody signed in, the four
 * launcher shortcuts into the home screen, and the storage permission request with its refusal and
 * grant. Screens and TestHost reach the activities that each launch leads to, and the Robolectric
 * shadows report which intents were started. After each test, signOut clears the account so the
 * next test does not begin signed in.
 */
package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.fragment.CloudCategoriesFragment;
import com.ixvetro.lipp.activity.fragment.CloudChannelGroupsFragment;
import com.ixvetro.lipp.activity.fragment.ContestFragment;
import com.ixvetro.lipp.activity.fragment.ProfileFragment;
import com.ixvetro.lipp.host.TestHost;
import com.parse.ParseInstallation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @After
    public void signOut() {
        // This runs even when a test fails, because eachShortcutOpensHomeAtItsTab signs up and the
        // first test expects a launch with no account.
        Accounts.signOut();
    }

    @Test
    public void theAppStartsAndOpensLoginWhenNobodyIsSignedIn() throws Exception {
        Activity login = Screens.open(Intent.ACTION_MAIN);
        assertTrue(login instanceof LoginActivity);
        assertTrue(LippApplication.dbHelper.getWritableDatabase().isOpen());
        assertTrue(FacebookSdk.isInitialized());
        // assertSame compares object identity, so the email field must hold the exact typeface
        // object that TypefaceUtils.load returns for the bold font. A similar-looking font set
        // some other way would fail.
        assertSame(TypefaceUtils.load(login.getAssets(), login.getString(R.string.font_panton_bold)),
                ((TextView) login.findViewById(R.id.login_email)).getTypeface());
        // Parse: the installation reached Parse Server
        TestHost.waitFor(() -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
    }

    @Test
    public void eachShortcutOpensHomeAtItsTab() throws Exception {
        Screens.signUp("short" + System.nanoTime());
        // actions and tabs are parallel arrays: index i of one pairs with index i of the other.
        // For example, the shortcut suffix "contest" must show ContestFragment. A new shortcut
        // needs an entry at the same position in both arrays.
        String[] actions = {"channels", "discover", "contest", "profile"};
        Class<?>[] tabs = {CloudChannelGroupsFragment.class, CloudCategoriesFragment.class, ContestFragment.class, ProfileFragment.class};
        for (int i = 0; i < actions.length; i++) {
            Activity home = Screens.open("com.ixvetro.lipp.shortcuts." + actions[i]);
            assertTrue(home instanceof MainActivity);
            Fragment shown = ((AppCompatActivity) home).getSupportFragmentManager().findFragmentById(R.id.home_fragment_container);
            assertEquals(tabs[i], shown.getClass());
            // Being the fragment in the container is not enough; it also has to be on screen.
            assertTrue(shown.isVisible());
        }
    }

    @Test
    public void storageIsAskedForAndRefusingItCloses() throws Exception {
        TestHost.startServer();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The first permission the launcher asked for must be storage.
        assertEquals(storage[0], shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by hand with request code 11, the code this test expects the
        // launcher to check. The result array has one entry per requested permission.
        launcher.onRequestPermissionsResult(11, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(launcher.isFinishing());
        // The only started intent is the system permission request. Once it is taken off the
        // queue, nothing else follows, so a refusal opens no other screen.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(launcher).getNextStartedActivity().getAction());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The shadow application grants the permission before the callback, so a permission check
        // made during the callback also sees it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        launcher.onRequestPermissionsResult(11, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(TestHost.openNext(launcher) instanceof LoginActivity);
    }
}
