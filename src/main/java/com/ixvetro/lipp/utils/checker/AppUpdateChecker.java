package com.ixvetro.lipp.utils.checker;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.parse.ParseConfig;
import com.parse.ParseException;

/**
 * A class to check if an update for the app is available. This class will launch an AsyncTask so
 * please be careful about keeping a reference to your activity in memory. By this, the update
 * checker will handle all the onClick methods and redirect the user to your own Play store page to
 * get the last version of the app.
 */
public class AppUpdateChecker extends AsyncTask<Void, Void, ParseConfig>
        implements DialogInterface.OnClickListener {

    private static final String PARSE_KEY_LAST_VERSION = "AndroidLastVersion";
    private static final String PARSE_KEY_LAST_MAINTAINED_VERSION = "AndroidLastMaintainedVersion";

    private Activity activity;

    /**
     * This static method checks if a new version of the app can be found on our Parse server
     * @param activity to display the alert dialog on
     * @return an instance of the AppUpdateChecker object to manipulate it
     */
    public static AppUpdateChecker check(Activity activity) {
        AppUpdateChecker appUpdateChecker = new AppUpdateChecker(activity);
        appUpdateChecker.execute();
        return appUpdateChecker;
    }

    private AppUpdateChecker(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected ParseConfig doInBackground(Void... params) {
        ParseConfig lastAppVersion = null;
        try {
            lastAppVersion = ParseConfig.get();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return lastAppVersion;
    }

    @Override
    protected void onPostExecute(ParseConfig parseConfig) {
        super.onPostExecute(parseConfig);

        boolean dialogDisplayed = false;
        if(activity != null && !activity.isFinishing() && parseConfig != null) {
            // Check if the app version (472) is older that the one in the store
            int lastVersion = parseConfig.getInt(PARSE_KEY_LAST_VERSION, 0);
            if(472 < lastVersion) {
                int lastMaintainedVersion = parseConfig.getInt(PARSE_KEY_LAST_MAINTAINED_VERSION, lastVersion);
                boolean forceUpdate = 472 < lastMaintainedVersion;

                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.Theme_Lipp_Dialog);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(forceUpdate ? R.string.update_force_app_title : R.string.update_maintained_app_title);
                alertDialogBuilder.setMessage(forceUpdate ? R.string.update_force_app_message : R.string.update_maintained_app_message);
                alertDialogBuilder.setPositiveButton(forceUpdate ? R.string.update_force_app_ok : R.string.update_maintained_app_ok, AppUpdateChecker.this);
                if (!forceUpdate)
                    alertDialogBuilder.setNegativeButton(R.string.update_maintained_app_later, AppUpdateChecker.this);
                alertDialogBuilder.show();

                dialogDisplayed = true;
            }
        }

        // If dialog isn't displayed, nullify the reference to the activity
        if(!dialogDisplayed)
            activity = null;
    }

    @Override
    protected void onCancelled(ParseConfig parseConfig) {
        activity = null;
        super.onCancelled(parseConfig);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                LauncherActivity.goToStorePage(activity);
                activity.finish();
                break;
        }

        // Do not keep any reference to the activity
        activity = null;
    }
}
