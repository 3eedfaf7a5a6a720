package com.ixvetro.lipp.utils.checker;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.ui.LippBaseDialogFragment;
import com.ixvetro.lipp.utils.LippUtils;

import java.util.Calendar;

public class AppRateChecker {

    private final static String KEY_DISPLAY_DATE = "displayDate";
    private final static String KEY_HAS_RATED = "hasRated";

    private final static int RATE_AFTER_SHARE = 4;
    private final static int RATE_AFTER_LATER = 2;

    private AppRateChecker() {
        // Private constructor
    }

    /**
     * Set the moment to display the dialog to the user after a share used
     * This method saves the value of the date into {@code SharedPreferences}
     * @param context
     */
    public static void setShareAsDone(Context context) {
        // Only set the value if it isn't set before
        if(!LippUtils.containsKeySharedPreference(context, KEY_DISPLAY_DATE)) {
            SharedPreferences preferences = LippApplication.getInstance(context).getSharedPreferences();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR, RATE_AFTER_SHARE);
            preferences.edit().putLong(KEY_DISPLAY_DATE, calendar.getTimeInMillis()).apply();
        }
    }

    /**
     * Check if we are ready to display the dialog and launch it if we are
     * @param activity to launch the dialog
     * @param rateAppListener to be applied to the dialog
     * @return true if the dialog has been launched, false otherwise
     */
    public static boolean check(AppCompatActivity activity, LippBaseDialogFragment.LippBaseDialogFragmentListener rateAppListener) {
        boolean result = false;

        // First check if the key KEY_DISPLAY_DATE is set in SharedPreferences
        if(LippUtils.containsKeySharedPreference(activity, KEY_DISPLAY_DATE) &&
            !LippUtils.containsKeySharedPreference(activity, KEY_HAS_RATED))
        {
            long displayDateInMillis = LippApplication.getInstance(activity).getSharedPreferences().getLong(KEY_DISPLAY_DATE, 0);

            // Next check with the mobile date
            Calendar calendar = Calendar.getInstance();
            if(calendar.getTimeInMillis() > displayDateInMillis) {
                // We have to display the dialog to the user
                showDialog(activity, rateAppListener);
                result = true;

            }
        }

        return result;
    }

    /**
     * Show the dialog
     * @param activity to display it
     * @param rateAppListener
     */
    private static void showDialog(AppCompatActivity activity, LippBaseDialogFragment.LippBaseDialogFragmentListener rateAppListener) {
        LippBaseDialogFragment dialogFragment = new LippBaseDialogFragment.Builder()
                .setTitle(activity.getString(R.string.rate_app_title))
                .setMessage(activity.getString(R.string.rate_app_message))
                .setButtonPositive(activity.getString(R.string.rate_app_yes))
                .setButtonNegative(activity.getString(R.string.rate_app_no))
                .setButtonNeutral(activity.getString(R.string.rate_app_later))
                .setImage(R.drawable.rate_app)
                .setLippBaseDialogFragmentListener(rateAppListener)
                .build();

        dialogFragment.show(activity.getSupportFragmentManager(), LippBaseDialogFragment.class.getSimpleName());
    }

    /**
     * Act as the user choose YES when asked for a rate
     * @param context
     */
    public static void rated(Context context) {
        SharedPreferences preferences = LippApplication.getInstance(context).getSharedPreferences();
        preferences.edit().putBoolean(KEY_HAS_RATED, true).apply();
    }

    /**
     * Act as the user choose NO when asked for a rate
     * @param context
     */
    public static void never(Context context) {
        SharedPreferences preferences = LippApplication.getInstance(context).getSharedPreferences();
        preferences.edit().putBoolean(KEY_HAS_RATED, false).apply();
    }

    /**
     * Act as the user choose LATER when asked for a rate
     * @param context
     */
    public static void later(Context context) {
        SharedPreferences preferences = LippApplication.getInstance(context).getSharedPreferences();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, RATE_AFTER_LATER);
        preferences.edit().putLong(KEY_DISPLAY_DATE, calendar.getTimeInMillis()).apply();
    }

}
