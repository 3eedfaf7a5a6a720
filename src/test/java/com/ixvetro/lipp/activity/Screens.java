package com.ixvetro.lipp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.AuthLippServiceResponse;
import com.ixvetro.lipp.host.TestHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the sign-in tests share: opening the app as a tap on its icon, reading the snackbar. */
public final class Screens {

    private Screens() {
    }

    /** Taps the icon with storage granted and returns the screen LauncherActivity opens. */
    public static Activity open(String action) throws Exception {
        TestHost.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent tap = new Intent(action).setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        return TestHost.openNext(Robolectric.buildActivity(LauncherActivity.class, tap).setup().get());
    }

    /** Runs the looper until the activity has started another screen, then opens it. */
    public static Activity next(Activity from) throws Exception {
        TestHost.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return TestHost.openNext(from);
    }

    /** The text of the snackbar added last ("" when none is shown). */
    public static String snack(Activity activity) {
        return snack(activity.getWindow().getDecorView());
    }

    private static String snack(View view) {
        String text = view.getId() == R.id.snackbar_text ? ((TextView) view).getText().toString() : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = snack(((ViewGroup) view).getChildAt(i));
                text = child.isEmpty() ? text : child;
            }
        }
        return text;
    }

    /** Runs the looper until the snackbar shows the given message. */
    public static void waitForSnack(Activity activity, int message) throws Exception {
        String expected = activity.getString(message);
        try {
            TestHost.waitFor(() -> expected.equals(snack(activity)));
        } catch (AssertionError e) {
            throw new AssertionError("snackbar shows \"" + snack(activity) + "\", not \"" + expected + "\"");
        }
    }

    /** Signs a new account up through the app's service and keeps it as the signed-in user. */
    public static LippUser signUp(String name) throws Exception {
        TestHost.startServer();
        AuthLippServiceResponse[] reply = new AuthLippServiceResponse[1];
        Exception[] error = new Exception[1];
        ServicesManager.getInstance(RuntimeEnvironment.getApplication()).lippService_SignupEmail(
                name + "@example.com", "secret1", name, "fr", (response, e) -> {
                    reply[0] = response;
                    error[0] = e;
                });
        TestHost.waitFor(() -> reply[0] != null || error[0] != null);
        if (error[0] != null) {
            throw error[0];
        }
        reply[0].result.user.save(RuntimeEnvironment.getApplication(), reply[0].result.token, null);
        return LippUser.load(RuntimeEnvironment.getApplication());
    }

}
