/*
 * Tests of the home screen: tab switching and reselection, the floating action menu's camera,
 * gallery and search entries, the rate prompt's three answers and how it survives recreation, and
 * the update prompt driven by Parse config. The rate tests change the app's shared preferences,
 * and the update test restores the Parse config in a finally block. ratePrompt and updatePrompt
 * look up the current prompt after pending fragment work or the update check has finished.
 */
package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonObject;
import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.ui.LippBaseDialogFragment;
import com.ixvetro.lipp.utils.checker.AppRateChecker;
import com.roughike.bottombar.BottomBar;

import java.util.Calendar;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A fixed screen size and density let the contest list scroll and the bottom bar lay out its tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    /**
     * Only updatePrompt and the update test use this field; the other tests declare their own
     * local main.
     */
    private MainActivity main;

    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void tabsReselectAndFabMenuOpenWhatTheyName() throws Exception {
        LippUser me = Users.signUp("home");
        StringBuilder tags = new StringBuilder("origin=v1");
        // Twenty unique tags give the contest list more than the 15 rows it needs before it can
        // scroll.
        for (int i = 0; i < 20; i++) {
            tags.append("&tags[]=tab").append(System.nanoTime());
        }
        Home.publish(me, tags.toString());
        MainActivity main = Home.open(null);
        // The bottom bar has no id, so it is found as the second child of the coordinator layout's
        // parent.
        BottomBar bar = (BottomBar) ((ViewGroup) main.findViewById(R.id.home_coordinator_layout).getParent()).getChildAt(1);
        // Each tag is a class name followed by the tab index, for example "ContestFragment2" for
        // tab 2. Its position in the array matches its child index in the bar.
        String[] shown = {"CloudChannelGroupsFragment0", "CloudCategoriesFragment1", "ContestFragment2", "ProfileFragment3"};
        // The order 3, 1, 2 makes every tap a change of tab.
        for (int tab : new int[]{3, 1, 2}) {
            Users.tap(bar.getChildAt(tab));
            Home.run(() -> shows(main, shown[tab]));
            // After each tap, exactly one fragment, the chosen one, may be visible.
            for (String tag : shown) {
                assertEquals(tag, tag.equals(shown[tab]), shows(main, tag));
            }
        }
        // the contest list scrolled down goes back to the top when its tab is tapped again
        RecyclerView hashtags = main.getSupportFragmentManager().findFragmentByTag(shown[2]).getView().findViewById(R.id.recycled_list_recycler);
        Home.run(() -> hashtags.getAdapter().getItemCount() > 15);
        hashtags.scrollToPosition(hashtags.getAdapter().getItemCount() - 1);
        LinearLayoutManager layout = (LinearLayoutManager) hashtags.getLayoutManager();
        Home.run(() -> layout.findFirstVisibleItemPosition() > 0);
        // Tapping the contest tab, which is already selected, is a reselection and must scroll the
        // list back to the top.
        Users.tap(bar.getChildAt(2));
        Home.run(() -> layout.findFirstCompletelyVisibleItemPosition() == 0);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(shown[2]).isVisible());

        // the FAB menu: record and gallery go through the camera or the gallery to the trimmer, search to search
        FloatingActionMenu menu = main.findViewById(R.id.home_fab_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // The menu's own toggle is the floating action button with no id, and tapping it opens
            // the menu.
            if (menu.getChildAt(i) instanceof FloatingActionButton && menu.getChildAt(i).getId() == View.NO_ID) {
                Users.tap(menu.getChildAt(i));
            }
        }
        Home.run(menu::isOpened);
        Uri video = Uri.parse("content://media/external/video/media/7");
        // Each row holds a button id, the action it must start, and the expected isFromGallery
        // value.
        Object[][] actions = {{R.id.home_fab_record_video, MediaStore.ACTION_VIDEO_CAPTURE, false}, {R.id.home_fab_local_video, Intent.ACTION_PICK, true}};
        for (Object[] action : actions) {
            Users.tap(main.findViewById((Integer) action[0]));
            Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(action[1], asked.getAction());
            shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(video));
            Intent trim = shadowOf(main).getNextStartedActivity();
            assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());
            assertEquals(video, trim.getParcelableExtra("videoUri"));
            // The default is the opposite of the expected value, so a missing extra fails the
            // check.
            assertEquals(action[2], trim.getBooleanExtra("isFromGallery", !(Boolean) action[2]));
        }
        Home.run(() -> !menu.isOpened());
        Users.tap(main.findViewById(R.id.home_fab_search));
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratePromptAfterAShareAnswersWithItsThreeButtons() throws Exception {
        // The rate prompt's state lives in these application preferences, under displayDate and
        // hasRated.
        SharedPreferences preferences = LippApplication.getInstance(RuntimeEnvironment.getApplication()).getSharedPreferences();
        assertNull("no share yet", ratePrompt(Home.open(null)));
        AppRateChecker.setShareAsDone(RuntimeEnvironment.getApplication());
        assertNull("a share a moment ago", ratePrompt(Home.open(null)));

        // A display date one second in the past makes the prompt due.
        long due = System.currentTimeMillis() - 1000;
        preferences.edit().putLong("displayDate", due).apply();
        MainActivity main = Home.open(null);
        // Neutral is "later": it closes the prompt and pushes the date out.
        Users.tap(ratePrompt(main).getView().findViewById(R.id.dialog_bt_neutral));
        assertNull("later closes it", ratePrompt(main));
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DAY_OF_MONTH, 2);
        // The new date must be two days from now, within 60000 ms.
        assertEquals(inTwoDays.getTimeInMillis(), preferences.getLong("displayDate", 0), 60000);
        assertNull("later is two days", ratePrompt(Home.open(null)));

        preferences.edit().putLong("displayDate", due).apply();
        main = Home.open(null);
        // Negative closes the prompt, opens nothing, and keeps it away even with a due date.
        Users.tap(ratePrompt(main).getView().findViewById(R.id.dialog_bt_negative));
        assertNull(ratePrompt(main));
        assertNull(shadowOf(main).getNextStartedActivity());
        preferences.edit().putLong("displayDate", due).apply();
        assertNull("never asks again", ratePrompt(Home.open(null)));

        // Removing hasRated is what lets the prompt show again after a refusal.
        preferences.edit().remove("hasRated").apply();
        main = Home.open(null);
        Users.tap(ratePrompt(main).getView().findViewById(R.id.dialog_bt_positive));
        assertEquals(Uri.parse("market://details?id=com.ixvetro.lipp"), shadowOf(main).getNextStartedActivity().getData());
        // Rating sets hasRated, so no later launch shows the prompt.
        assertTrue(preferences.getBoolean("hasRated", false));
        assertNull(ratePrompt(Home.open(null)));
    }

    @Test
    public void aRatePromptShownBeforeTheScreenTurnedStillAnswers() throws Exception {
        Users.signUp("turn");
        LippApplication.getInstance(RuntimeEnvironment.getApplication()).getSharedPreferences().edit()
                .putLong("displayDate", System.currentTimeMillis() - 1000).apply();
        // recreate rebuilds the activity as a screen turn would, bringing back the dialog fragment
        // shown before it.
        MainActivity turned = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        turned.getSupportFragmentManager().executePendingTransactions();
        // The prompt is found by type rather than by tag, and its neutral button is tapped.
        for (Fragment prompt : turned.getSupportFragmentManager().getFragments()) {
            if (prompt instanceof LippBaseDialogFragment) {
                Users.tap(prompt.getView().findViewById(R.id.dialog_bt_neutral));
            }
        }
        assertNull(ratePrompt(turned));
        for (Fragment fragment : turned.getSupportFragmentManager().getFragments()) {
            // After the answer, no dialog fragment is left in the manager.
            assertFalse(fragment instanceof LippBaseDialogFragment);
        }
    }

    @Test
    public void updatePromptShowsWhenParseConfigNamesANewerVersion() throws Exception {
        // The starting params are saved so the finally block can restore them for later tests.
        JsonObject start = Home.parseConfig(null).getAsJsonObject("params");
        int installed = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.ixvetro.lipp", 0).versionCode;
        try {
            // A last version equal to the installed one shows no prompt.
            assertNull("same version", updatePrompt(installed, 1));
            // A newer last version with maintained version 1 gives an optional prompt with a
            // dismiss button.
            AlertDialog optional = updatePrompt(installed + 1, 1);
            assertEquals(View.VISIBLE, optional.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            assertFalse(Users.withText(optional.getWindow().getDecorView(), "Update available").isEmpty());
            Users.tap(optional.getButton(DialogInterface.BUTTON_NEGATIVE));
            Home.run(() -> !optional.isShowing());
            // A maintained version 3 above the installed one forces the update: there is no
            // dismiss button, and the positive button finishes the app and opens the store.
            AlertDialog forced = updatePrompt(installed + 8, installed + 3);
            assertFalse(Users.withText(forced.getWindow().getDecorView(), "Update required").isEmpty());
            assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            Users.tap(forced.getButton(DialogInterface.BUTTON_POSITIVE));
            Home.run(main::isFinishing);
            assertEquals(Uri.parse("market://details?id=com.ixvetro.lipp"), shadowOf(main).getNextStartedActivity().getData());
        } finally {
            Home.parseConfig("{\"params\":" + start + "}");
        }
    }

    private static boolean shows(MainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    /** The rate prompt, once the screen's fragment changes (the prompt shown or closed) are done. */
    private static LippBaseDialogFragment ratePrompt(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        LippBaseDialogFragment prompt = (LippBaseDialogFragment) main.getSupportFragmentManager().findFragmentByTag("LippBaseDialogFragment");
        // A fragment still found by its tag but no longer added counts as closed, so null is
        // returned.
        return prompt != null && prompt.isAdded() ? prompt : null;
    }

    /** Opens the home screen with this config on Parse Server and gives the update prompt, if one shows. */
    private AlertDialog updatePrompt(int last, int maintained) throws Exception {
        Home.parseConfig("{\"params\":{\"AndroidLastVersion\":" + last + ",\"AndroidLastMaintainedVersion\":" + maintained + "}}");
        // Clearing the shadow's dialog record first means the latest dialog can only come from
        // this launch.
        ShadowDialog.reset();
        main = Home.open(null);
        RecorderDevice.settle(); // the update check has its reply and has shown what it shows
        Dialog shown = ShadowDialog.getLatestDialog();
        // null means either no dialog was shown, or the one shown had already closed.
        return shown != null && shown.isShowing() ? (AlertDialog) shown : null;
    }
}
