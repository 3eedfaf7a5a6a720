/*
 * Searches videos and users: two pages under tabs, behind a SearchView in the app bar. Every text
 * change or submit goes to both pages; a search intent (the launch intent after a short delay,
 * later ones through onNewIntent) puts its query into the view.
 */
package com.ixvetro.lipp.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.fragment.CloudLippVideoSearchFragment;
import com.ixvetro.lipp.activity.fragment.CloudUsersSearchFragment;

public class SearchActivity extends BaseAppbarActivity implements SearchView.OnQueryTextListener {

    /**
     * What a search page does with the activity's search view.
     */
    public interface SearchableFragmentListener {
        void onSearchTextChanged(String searchText);

        void removeSearchEntry(String entry);
    }

    private SearchView searchView;
    private ViewPager viewPager;
    private final SearchableFragmentListener[] pages = new SearchableFragmentListener[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("");
        setUseTabLayout(true);

        viewPager = findViewById(R.id.tabs_viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? CloudLippVideoSearchFragment.newInstance() : CloudUsersSearchFragment.newInstance();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // keeps the page the manager holds, a new one or one restored
                Object fragment = super.instantiateItem(container, position);
                pages[position] = (SearchableFragmentListener) fragment;
                return fragment;
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.search_tab_videos : R.string.search_tab_users);
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search, menu);

        final MenuItem menuItem = menu.findItem(R.id.action_search);
        if (menuItem != null) {
            searchView = (SearchView) menuItem.getActionView();
        }

        if (searchView != null) {
            searchView.setIconifiedByDefault(false);
            searchView.setIconified(false);
            searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchView.setOnQueryTextListener(this);
        }
        // After the pages have their views
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handleIntent(getIntent());
            }
        }, 150);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction()) && intent.hasExtra(SearchManager.QUERY)) {
            setQueryText(intent.getStringExtra(SearchManager.QUERY), false);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        handleSearch(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        handleSearch(query);
        return true;
    }

    private void handleSearch(String input) {
        for (SearchableFragmentListener page : pages) {
            if (page != null) {
                page.onSearchTextChanged(input);
            }
        }
    }

    /**
     * Strips any run of leading '#' (a hashtag searches as its word) and sets the query.
     */
    public void setQueryText(String s, boolean submit) {
        if (searchView != null) {
            searchView.setQuery(s.replaceAll("^#*", ""), submit);
        }
    }

    /**
     * The entry deleted from the history shown by the current page.
     */
    public void removeSearchEntry(String entry) {
        SearchableFragmentListener page = pages[viewPager.getCurrentItem()];
        if (page != null) {
            page.removeSearchEntry(entry);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.half_slide_right_in, R.anim.full_slide_right_out);
    }
}
