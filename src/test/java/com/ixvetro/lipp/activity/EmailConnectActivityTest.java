/*
 * Tests the email login screen, reached from the MAIN launch screen's email button. An unknown
 * email goes through ChooseUsername and StarFollow into MainActivity, and the same credentials
 * then sign straight in. Bad input and a wrong password must leave the user signed out.
 * Forgot-password must report either sent or no account.
 */
package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.host.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailConnectActivityTest {

    @After
    public void signOut() {
        Accounts.signOut();
    }

    /**
     * Opens the launch screen, taps email, and returns the screen that tap started.
     */
    private static Activity emailScreen() throws Exception {
        Activity login = Screens.open("android.intent.action.MAIN");
        login.findViewById(R.id.login_email).performClick();
        return Screens.next(login);
    }

    /**
     * Fills both fields and taps connect without waiting; callers wait for a snackbar or the next
     * screen.
     */
    private static void connect(Activity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.email_connect_input_email)).setText(email);
        ((EditText) screen.findViewById(R.id.email_connect_input_password)).setText(password);
        screen.findViewById(R.id.email_connect_button).performClick();
    }

    @Test
    public void anUnknownEmailSignsUpThenSignsIn() throws Exception {
        // nanoTime keeps the email unknown; the proposed username is its local part.
        String name = "eve" + System.nanoTime();
        Activity screen = emailScreen();
        connect(screen, name + "@example.com", "secret1");

        Activity choose = Screens.next(screen);
        assertTrue(choose instanceof ChooseUsernameActivity);
        assertEquals(name, ((EditText) choose.findViewById(R.id.choose_username_input_username)).getText().toString());
        choose.findViewById(R.id.choose_username_bt_ok).performClick();

        // Confirming the name leads to StarFollow, then TestHost.openNext moves on to
        // MainActivity.
        assertTrue(Screens.next(choose) instanceof StarFollowActivity);
        Activity home = TestHost.openNext(choose);
        assertTrue(home instanceof MainActivity);
        assertEquals(name, LippUser.load(home).username);

        // Signs out so the launch screen shows again, and the now-known email goes straight to
        // MainActivity.
        Accounts.signOut();
        screen = emailScreen();
        connect(screen, name + "@example.com", "secret1");
        assertTrue(Screens.next(screen) instanceof MainActivity);
        assertEquals(name, LippUser.load(screen).username);
    }

    @Test
    public void refusesBadInputAndAWrongPassword() throws Exception {
        Activity screen = emailScreen();
        // The order exercises each check in turn: a malformed email, then a too-weak password,
        // then a valid pair the server rejects as wrong.
        connect(screen, "alice@", "alice123");
        Screens.waitForSnack(screen, R.string.error_email_invalid);
        connect(screen, "alice@example.com", "abc");
        Screens.waitForSnack(screen, R.string.error_password_invalid);
        connect(screen, "alice@example.com", "alice124");
        Screens.waitForSnack(screen, R.string.login_wrong_password);
        // After every refusal nothing is started, no user is stored and the button still works.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(LippUser.load(screen));
        assertTrue(screen.findViewById(R.id.email_connect_button).isEnabled());
    }

    @Test
    public void forgotPasswordSendsOrFindsNoAccount() throws Exception {
        Activity screen = emailScreen();
        connect(screen, "", "");
        ((EditText) screen.findViewById(R.id.email_connect_input_email)).setText("bob@example.com");
        // A known email gets the sent message.
        screen.findViewById(R.id.email_connect_forgot_password).performClick();
        Screens.waitForSnack(screen, R.string.login_forgot_password_sent);
        ((EditText) screen.findViewById(R.id.email_connect_input_email)).setText("nobody" + System.nanoTime() + "@example.com");
        screen.findViewById(R.id.email_connect_forgot_password).performClick();
        Screens.waitForSnack(screen, R.string.login_account_not_found);
    }
}
