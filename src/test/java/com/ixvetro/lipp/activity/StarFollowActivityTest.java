/*
 * Checks the suggested-accounts screen against the server's own record of who the signed-in user
 * follows. One test taps follow and compares the server's list with the local user. The other
 * skips, then follows and backs out at once, and expects the local user to hold no followings.
 * Each test signs up a fresh user and is signed out afterwards.
 */
package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudUserLippServiceResponse;
import com.ixvetro.lipp.host.TestHost;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StarFollowActivityTest {

    @After
    public void signOut() {
        Accounts.signOut();
    }

    /** The accounts the server says the signed-in user follows. */
    private static List<CloudUser> followedOnServer(Activity activity) throws Exception {
        // A one-element array lets the callback lambda store the reply, and waitFor polls until it
        // is set, so the helper blocks until the server has answered.
        CloudUserLippServiceResponse[] me = new CloudUserLippServiceResponse[1];
        ServicesManager.getInstance(activity).lippService_Me((response, e) -> me[0] = response);
        TestHost.waitFor(() -> me[0] != null);
        return me[0].result.followings;
    }

    @Test
    public void followingTheSuggestedAccountsShowsThemFollowed() throws Exception {
        // The nanoTime suffix gives every run a user name not used before.
        LippUser me = Screens.signUp("star" + System.nanoTime());
        Activity star = Robolectric.buildActivity(StarFollowActivity.class).setup().get();
        star.findViewById(R.id.star_follow_bt_follow).performClick();
        TestHost.waitFor(star::isFinishing);
        List<CloudUser> followed = followedOnServer(star);
        // Without this check an empty list would pass the loop below without testing anything.
        assertFalse(followed.isEmpty());
        for (CloudUser user : followed) {
            assertTrue(user.id, me.isFollowing(user));
        }
    }

    @Test
    public void skippingOrBackingOutFollowsNobody() throws Exception {
        LippUser me = Screens.signUp("skip" + System.nanoTime());
        Activity star = Robolectric.buildActivity(StarFollowActivity.class).setup().get();
        star.findViewById(R.id.star_follow_skip).performClick();
        assertTrue(star.isFinishing());
        assertEquals(0, followedOnServer(star).size());

        star = Robolectric.buildActivity(StarFollowActivity.class).setup().get();
        star.findViewById(R.id.star_follow_bt_follow).performClick();
        star.onBackPressed();
        assertTrue(star.isFinishing());
        // whether or not the request had left, the cancelled reply reaches no one
        long end = System.currentTimeMillis() + 3000;
        // Polls for up to three seconds in case the follow did reach the server; the loop ends
        // either way and its outcome is not asserted.
        while (followedOnServer(star).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        // Idling the main looper after the pause delivers any reply callback still queued, so the
        // check below would see it if it had been applied.
        shadowOf(Looper.getMainLooper()).idle();
        // A null followings list counts as zero.
        assertEquals(0, me.followings == null ? 0 : me.followings.size());
    }
}
