/*
 * Checks that a rejected token ends the session: a new user is signed up, their stored token is
 * altered, and opening the main screen must lead on to the login screen with no stored user left.
 */
package com.ixvetro.lipp.core.server;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.activity.LoginActivity;
import com.ixvetro.lipp.activity.MainActivity;
import com.ixvetro.lipp.activity.Screens;
import com.ixvetro.lipp.core.model.LippUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesManagerTest {

    /**
     * Runs after each test, whether it passed or failed, so that no test starts with the previous
     * test's account still signed in.
     */
    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void aForbiddenReplySignsOutToTheLoginScreen() throws Exception {
        // The nanoTime suffix makes each run's name new, so repeated runs against the same server
        // do not clash over a name.
        LippUser me = Screens.signUp("gone" + System.nanoTime());
        // Stores the same user again under a changed token, so the app's next server call carries
        // a token that the server never issued.
        me.save(RuntimeEnvironment.getApplication(), "expired-" + me.lippToken, null);
        Activity home = Screens.open(Intent.ACTION_MAIN);
        assertTrue(home instanceof MainActivity);
        assertTrue(Screens.next(home) instanceof LoginActivity);
        // Once the forbidden reply has been handled, no user may be left stored.
        assertNull(LippUser.load(home));
    }
}
