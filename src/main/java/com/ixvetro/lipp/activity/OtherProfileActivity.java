/*
 * Shows another user's profile by placing a ProfileFragment built from a CloudUser passed as a
 * serializable extra. The id-only factory builds a bare CloudUser and sets its private populated
 * field to false through reflection. The activity finishes at once when the extra is missing, and
 * results are forwarded to the profile fragment.
 */
package com.ixvetro.lipp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.fragment.ProfileFragment;
import com.ixvetro.lipp.core.model.CloudUser;

import java.lang.reflect.Field;

public class OtherProfileActivity extends BaseActivity {
    public static final String TRANSITION_PICTURE = "transition:picture";

    private CloudUser cloudUser;

    private ProfileFragment profileFragment;

    public static Intent newIntent(Context context, CloudUser cloudUser) {
        Intent starter = new Intent(context, OtherProfileActivity.class);
        // The extra key is the CloudUser class's simple name, the same key onCreate checks.
        starter.putExtra(CloudUser.class.getSimpleName(), cloudUser);
        return starter;
    }

    /**
     * Builds a CloudUser that carries only the given id, for callers that have no full user.
     */
    public static Intent newIntent(Context context, String cloudUserId) {
        CloudUser cloudUser = new CloudUser();
        cloudUser.id = cloudUserId;
        try {
            // Reflection reaches the private field "populated". If it is absent or cannot be set,
            // the exception is swallowed and the intent is still built with the field's default
            // value.
            Field populatedField = CloudUser.class.getDeclaredField("populated");
            populatedField.setAccessible(true);
            populatedField.set(cloudUser, false);
        } catch (Exception e) {
            // Do nothing
        }

        return newIntent(context, cloudUser);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_profile);
        // Canceled stays the result unless the fragment changes it.
        setResult(RESULT_CANCELED);

        // Without the user extra, the activity finishes without adding a fragment.
        if (getIntent().getExtras().containsKey(CloudUser.class.getSimpleName())) {
            cloudUser = (CloudUser) getIntent().getExtras().getSerializable(CloudUser.class.getSimpleName());

            if (savedInstanceState == null) {
                profileFragment = ProfileFragment.newInstance(cloudUser);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.other_profile_container, profileFragment);
                // Committed allowing state loss, so an add after state saving does not throw.
                ft.commitAllowingStateLoss();
            } else {
                // Recreated: the manager has restored the fragment added before.
                profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.other_profile_container);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results so the fragment receives results of activities it started, before the
        // base class handling.
        profileFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
