/*
 * Checks the contest tab and a hashtag's screen against data made on the test server. Another
 * account publishes 31 lipps on a new hashtag, and the first of them carries 16 more hashtags and
 * gets a like from this account. The contest list must page hashtags 15 at a time. The hashtag
 * screen must show Popular and Recent grids of 30 lipps, then the rest. Its participate sheet must
 * start search, video capture and gallery pick while the hashtag stays on the current lipp.
 */
package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.CloudLippsRecyclerAdapter;
import com.ixvetro.lipp.activity.adapter.LoadMoreRecyclerAdapter;
import com.ixvetro.lipp.core.model.LippUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CloudHashtagActivityTest {

    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void contestTabPagesItsHashtagsAndAHashtagShowsPopularRecentAndParticipation() throws Exception {
        // Signs up here so this account can call the API; Home.open then finds a stored user and
        // signs up no one else.
        LippUser me = Users.signUp("contest");
        // another account makes 31 lipps on a new hashtag (a page and one more) and 16 other hashtags
        String tag = "contest" + System.nanoTime();
        LippUser author = Home.other("author");
        // The first lipp carries the tag plus tag+x0 through tag+x15.
        StringBuilder first = new StringBuilder("origin=v1&tags[]=" + tag);
        for (int i = 0; i < 16; i++) {
            first.append("&tags[]=").append(tag).append("x").append(i);
        }
        Home.publish(author, first.toString());
        // Thirty more lipps bring the hashtag to 31, one more than a page of 30.
        for (int i = 0; i < 30; i++) {
            Home.publish(author, "origin=v2&tags[]=" + tag);
        }
        JsonArray recent = Users.call(me, "GET", "lippTags/" + tag + "/content?sort=recent&count=40", null).getAsJsonObject().getAsJsonArray("results");
        // Sorted by recent, index 30 is the 31st item, which is the first lipp published.
        String oldest = recent.get(30).getAsJsonObject().get("id").getAsString();
        // Liking the oldest lipp puts it first under Popular, while Recent starts with the newest.
        Home.form(me, "lipp/" + oldest + "/like", "from=" + me.id);
        // The count is large enough to return every hashtag, so scrolling knows how many rows end
        // the list.
        int hashtags = Users.call(me, "GET", "lippTags?count=100000", null).getAsJsonObject().getAsJsonArray("results").size();

        // the contest tab: top users, the header, then the hashtags, 15 a page, all of them after scrolling
        MainActivity main = Home.open("com.ixvetro.lipp.shortcuts.contest");
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("ContestFragment2").getView().findViewById(R.id.recycled_list_recycler);
        // Expected items: 2 leading items (top users and the header), 15 hashtags, and 1 more
        // item.
        Home.run(() -> list.getAdapter().getItemCount() == 2 + 15 + 1);
        assertFalse(Users.withText(list, main.getString(R.string.contest_header)).isEmpty());
        // Once nothing more loads, the list holds the 2 leading items plus one row per hashtag.
        scrollToEnd(list, 2 + hashtags);
        // Returns to the top, where the wait then looks for the new hashtag's row.
        list.scrollToPosition(0);
        Home.run(() -> !Users.withText(list, "#" + tag).isEmpty());

        // a hashtag: popular and recent lipps, 30 a page and then the rest
        Users.tap(Users.withText(list, "#" + tag).get(0));
        CloudHashtagActivity hashtag = (CloudHashtagActivity) Home.next(main).get();
        assertFalse(Users.withText(hashtag.findViewById(R.id.cloud_hashtag_header), "#" + tag).isEmpty());
        ViewPager pages = hashtag.findViewById(R.id.cloud_hashtag_viewpager);
        assertFalse(Users.withText(hashtag.findViewById(R.id.cloud_hashtag_tablayout), "Popular").isEmpty());
        assertFalse(Users.withText(hashtag.findViewById(R.id.cloud_hashtag_tablayout), "Recent").isEmpty());
        // Page 0 is Popular and page 1 is Recent.
        for (int page = 0; page < 2; page++) {
            RecyclerView grid = pages.getChildAt(page).findViewById(R.id.recycled_list_recycler);
            CloudLippsRecyclerAdapter lipps = (CloudLippsRecyclerAdapter) grid.getAdapter();
            // The first load must hold exactly one page of 30.
            Home.run(() -> lipps.getCloudLipps() != null && lipps.getCloudLipps().size() == 30);
            // Popular starts with the liked oldest lipp; Recent starts with the newest lipp as
            // returned by the API.
            assertEquals(page == 0 ? oldest : recent.get(0).getAsJsonObject().get("id").getAsString(), lipps.getCloudLipps().get(0).getId());
            // All 31 lipps of the hashtag must load.
            scrollToEnd(grid, 31);
        }

        // participate: the sheet offers search, recording and the gallery, each with the hashtag on the next lipp
        Users.tap(hashtag.findViewById(R.id.cloud_hashtag_bt_participate));
        Home.run(() -> BottomSheetBehavior.from(hashtag.findViewById(R.id.cloud_hashtag_participate_sheet)).getState() == BottomSheetBehavior.STATE_EXPANDED);
        // Each pair is a sheet button's id and the intent action it must start.
        Object[][] options = {{R.id.cloud_hashtag_participate_search, Intent.ACTION_SEARCH},
                {R.id.cloud_hashtag_participate_record, MediaStore.ACTION_VIDEO_CAPTURE}, {R.id.cloud_hashtag_participate_gallery, Intent.ACTION_PICK}};
        for (Object[] option : options) {
            Users.tap(hashtag.findViewById((Integer) option[0]));
            assertEquals(option[1], shadowOf(hashtag).getNextStartedActivity().getAction());
        }
        assertTrue(LippApplication.getInstance(hashtag).getCurrentLipp().getHashtags().contains(tag));
    }

    /** Scrolls the list down until it holds all its items and asks for no more. */
    private static void scrollToEnd(RecyclerView list, int items) throws Exception {
        // Each pass scrolls 10000 px down and idles the looper. It stops once the count matches
        // and the adapter, cast to LoadMoreRecyclerAdapter, reports nothing more to load.
        Home.run(() -> {
            list.scrollBy(0, 10000);
            return list.getAdapter().getItemCount() == items && !((LoadMoreRecyclerAdapter) list.getAdapter()).hasMoreToLoad();
        });
    }
}
