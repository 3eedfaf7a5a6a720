/*
 * Tests SearchActivity against the account's search results: typing in the action bar's search
 * view lists matching hashtags and videos, and a long press on a video starts RecordActivity with
 * that video. A second test taps a hashtag row, removes a history entry and searches users on the
 * second page. Each test signs up first through open(), and the account is signed out after each
 * test.
 */
package com.ixvetro.lipp.activity;

import static com.ixvetro.lipp.activity.Users.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.Lippable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchActivityTest {

    private SearchActivity search;
    private SearchView field;

    @After
    public void signOut() {
        Accounts.signOut();
    }

    private void open() throws Exception {
        signUp("searcher");
        search = Users.open(SearchActivity.class, new Intent(Intent.ACTION_SEARCH).setClass(app(), SearchActivity.class));
        // The search field is the action view of the search menu item; setQuery with false changes
        // the text without submitting it.
        field = (SearchView) search.getActionMenuItem(R.id.action_search).getActionView();
    }

    @Test
    public void videosAndHashtagsMatchingTheTextAndAVideoOpensTheRecorder() throws Exception {
        open();
        until(() -> shows(search, "SUGGESTED VIDEOS", "#funny"));
        field.setQuery("funny", false);
        // hashtag rows, then the videos that carry the word (each shows its first hashtag)
        until(() -> shows(search, "#funny", "movie", "animals"));
        View video = row(search, "movie");
        // The row found is the one showing the text; the long-clickable row is found by climbing
        // from it through its parents.
        while (!video.isLongClickable()) {
            video = (View) video.getParent();
        }
        video.performLongClick();
        Intent record = shadowOf(search).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        // The video goes to the recorder as a serializable extra under Lippable's class name, and
        // must be the one with id "v1".
        assertEquals("v1", ((CloudLippVideo) record.getSerializableExtra(Lippable.class.getName())).getId());
    }

    @Test
    public void aHashtagRowSearchesItsTagHistoryEntriesGoAndTheUsersPageFindsUsers() throws Exception {
        open();
        field.setQuery("fun", false);
        until(() -> shows(search, "#funny"));
        tap(row(search, "#funny"));
        assertEquals("funny", field.getQuery().toString());

        field.setQuery("", false);
        // the history above the popular hashtags, which hold #funny too
        until(() -> shows(search, "RECENT", "#fun") && withText(search.getWindow().getDecorView(), "#funny").size() == 2);
        ((View) row(search, "#funny").getParent()).findViewById(R.id.search_text_bt_delete).performClick();
        until(() -> shows(search, "RECENT", "#fun") && withText(search.getWindow().getDecorView(), "#funny").size() == 1);

        ((ViewPager) search.findViewById(R.id.tabs_viewpager)).setCurrentItem(1);
        until(() -> shows(search, "SUGGESTED USERS", "alice"));
        field.setQuery("alice", false);
        until(() -> shows(search, "Alice"));
    }
}
