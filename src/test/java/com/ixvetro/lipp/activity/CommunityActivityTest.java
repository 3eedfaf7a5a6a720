/*
 * Checks the ranking screen that opens from the contest tab's top users row. For each
 * CommunityFragment, Local and World, it compares the list with this month's leaderboard and rank
 * endpoints, queried as the same signed-up user. Local uses the device's country code in upper
 * case. World also checks the row's follow button and that a row tap starts that user's profile.
 */
package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.fragment.CommunityFragment;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.utils.LippUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommunityActivityTest {

    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void topUsersOpenLocalAndWorldRankingsWithMyRankAFollowAndProfiles() throws Exception {
        // Signed up here so the leaderboard calls run as the same user the screen shows.
        LippUser me = Users.signUp("community");
        MainActivity main = Home.open("com.ixvetro.lipp.shortcuts.contest");
        RecyclerView contest = main.getSupportFragmentManager().findFragmentByTag("ContestFragment2").getView().findViewById(R.id.recycled_list_recycler);
        // Waits until the first row is laid out with its first top-user picture.
        Home.run(() -> contest.findViewHolderForAdapterPosition(0) != null
                && contest.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_top_users_picture_1) != null);
        Users.tap(contest.findViewHolderForAdapterPosition(0).itemView);
        CommunityActivity community = (CommunityActivity) Home.next(main).get();
        assertFalse(Users.withText(community.getWindow().getDecorView(), "Local").isEmpty());
        assertFalse(Users.withText(community.getWindow().getDecorView(), "World").isEmpty());

        String country = LippUtils.Device.getCountryCode(community).toUpperCase();
        // The fragment manager can hold other fragments, which are skipped.
        for (Fragment fragment : community.getSupportFragmentManager().getFragments()) {
            if (!(fragment instanceof CommunityFragment)) {
                continue;
            }
            boolean world = CommunityFragment.CommunityLocation.WORLD == fragment.getArguments().getSerializable("CommunityLocation");
            JsonArray ranked = Users.call(me, "GET", world ? "v2/leaderboard/month/overall" : "v2/leaderboard/month?location=" + country, null)
                    .getAsJsonObject().getAsJsonArray("results");
            JsonObject rank = Users.call(me, "GET", "v2/leaderboard/month/rank?location=" + (world ? "WORLD" : country), null)
                    .getAsJsonObject().getAsJsonObject("result");
            RecyclerView list = fragment.getView().findViewById(R.id.recycled_list_recycler);
            // below the podium, my rank comes first; the ranking follows
            int mine = rank.get("rank").getAsInt();
            // When my rank is above 3, my own row takes position 0 and the ranking starts at 1.
            // For example, rank 7 gives top 1, while rank 2 gives top 0 and no own row.
            int top = mine > 3 ? 1 : 0;
            // With top 1, the wait also needs row 0 to show my username.
            Home.run(() -> list.findViewHolderForAdapterPosition(top) != null && (top == 0 || me.username.contentEquals(name(list, 0))));
            if (top == 1) {
                // My rank is shown as the bare number, for example 7.
                assertEquals(mine + "", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_scored_rank)).getText().toString());
            }
            JsonObject first = ranked.get(0).getAsJsonObject();
            JsonObject user = first.getAsJsonObject("user");
            // The first ranked user shows displayName, or username when that is JSON null.
            assertEquals(user.get("displayName").isJsonNull() ? user.get("username").getAsString() : user.get("displayName").getAsString(), name(list, top));
            View row = list.findViewHolderForAdapterPosition(top).itemView;
            // The score is shown with a pts suffix, for example 120 becomes 120 pts.
            assertEquals(first.get("score").getAsInt() + " pts", ((TextView) row.findViewById(R.id.user_scored_score)).getText().toString());

            if (world) {
                // a follow from the row, then the row opens that profile
                String id = first.get("id").getAsString();
                View follow = row.findViewById(R.id.user_scored_bt_add);
                assertFalse(follow.isSelected());
                Users.tap(follow);
                // The button must end selected and enabled again once the follow request finishes.
                Home.run(() -> follow.isSelected() && follow.isEnabled());
                // The followed user's JSON must contain my id somewhere.
                assertTrue(Users.call(me, "GET", "user/" + id, null).toString().contains(me.id));
                Users.tap(row);
                // The row tap starts a screen carrying that user as a CloudUser extra.
                assertEquals(id, ((CloudUser) shadowOf(community).getNextStartedActivity().getSerializableExtra("CloudUser")).id);
            }
        }
    }

    /**
     * Reads the name of a row that is already laid out; callers wait first, since an absent row
     * gives null.
     */
    private static String name(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.user_scored_name)).getText().toString();
    }
}
