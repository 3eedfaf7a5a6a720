package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.Lippable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchActivityTest {

    private SearchActivity search;
    private SearchView field;

    @After
    public void signOut() {
        Users.signOut();
    }

    private void open() throws Exception {
        Users.signUp("searcher");
        search = (SearchActivity) OtherProfileActivityTest.open(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchActivity.class));
        ShadowLooper.idleMainLooper(150, java.util.concurrent.TimeUnit.MILLISECONDS);
        field = (SearchView) search.getActionMenuItem(R.id.action_search).getActionView();
    }

    private boolean shows(String... texts) {
        for (String text : texts) {
            if (Users.withText(search.getWindow().getDecorView(), text).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private int count(String text) {
        return Users.withText(search.getWindow().getDecorView(), text).size();
    }

    private View row(String text) {
        return Users.withText(search.getWindow().getDecorView(), text).get(0);
    }

    @Test
    public void videosAndHashtagsMatchingTheTextAndAVideoOpensTheRecorder() throws Exception {
        open();
        Users.until(() -> shows("SUGGESTED VIDEOS", "#funny"));
        field.setQuery("funny", false);
        // hashtag rows, then the videos that carry the word (each shows its first hashtag)
        Users.until(() -> shows("#funny", "movie", "animals"));
        View video = row("movie");
        while (!video.isLongClickable()) {
            video = (View) video.getParent();
        }
        video.performLongClick();
        Intent record = shadowOf(search).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("v1", ((CloudLippVideo) record.getSerializableExtra(Lippable.class.getName())).getId());
    }

    @Test
    public void aHashtagRowSearchesItsTagHistoryEntriesGoAndTheUsersPageFindsUsers() throws Exception {
        open();
        field.setQuery("fun", false);
        Users.until(() -> shows("#funny"));
        Users.tap(row("#funny"));
        assertEquals("funny", field.getQuery().toString());

        field.setQuery("", false);
        // the history above the popular hashtags, which hold #funny too
        Users.until(() -> shows("RECENT", "#fun") && count("#funny") == 2);
        ((View) row("#funny").getParent()).findViewById(R.id.search_text_bt_delete).performClick();
        Users.until(() -> count("#funny") == 1 && shows("RECENT", "#fun"));

        ((ViewPager) search.findViewById(R.id.tabs_viewpager)).setCurrentItem(1);
        Users.until(() -> shows("SUGGESTED USERS", "alice"));
        field.setQuery("alice", false);
        Users.until(() -> shows("Alice"));
    }
}
