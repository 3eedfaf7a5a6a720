/*
 * Checks that the username screen, opened for a new email sign-up, proposes a name, filters
 * typing, and refuses short or taken names without signing in. The test starts the test host's
 * server, then builds the activity through setup from ChooseUsernameActivity.newIntent.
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooseUsernameActivityTest {

    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void keepsNamesInThePatternAndRefusesShortOrTakenOnes() throws Exception {
        TestHost.startServer();
        // nanoTime keeps each run's email new; the proposed name is its lowercased part before the
        // dot, so Zed.Smith… gives zed.
        String email = "Zed.Smith" + System.nanoTime() + "@example.com";
        Activity choose = Robolectric.buildActivity(ChooseUsernameActivity.class,
                ChooseUsernameActivity.newIntent(RuntimeEnvironment.getApplication(), email, "secret1")).setup().get();
        EditText name = choose.findViewById(R.id.choose_username_input_username);
        assertEquals("zed", name.getText().toString());
        // Typing is lowercased (abC becomes abc), and characters outside the pattern are dropped
        // (ab! becomes ab).
        name.setText("abC");
        assertEquals("abc", name.getText().toString());
        name.setText("ab!");
        assertEquals("ab", name.getText().toString());

        // The filtered name ab is refused as too short.
        choose.findViewById(R.id.choose_username_bt_ok).performClick();
        Screens.waitForSnack(choose, R.string.login_choose_username_too_short);
        // bob is refused with the general error, so it must already be taken.
        name.setText("bob");
        choose.findViewById(R.id.choose_username_bt_ok).performClick();
        Screens.waitForSnack(choose, R.string.login_choose_username_error);
        // After a refusal the button works again, no screen is started and no user is stored.
        assertTrue(choose.findViewById(R.id.choose_username_bt_ok).isEnabled());
        assertNull(shadowOf(choose).getNextStartedActivity());
        assertNull(LippUser.load(choose));
    }
}
