/*
 * Asks the user to follow a set of accounts, with a skip option. Tapping follow shows a
 * cancellable loading state and calls the star-follow service with the stored user. The service
 * answers through onCloudUsersEnd, which closes the screen on success or shows a network error and
 * stays open. Both choices are tracked as stat events.
 */
package com.ixvetro.lipp.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudUsersLippServiceResponse;

import retrofit2.Call;

public class StarFollowActivity extends BaseActivity implements View.OnClickListener, BaseActivity.LoadingListener, LippService.CloudUsersListener {

    private Button followButton;
    private TextView skipButton;
    /**
     * Pending network call that onLoadingCancelled cancels when one is held.
     */
    private Call request = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star_follow);

        followButton = findViewById(R.id.star_follow_bt_follow);
        skipButton = findViewById(R.id.star_follow_skip);

        followButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.star_follow_skip: {
                finish();
                LippApplication.track(this, R.string.stat_event_starfollow_skip);
                break;
            }
            case R.id.star_follow_bt_follow: {
                // Passing this as the loading listener routes a user cancel of the loading state
                // to onLoadingCancelled.
                setLoading(true, this);
                request = ServicesManager.getInstance(this).lippService_StarFollow(LippUser.load(this), this);
                LippApplication.track(this, R.string.stat_event_starfollow_follow);
                break;
            }
        }
    }

    @Override
    public void onLoadingCancelled() {
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void onCloudUsersEnd(CloudUsersLippServiceResponse response, Exception error) {
        // Loading is cleared in both outcomes, so after an error the user can tap follow again.
        setLoading(false);
        if (error == null) {
            finish();
        } else {
            showSnackBar(R.string.lipp_network_error);
        }
    }
}
