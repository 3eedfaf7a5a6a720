package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.host.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityLogoutTest {

    @After
    public void signOut() {
        Screens.signOut();
    }

    @Test
    public void logoutReturnsToTheLoginScreen() throws Exception {
        Screens.signUp("bye" + System.nanoTime());
        Activity home = Screens.open(Intent.ACTION_MAIN);
        ((NavigationView) home.findViewById(R.id.home_navigation)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent toSettings = shadowOf(home).peekNextStartedActivityForResult().intent;
        Activity settings = TestHost.openNext(home);

        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) ((AppCompatActivity) settings)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        screen.findPreference("profile_logout").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertNull(LippUser.load(settings));

        shadowOf(home).receiveResult(toSettings, shadowOf(settings).getResultCode(), null);
        assertTrue(TestHost.openNext(home) instanceof LoginActivity);
    }
}
