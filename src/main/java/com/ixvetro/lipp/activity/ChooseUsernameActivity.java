/*
 * Lets a new user choose a username to finish sign-up, in either Facebook mode (a token) or email
 * mode (an email and password) picked from the intent extras. onCreate prefills a suggestion, and
 * afterTextChanged keeps the text inside the allowed pattern as the user types. The OK button and
 * the keyboard Done action both go through validateUsername, which calls the matching service with
 * this activity as listener. onAuthEnd then saves the user and goes home, or shows an error.
 */
package com.ixvetro.lipp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.AuthLippServiceResponse;
import com.ixvetro.lipp.core.server.response.LippServiceResponse;
import com.ixvetro.lipp.utils.LippUtils;
import com.facebook.Profile;

import java.util.regex.Pattern;

import retrofit2.Response;

public class ChooseUsernameActivity extends BaseActivity implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, LippService.AuthListener
{
    private static final String EXTRA_FB_TOKEN = "fbToken";
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_PASSWORD = "password";
    /**
     * Matches any string made only of characters in this class, including the empty string, so it
     * does not check length; isUserNameValid adds the minimum-length check.
     */
    private static final String PATTERN_USERNAME = "^[a-z0-9-_]*$";
    /**
     * Used only to cut the Facebook profile suggestion; isUserNameValid checks no maximum.
     */
    private static final int MAX_LENGTH_USERNAME = 15;
    private static final int MIN_LENGTH_USERNAME = 3;
    private EditText inputUsername;
    /**
     * Set only in Facebook mode. Its emptiness decides, in validateUsername, between Facebook
     * login and email sign-up, and it is stored with the user on success.
     */
    private String fbToken;
    private Button buttonOk;
    private String email;
    private String password;

    /**
     * onCreate detects this mode by the presence of EXTRA_FB_TOKEN alone, whatever its value.
     */
    public static Intent newIntent(Context context, String fbToken)
    {
        Intent intent = new Intent(context, ChooseUsernameActivity.class);
        intent.putExtra(EXTRA_FB_TOKEN, fbToken);
        return intent;
    }

    public static Intent newIntent(Context context, String email, String password)
    {
        Intent intent = new Intent(context, ChooseUsernameActivity.class);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_PASSWORD, password);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_username);

        if (getIntent().hasExtra(EXTRA_FB_TOKEN))
        {
            fbToken = getIntent().getStringExtra(EXTRA_FB_TOKEN);
        }
        else
        {
            email = getIntent().getStringExtra(EXTRA_EMAIL);
            password = getIntent().getStringExtra(EXTRA_PASSWORD);
        }

        inputUsername = findViewById(R.id.choose_username_input_username);
        buttonOk = findViewById(R.id.choose_username_bt_ok);

        Profile profile = Profile.getCurrentProfile();
        // The watcher is attached before setText, so the prefilled suggestion is filtered by
        // afterTextChanged just like typed text.
        inputUsername.addTextChangedListener(this);
        if (profile != null)
        {
            // First and last names are joined with no separator, then cut to MAX_LENGTH_USERNAME
            // and lowercased; for example, 9 plus 8 letters give 17 characters, trimmed to the
            // first 15.
            String username = profile.getFirstName() + profile.getLastName();
            inputUsername.setText(username.substring(0, Math.min(username.length(), MAX_LENGTH_USERNAME)).toLowerCase());
        }
        else if (!TextUtils.isEmpty(email))
        {
            // Suggests the part of the email before the first @, which afterTextChanged then trims
            // from the end until it matches the pattern.
            inputUsername.setText(email.split("@")[0].toLowerCase());
        }
        inputUsername.selectAll();
        inputUsername.requestFocus();
        inputUsername.setOnEditorActionListener(this);

        buttonOk.setOnClickListener(this);

        LippApplication.track(this, R.string.stat_event_signup_username);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.choose_username_bt_ok:
                validateUsername();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s,
                                  int start,
                                  int count,
                                  int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s,
                              int start,
                              int before,
                              int count)
    {

    }

    /**
     * Runs after each edit. If the text fails the pattern and ends with an uppercase A–Z, the
     * whole text is lowercased; otherwise its last character is deleted. Changing s calls this
     * method again, so it repeats until the text matches. For example, "abC" becomes "abc" and
     * "ab!" becomes "ab". Empty text matches the pattern, so the delete never runs with a length
     * of 0.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        String text = s.toString();
        int textLength = text.length();
        if (!isUserNamePatternValid(text))
        {
            if (text.length() > 0 && Pattern.matches("^(.*?[A-Z])$", text))
            {
                s.replace(0, textLength, text.toLowerCase());
            }
            else
            {
                s.delete(textLength - 1, textLength);
            }
        }
    }

    private boolean isUserNamePatternValid(String userName)
    {
        return Pattern.matches(PATTERN_USERNAME, userName);
    }

    private boolean isUserNameValid(String userName)
    {
        return !TextUtils.isEmpty(userName) && userName.length() >= MIN_LENGTH_USERNAME && isUserNamePatternValid(userName);
    }


    /**
     * Only the Done action is consumed; other actions return false and get the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v,
                                  int actionId,
                                  KeyEvent event)
    {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            validateUsername();
            handled = true;
        }
        return handled;
    }

    /**
     * The button is disabled only when a request is actually sent, and onAuthEnd re-enables it.
     * Text that matches the pattern but is not valid must be empty or shorter than
     * MIN_LENGTH_USERNAME, so "ab" gets the too-short message.
     */
    private void validateUsername()
    {
        String userName = inputUsername.getText().toString();
        if (isUserNameValid(userName))
        {
            if (LippUtils.Device.isConnected(this))
            {
                buttonOk.setEnabled(false);
                // An empty token means email mode: sign up with the stored email and password plus
                // the device country code. Otherwise, log in with Facebook and send the chosen
                // username.
                if (TextUtils.isEmpty(fbToken))
                {
                    ServicesManager.getInstance(this).lippService_SignupEmail(email, password, inputUsername.getText().toString(), LippUtils.Device.getCountryCode(this), this);
                }
                else
                {
                    ServicesManager.getInstance(this).lippService_LoginFacebook(fbToken, inputUsername.getText().toString(), this);
                }
            }
            else
            {
                showSnackBar(R.string.lipp_network_error);
            }
        }
        else if (isUserNamePatternValid(userName))
        {
            showSnackBar(R.string.login_choose_username_too_short);
        }
        else
        {
            showSnackBar(R.string.login_choose_username_not_valid);
        }
    }

    /**
     * On success, the user is saved with the returned token and fbToken (null in email mode), and
     * the home screen opens. On failure, only the server code E_USERNAME_ALREADY_TAKEN has its own
     * message; an exception with no parsable response or code shows the network error.
     */
    @Override
    public void onAuthEnd(AuthLippServiceResponse authLippServiceResponse, Exception error)
    {
        if (error == null)
        {
            LippApplication.track(this, R.string.stat_event_signup_completed);
            authLippServiceResponse.result.user.save(this, authLippServiceResponse.result.token, fbToken);
            LauncherActivity.goHome(this, true);
        }
        else
        {
            boolean handled = false;
            Response response = LippServiceResponse.getResponseFromException(error);
            if (response != null)
            {
                LippServiceResponse lippServiceResponse = LippServiceResponse.getLippServiceResponseFromResponse(response);
                if (lippServiceResponse != null && lippServiceResponse.error != null)
                {
                    if ("E_USERNAME_ALREADY_TAKEN".equals(lippServiceResponse.error.code))
                    {
                        handled = true;
                        showSnackBar(R.string.login_choose_username_error);
                    }
                }
            }
            if (!handled)
            {
                showSnackBar(R.string.lipp_network_error);
            }
        }
        // Runs on every outcome so the user can retry after validateUsername disabled the button.
        buttonOk.setEnabled(true);
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.half_slide_right_in, R.anim.full_slide_right_out);
    }
}
