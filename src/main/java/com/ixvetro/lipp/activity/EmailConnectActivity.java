/*
 * Signs a user in with email and password, or requests a password reset for the typed email. Both
 * actions check the input with LippUtils, call setLoading(true) and pass the request to
 * ServicesManager with this activity as listener. The matching callback shows the outcome and then
 * always re-enables the controls. A login answered with E_USER_NOT_FOUND sends the typed email and
 * password on to ChooseUsernameActivity, so an unknown email becomes a sign-up.
 */
package com.ixvetro.lipp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.AuthLippServiceResponse;
import com.ixvetro.lipp.core.server.response.LippServiceResponse;
import com.ixvetro.lipp.utils.LippUtils;

import retrofit2.Response;

/**
 * Implements both listener types because login and password reset report through different
 * callbacks.
 */
public class EmailConnectActivity extends BaseActivity implements View.OnClickListener, LippService.AuthListener, LippService
        .LippServiceResponseListener
{
    private EditText email;
    private EditText password;
    private Button button;
    private View forgotPassword;
    private View terms;

    public static Intent newIntent(Activity activity)
    {
        return new Intent(activity, EmailConnectActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_connect);
        email = findViewById(R.id.email_connect_input_email);
        password = findViewById(R.id.email_connect_input_password);
        button = findViewById(R.id.email_connect_button);
        forgotPassword = findViewById(R.id.email_connect_forgot_password);
        terms = findViewById(R.id.email_connect_terms);

        button.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);
        terms.setOnClickListener(this);
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.half_slide_right_in, R.anim.full_slide_right_out);
    }

    /**
     * Both fields are read before the switch, even for the terms link, which ignores them. Login
     * checks the email first and the password second, so an invalid email reports only the email
     * error.
     */
    @Override
    public void onClick(View v)
    {
        String email = this.email.getText().toString();
        String password = this.password.getText().toString();
        switch (v.getId())
        {
            case R.id.email_connect_terms:
                LauncherActivity.goToTerms(this);
                break;
            case R.id.email_connect_button:
                if (LippUtils.isValidEmail(email))
                {
                    if (LippUtils.isPasswordValid(password))
                    {
                        setLoading(true);
                        ServicesManager.getInstance(this).lippService_LoginEmail(email, password, this);
                    }
                    else
                    {
                        showSnackBar(R.string.error_password_invalid);
                    }
                }
                else
                {
                    showSnackBar(R.string.error_email_invalid);
                }
                break;
            case R.id.email_connect_forgot_password:
                // A reset needs only the email; the password field is not checked here.
                if (LippUtils.isValidEmail(email))
                {
                    setLoading(true);
                    ServicesManager.getInstance(this).lippService_ForgotPassword(email, this);
                }
                else
                {
                    showSnackBar(R.string.error_forgotten_password_invalid);
                }
                break;
        }
    }

    /**
     * Disables only the login button and the forgot-password link; the inputs and the terms link
     * stay active.
     */
    @Override
    public void setLoading(boolean loading)
    {
        button.setEnabled(!loading);
        forgotPassword.setEnabled(!loading);
    }

    /**
     * On success, saves the user with the returned token and no Facebook token, then goes home
     * with false. On failure, the server code is read from the exception's response when there is
     * one. E_USER_NOT_FOUND opens the username step with the fields' text as it is at this moment,
     * and E_WRONG_PASSWORD shows its own message. Anything else, including an exception with no
     * response, shows the network error.
     */
    @Override
    public void onAuthEnd(AuthLippServiceResponse authLippServiceResponse, Exception error)
    {
        if (error == null)
        {
            LippApplication.track(this, R.string.stat_event_login_email);
            authLippServiceResponse.result.user.save(this, authLippServiceResponse.result.token, null);
            LauncherActivity.goHome(this, false);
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
                    if ("E_USER_NOT_FOUND".equals(lippServiceResponse.error.code))
                    {
                        handled = true;
                        LauncherActivity.goToChooseUsername(this, email.getText().toString(), password.getText().toString());
                    }
                    else if ("E_WRONG_PASSWORD".equals(lippServiceResponse.error.code))
                    {
                        handled = true;
                        showSnackBar(R.string.login_wrong_password);
                    }
                }
            }
            if (!handled)
            {
                showSnackBar(R.string.lipp_network_error);
            }
        }
        // Runs for success and failure alike, undoing setLoading(true) from onClick.
        setLoading(false);
    }

    /**
     * Handles the forgot-password reply: success shows the sent message, E_USER_NOT_FOUND reports
     * that no account matches, and any other failure shows the network error.
     */
    @Override
    public void onLippServiceResponseEnd(LippServiceResponse lippServiceResponse, Exception error)
    {
        if (error == null)
        {
            showSnackBar(R.string.login_forgot_password_sent);
        }
        else
        {
            boolean handled = false;
            Response response = LippServiceResponse.getResponseFromException(error);
            if (response != null)
            {
                LippServiceResponse errorLippServiceResponse = LippServiceResponse.getLippServiceResponseFromResponse(response);
                if (errorLippServiceResponse != null && errorLippServiceResponse.error != null)
                {
                    if ("E_USER_NOT_FOUND".equals(errorLippServiceResponse.error.code))
                    {
                        handled = true;
                        showSnackBar(R.string.login_account_not_found);
                    }
                }
            }
            if (!handled)
            {
                showSnackBar(R.string.lipp_network_error);
            }
        }
        setLoading(false);
    }
}
