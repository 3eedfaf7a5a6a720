/*
 * Tests of the login screen: the walkthrough video loops and restarts after a pause, and a
 * Facebook sign-in goes straight home for an existing account or through username choice and star
 * following for a new one. facebookSignIn stands in for the SDK's own login screen. It reads the
 * request the SDK placed in the started intent and returns a token result built through the SDK's
 * non-public factory. Each test signs out afterwards.
 */
package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.host.TestHost;
import com.ixvetro.lipp.ui.videoview.TextureVideoView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The duration ShadowMediaPlayer reports for the walkthrough video. The loop test idles 500 ms
     * past it.
     */
    private static final int VIDEO_MS = 4000;

    @Before
    public void walkthroughVideo() {
        // The resource number is used as given. This URI must match the one the login screen
        // plays, or ShadowMediaPlayer will not find the registered info.
        Uri video = Uri.parse("android.resource://com.ixvetro.lipp/" + 0x7f070001);
        // The MediaInfo is a 4000 ms duration with a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video),
                new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
    }

    @After
    public void signOut() {
        Accounts.signOut();
    }

    /** Taps the Facebook button and hands back what Facebook's login screen returns for this token. */
    private static void facebookSignIn(Activity login, String token) throws Exception {
        login.findViewById(R.id.login_button).performClick();
        Intent facebook = shadowOf(login).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // This reads the login request the SDK put in the intent. The bundle key and the "request"
        // key must match the SDK's internal names.
        Parcelable request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token string also forms the user id, so "fb-x" gives the id "fb-x-id". Both
        // requested permissions are listed, and the remaining fields are null.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), token + "-id",
                Arrays.asList("email", "user_friends"), null, null, null, null);
        // LoginClient.Result.createTokenResult is not public. It is looked up by the request's
        // runtime class, made accessible, and invoked as a static method with a null receiver.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent reply = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, accessToken));
        // The reply is delivered as the result of the intent the login screen started, the same
        // path the real Facebook screen would take.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, reply);
    }

    @Test
    public void theWalkthroughPlaysInALoopAndAgainOnReturn() throws Exception {
        TestHost.startServer();
        Intent tap = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        // Storage is granted before the launcher is built, so the launcher starts login instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();
        // LoginActivity is built from the exact intent the launcher started, so any extras it
        // carries are included.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        TextureVideoView video = login.get().findViewById(R.id.walkthrough_lipp_videoview);
        TestHost.waitFor(video::isPlaying);
        // The main looper idles 4500 ms, 500 past the video's end. If the video is still playing
        // with its position below 4000, it restarted rather than stopped.
        ShadowLooper.idleMainLooper(VIDEO_MS + 500, TimeUnit.MILLISECONDS);
        assertTrue(video.isPlaying());
        assertTrue(video.getCurrentPosition() < VIDEO_MS);

        login.pause();
        assertFalse(video.isPlaying());
        login.resume();
        TestHost.waitFor(video::isPlaying);
    }

    @Test
    public void aKnownFacebookAccountGoesHome() throws Exception {
        Activity login = Screens.open("android.intent.action.MAIN");
        facebookSignIn(login, "fb-alice");
        assertTrue(Screens.next(login) instanceof MainActivity);
        // This token belongs to an account the server already knows, so the stored user gets that
        // account's username without a choose step.
        assertEquals("alice", LippUser.load(login).username);
        assertTrue(login.isFinishing());
    }

    @Test
    public void aNewFacebookAccountChoosesAUsername() throws Exception {
        // Taking nanoTime modulo 100000000 keeps at most eight digits after the prefix, for
        // example "fbuser12345678", while still differing between runs.
        String name = "fbuser" + System.nanoTime() % 100000000;
        Activity login = Screens.open("android.intent.action.MAIN");
        facebookSignIn(login, "fb-" + name);
        Activity choose = Screens.next(login);
        assertTrue(choose instanceof ChooseUsernameActivity);
        ((EditText) choose.findViewById(R.id.choose_username_input_username)).setText(name);
        choose.findViewById(R.id.choose_username_bt_ok).performClick();
        // A new account chooses a username, then goes to the star-follow screen, then home.
        assertTrue(Screens.next(choose) instanceof StarFollowActivity);
        assertTrue(TestHost.openNext(choose) instanceof MainActivity);
        LippUser me = LippUser.load(choose);
        assertEquals(name, me.username);
        // The Facebook token is saved on the stored user, unchanged from the one returned.
        assertEquals("fb-" + name, me.getFacebookToken());
    }
}
