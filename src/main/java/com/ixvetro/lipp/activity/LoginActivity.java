/*
 * Shows a looping walkthrough video behind a login screen and carries a Facebook sign-in through
 * to the app's own authentication. A tap on the login button starts the Facebook SDK login with
 * email and friend-list read permissions. The SDK's answer returns through onActivityResult into
 * the CallbackManager, which calls onSuccess, onCancel or onError here. On success the Facebook
 * token is kept in fbToken and sent to the login service, whose reply arrives in onAuthEnd. When a
 * walkthrough video ends, onCompletion moves the flipper to the next video.
 */
package com.ixvetro.lipp.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.WalkthroughLippViewHolder;
import com.ixvetro.lipp.activity.adapter.holder.WalkthroughLippViewHolder.WTLipp;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.AuthLippServiceResponse;
import com.ixvetro.lipp.core.server.response.LippServiceResponse;
import com.ixvetro.lipp.utils.LippUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Response;

public class LoginActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, View.OnClickListener, LippService.AuthListener, FacebookCallback<LoginResult> {
    /**
     * Receives the Facebook login screen's activity result and dispatches it to the callback
     * registered in onCreate.
     */
    private CallbackManager callbackManager;
    private LoginManager loginManager;
    private ViewFlipper viewFlipper;
    private Button loginButton;
    /**
     * Set only in onSuccess and read in onAuthEnd, either to save with the user or to pass to
     * username selection; null until a Facebook login succeeds.
     */
    private String fbToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();
        // Registered before any view exists, so the callback is wired before the button can be
        // tapped.
        loginManager.registerCallback(callbackManager, this);

        setContentView(R.layout.activity_login);

        viewFlipper = findViewById(R.id.login_view_flipper);

        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        findViewById(R.id.login_email).setOnClickListener(this);

        // On devices where isLongDevice is false, the flipper area's top margin is cut to zero.
        if (!LippUtils.Device.isLongDevice(this)) {
            ((RelativeLayout.LayoutParams) findViewById(R.id.login_view_flipper_area).getLayoutParams()).topMargin = 0;
        }

        LippApplication.track(this, R.string.stat_event_login_show);

        // Must run after viewFlipper is assigned and before onResume, which reads the displayed
        // child's tag.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing this as the listener is what routes the end of playback to onCompletion.
        getCurrentWTLippHolder().start(this);
    }

    @Override
    protected void onPause() {
        getCurrentWTLippHolder().stop();
        super.onPause();
    }

    private WalkthroughLippViewHolder getCurrentWTLippHolder() {
        // Depends on init having set every child's holder as its tag; an untagged child would
        // yield null here.
        return (WalkthroughLippViewHolder) viewFlipper.getCurrentView().getTag();
    }

    private void init() {
        List<WTLipp> lipps = new ArrayList<>();

        // A single walkthrough entry, addressed as an android.resource URI built from the package
        // name and a numeric resource id.
        lipps.add(new WTLipp("android.resource://" + getPackageName() + "/" + R.raw.walkthrough));

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < lipps.size(); i++) {
            WTLipp wtLipp = lipps.get(i);
            // Not attached on inflate because the view is added explicitly at index i below.
            View wtLippView = inflater.inflate(R.layout.item_walkthrough_lipp, viewFlipper, false);
            WalkthroughLippViewHolder wtLippViewHolder = new WalkthroughLippViewHolder(wtLippView);
            wtLippViewHolder.bindLipp(wtLipp, this);
            // The tag lets getCurrentWTLippHolder and playLipp reach the holder from the view
            // alone.
            wtLippView.setTag(wtLippViewHolder);
            viewFlipper.addView(wtLippView, i);
        }
    }

    /**
     * Advances one child and wraps at the end: with 3 children, position 1 gives 2 and position 2
     * gives 0. With the single child init adds, the index is always 0.
     */
    private void playNext() {
        int currentPosition = viewFlipper.getDisplayedChild();
        int newIndex = 0;
        if (currentPosition < viewFlipper.getChildCount() - 1) {
            newIndex = currentPosition + 1;
        }
        playLipp(newIndex);
    }

    private void playLipp(int newIndex) {
        viewFlipper.setDisplayedChild(newIndex);
        WalkthroughLippViewHolder nextWTLippHolder = (WalkthroughLippViewHolder) viewFlipper.getChildAt(newIndex).getTag();
        nextWTLippHolder.start(this);
    }

    @Override
    public void setLoading(boolean loading) {
        // Disabled while a login is in flight so a second tap cannot start another; every outcome
        // path re-enables it.
        loginButton.setEnabled(!loading);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        LippApplication.track(this, R.string.stat_event_login_facebook);
        fbToken = loginResult.getAccessToken().getToken();
        // Without connectivity, no request is sent and the button is enabled again right away.
        if (LippUtils.Device.isConnected(this)) {
            ServicesManager.getInstance(this).lippService_LoginFacebook(fbToken, null, this);
        } else {
            setLoading(false);
            showSnackBar(R.string.lipp_network_error);
        }
    }

    @Override
    public void onCancel() {
        setLoading(false);
        showSnackBar(R.string.login_facebook_cancel);
    }

    @Override
    public void onError(FacebookException e) {
        setLoading(false);
        showSnackBar(R.string.login_facebook_error);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, none of onSuccess, onCancel or onError would ever be called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                setLoading(true);
                loginManager.logInWithReadPermissions(this, Arrays.asList("email", "user_friends"));
                break;
            case R.id.login_email:
                LauncherActivity.goToEmailConnect(this);
                break;
        }
    }

    @Override
    public void onAuthEnd(AuthLippServiceResponse authLippServiceResponse, Exception exception) {
        if (exception == null) {
            // The user is stored with the app token and the Facebook token before going home;
            // finish drops the login screen from the back stack.
            authLippServiceResponse.result.user.save(this, authLippServiceResponse.result.token, fbToken);
            LauncherActivity.goHome(this, false);
            finish();
        } else {
            boolean processed = false;
            // Null when no HTTP response can be taken from the exception, which falls through to
            // the generic network error.
            Response response = LippServiceResponse.getResponseFromException(exception);
            if (response != null) {
                LippServiceResponse lippServiceResponse = LippServiceResponse.getLippServiceResponseFromResponse(response);
                // The error code E_FB_SIGNUP is handled by sending the user to username selection
                // with the Facebook token, instead of showing an error.
                if (lippServiceResponse != null && lippServiceResponse.error != null && "E_FB_SIGNUP".equals(lippServiceResponse.error.code)) {
                    processed = true;
                    LauncherActivity.goToChooseUsername(this, fbToken);
                }
            }
            if (!processed) {
                showSnackBar(R.string.lipp_network_error);
            }
        }

        // Runs on both success and failure, so the button is re-enabled whatever the outcome.
        setLoading(false);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Called when the current walkthrough video finishes.
        playNext();
    }

}
