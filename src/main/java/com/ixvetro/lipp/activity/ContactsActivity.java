/*
 * The phone's contacts (to invite them), in a ContactsFragment; asks READ_CONTACTS first and
 * closes if it is refused.
 */
package com.ixvetro.lipp.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.fragment.ContactsFragment;

public class ContactsActivity extends BaseAppbarActivity {

    /**
     * Request code that onRequestPermissionsResult compares against, to act only on the answer to
     * this request.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 13;

    public static Intent newIntent(Context context) {
        return new Intent(context, ContactsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.contacts_title);

        // Only on a first start. After a recreation the fragment manager brings back a
        // ContactsFragment that was already added, so neither the check nor a new fragment is
        // needed.
        if (savedInstanceState == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                showContacts();
            } else {
                // The answer arrives later in onRequestPermissionsResult; until then the fragment
                // container stays empty.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                        PERMISSIONS_REQUEST_READ_CONTACTS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // An empty grantResults counts as a refusal, just like a denial, and closes the
            // screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showContacts();
            } else {
                finish();
            }
        }
    }

    private void showContacts() {
        // Using replace keeps at most one ContactsFragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, ContactsFragment.newInstance()).commit();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.half_slide_right_in, R.anim.full_slide_right_out);
    }
}
