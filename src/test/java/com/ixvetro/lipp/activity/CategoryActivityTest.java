/*
 * Drives the category screen end to end under Robolectric at a fixed 360x640dp xhdpi size. The
 * test enters from the home screen's discover shortcut and taps the Movies category. It then
 * checks the category's video grid, the preview that a tap starts, the recorder that a long press
 * starts, and the report flow from a row's menu. Each next screen is built from the intent the
 * category activity last started, read through its Robolectric shadow.
 */
package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.Lippable;
import com.ixvetro.lipp.core.server.LippService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CategoryActivityTest {

    /**
     * Runs after each test: Home.open signs a new account up only when no user is stored, so
     * without this the next test would reuse this account.
     */
    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void discoverCategoryOpensItsGridWhoseVideosPreviewRecordAndReport() throws Exception {
        // Opens MainActivity with the discover shortcut's action, first signing an account up if
        // none is stored.
        MainActivity main = Home.open("com.ixvetro.lipp.shortcuts.discover");
        RecyclerView categories = main.getSupportFragmentManager().findFragmentByTag("CloudCategoriesFragment1").getView().findViewById(R.id.recycled_list_recycler);
        // Home.run idles the main looper 20 ms at a time until the categories have loaded and a
        // row reads Animals.
        Home.run(() -> !Users.withText(categories, "Animals").isEmpty());
        assertEquals(3, categories.getAdapter().getItemCount());
        Users.tap(Users.withText(categories, "Movies").get(0));
        // The controller is kept so the category screen can be paused and resumed after each
        // screen it starts.
        ActivityController<? extends android.app.Activity> controller = Home.next(main);
        CategoryActivity category = (CategoryActivity) controller.get();
        assertEquals("Movies", category.getTitle().toString());

        // the grid: the category's videos by their first hashtag, then the back-to-top footer
        RecyclerView grid = category.findViewById(R.id.recycled_list_recycler);
        // Three items are two videos and the back-to-top footer.
        Home.run(() -> grid.getAdapter().getItemCount() == 3);
        assertFalse(Users.withText(grid.findViewHolderForAdapterPosition(0).itemView, "movie").isEmpty());
        assertFalse(Users.withText(grid.findViewHolderForAdapterPosition(1).itemView, "music").isEmpty());
        // The footer tap only has to work; nothing is asserted about the scroll.
        Users.tap(grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.footer_back_to_top));

        // a video opens its preview: TVActivity plays its best lipp
        JsonObject best = Users.call(null, "GET", "video/v1/variations?limit=1", null).getAsJsonObject().getAsJsonArray("results").get(0).getAsJsonObject();
        Users.videosOf(Arrays.asList(best.get("id").getAsString()));
        JsonObject author = best.getAsJsonObject("author");
        // The expected name falls back to the username when displayName is JSON null.
        String name = author.get("displayName").isJsonNull() ? author.get("username").getAsString() : author.get("displayName").getAsString();
        Users.tap(grid.findViewHolderForAdapterPosition(0).itemView);
        // peek leaves the intent queued, so Home.next can still take it and build the TV screen.
        Intent preview = shadowOf(category).peekNextStartedActivity();
        assertEquals(LippService.Source.PREVIEW, preview.getSerializableExtra("Source"));
        // The preview starts at v1 and carries both of the grid's videos.
        assertEquals("v1", preview.getStringExtra("CloudLippVideo-start"));
        assertEquals(2, ((ArrayList<?>) preview.getSerializableExtra("CloudLippVideos")).size());
        TVActivity tv = (TVActivity) Home.next(category).get();
        // Waits until the TV screen shows the author name of the top variation.
        Home.run(() -> name.contentEquals(((TextView) tv.findViewById(R.id.tv_author_display_name)).getText()));

        // back on the grid, a long press opens the recorder on the video
        controller.pause().resume();
        // The second row holds v2, which is the video expected by the recorder.
        grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // getNextStartedActivity takes the intent off the queue, unlike the earlier peek.
        Intent recorder = shadowOf(category).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), recorder.getComponent().getClassName());
        // The recorder receives the CloudLippVideo as a Serializable extra keyed by Lippable's
        // class name.
        assertEquals("v2", ((CloudLippVideo) recorder.getSerializableExtra(Lippable.class.getName())).getId());

        // its menu reports it, with a contact for this reason
        controller.pause().resume();
        Users.tap(grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_video_menu));
        // The report action opens a second popup listing reasons, which the next line picks up as
        // the latest popup.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_video_report, 0);
        PopupMenu reasons = ShadowPopupMenu.getLatestPopupMenu();
        reasons.getMenu().performIdentifierAction(R.id.action_report_sexual, 0);
        // Choosing a reason opens an AlertDialog that asks for a contact.
        AlertDialog contact = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's input is found by searching its decor view tree, because no id is used for
        // it.
        editText(contact.getWindow().getDecorView()).setText("reporter@example.com");
        Users.tap(contact.getButton(DialogInterface.BUTTON_POSITIVE));
        // The report counts as sent once the snackbar text equals report_success.
        Home.run(() -> category.getString(R.string.report_success).equals(Screens.snack(category)));
    }

    /**
     * Depth-first search that returns the first EditText in pre-order, or null when there is none;
     * a view that is not a ViewGroup gets zero loop passes.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
