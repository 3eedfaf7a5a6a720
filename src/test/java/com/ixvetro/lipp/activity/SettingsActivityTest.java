package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.host.TestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SettingsActivityTest {

    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void showsTheVersionAndSavesTheProfileTexts() throws Exception {
        LippUser me = Accounts.signUp("set");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Lipp 4.7.2", summary(settings, "Version"));

        type(settings, "Name", "Set Tester");
        type(settings, "Description", "Dubs cats");
        type(settings, "Instagram", "set.insta");
        type(settings, "Snapchat", "setsnap");
        type(settings, "Twitter", "set_tw");
        TestHost.waitFor(() -> "set_tw".equals(Accounts.serverUser(me.id).getJSONObject("socialLinks").optString("TWITTER")));
        JSONObject stored = Accounts.serverUser(me.id);
        assertEquals("Set Tester", stored.getString("displayName"));
        assertEquals("Dubs cats", stored.getString("description"));
        assertEquals("set.insta", stored.getJSONObject("socialLinks").getString("INSTAGRAM"));
        assertEquals("setsnap", stored.getJSONObject("socialLinks").getString("SNAPCHAT"));
    }

    /**** SCREEN ****/

    private static View item(Activity activity, String title) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((SettingsActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ViewGroup list = fragment.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(android.R.id.title);
            if (t != null && title.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no preference " + title);
    }

    private static String summary(Activity activity, String title) {
        return ((TextView) item(activity, title).findViewById(android.R.id.summary)).getText().toString();
    }

    private static void type(Activity activity, String title, String text) throws Exception {
        item(activity, title).performClick();
        TestHost.waitFor(() -> dialog(activity) != null);
        AlertDialog dialog = (AlertDialog) dialog(activity);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> dialog(activity) == null);
    }

    private static Dialog dialog(Activity activity) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((SettingsActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        DialogFragment open = (DialogFragment) fragment.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        return open == null ? null : open.getDialog();
    }
}
