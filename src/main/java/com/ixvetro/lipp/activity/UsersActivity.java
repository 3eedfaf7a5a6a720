/*
 * Shows one list of users in a single fragment container, chosen by an int extra that indexes
 * CloudUsersFragment.UsersFragmentType: the signed-in user's Facebook friends, the followers or
 * followings of a passed CloudUser, or a user search. In search mode a SearchView in the app bar
 * sends every text change and submit to searchFragment, and search intents (the launch intent
 * after a short delay, later ones through onNewIntent) put their query into that view. finish
 * picks the exit animation from the same type.
 */
package com.ixvetro.lipp.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.fragment.CloudUsersFragment;
import com.ixvetro.lipp.activity.fragment.CloudUsersSearchFragment;
import com.ixvetro.lipp.activity.fragment.CloudUsersSpecificFragment;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;

public class UsersActivity extends BaseAppbarActivity implements SearchView.OnQueryTextListener {
    /**
     * Intent extra keys: the type is stored as an ordinal int, and the user under CloudUser's
     * simple class name.
     */
    public static final String ARG_USERS_TYPE = "usersType";
    public static final String ARG_CLOUD_USER = CloudUser.class.getSimpleName();
    private SearchView searchView;

    // Arguments.
    CloudUsersFragment.UsersFragmentType usersType;
    private CloudUser cloudUser;
    /**
     * Set only in SEARCH mode; handleSearch and removeSearchEntry use it.
     */
    CloudUsersSearchFragment searchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        actionBar.setDisplayHomeAsUpEnabled(true);

        setResult(RESULT_CANCELED);

        // Without a type the activity finishes at once, and finish then skips its transition
        // because usersType is still null.
        if (getIntent().getExtras().containsKey(ARG_USERS_TYPE)) {
            // The int is an ordinal, so it must come from the same enum order; e.g. 0 selects the
            // first constant.
            usersType = CloudUsersFragment.UsersFragmentType.values()[getIntent().getExtras().getInt(ARG_USERS_TYPE)];

            if (getIntent().getExtras().containsKey(ARG_CLOUD_USER)) {
                cloudUser = (CloudUser) getIntent().getExtras().getSerializable(ARG_CLOUD_USER);
            }
        } else {
            finish();
            return;
        }

        final CloudUsersFragment usersFragment;

        // The default branch covers FOLLOWINGS and any type not listed.
        switch (usersType) {
            case FACEBOOK:
                setTitle(R.string.add_friends_facebook_title);
                // Facebook friends are always loaded for the locally stored LippUser; any passed
                // CloudUser is not used here.
                usersFragment = CloudUsersSpecificFragment.newInstance(LippService.FriendsType.FACEBOOK, LippUser.load(this));
                break;
            case FOLLOWERS:
                setTitle(R.string.followers_title);
                usersFragment = CloudUsersSpecificFragment.newInstance(LippService.FriendsType.FOLLOWERS, cloudUser);
                break;
            case SEARCH:
                // The empty title leaves the app bar to the search field.
                setTitle("");
                searchFragment = CloudUsersSearchFragment.newInstance();
                usersFragment = searchFragment;

                break;
            default:
                setTitle(R.string.followings_title);
                usersFragment = CloudUsersSpecificFragment.newInstance(LippService.FriendsType.FOLLOWINGS, cloudUser);
                break;
        }

        // replace keeps exactly one users fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, usersFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only SEARCH mode adds a menu; other types use the base class menu alone.
        switch (usersType) {
            case SEARCH:
                getMenuInflater().inflate(R.menu.activity_search, menu);

                final MenuItem menuItem = menu.findItem(R.id.action_search);
                final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                searchView = null;

                if (menuItem != null) {
                    searchView = (SearchView) menuItem.getActionView();
                }

                if (searchView != null) {

                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                    // Shown expanded, not as an icon, so the field is ready to type in at once.
                    searchView.setIconifiedByDefault(false);
                    searchView.setIconified(false);
                    searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                    searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    searchView.setOnQueryTextListener(this);

                }
                // Posted with a 150 ms delay so it runs after this method and the base class's
                // menu handling have returned; handleIntent reads actionMenu.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleIntent(getIntent());
                    }
                }, 150);


                break;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void finish() {
        // overridePendingTransition must follow super.finish to apply to this close.
        super.finish();

        // No transition is chosen when the activity closes before its type is known.
        if (usersType == null) {
            return;
        }

        switch (usersType) {
            case FACEBOOK:
            case SEARCH:
                overridePendingTransition(R.anim.half_slide_right_in, R.anim.full_slide_right_out);
                break;
            default:
                overridePendingTransition(R.anim.scale_in, R.anim.slide_down_out);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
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

    private void handleIntent(Intent intent) {
        // Only ACTION_SEARCH intents that carry a query do anything; others are ignored.
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if (intent.hasExtra(SearchManager.QUERY)) {
                final String query = intent.getStringExtra(SearchManager.QUERY);

                final MenuItem searchMenuItem = actionMenu.findItem(R.id.action_search);
                final SearchView searchView = (SearchView) searchMenuItem.getActionView();

                // Fills the field without submitting; the text change still reaches
                // onQueryTextChange and so the fragment.
                searchView.setQuery(query, false);
            }
        }
    }

    private void handleSearch(String input) {
        searchFragment.setSearchText(input);
    }

    /**
     * Strips any run of leading '#' before setting the query, so "##cats" becomes "cats"; the flag
     * is passed on as the submit flag. Does nothing when no search view exists.
     */
    public void setQueryText(String s, boolean submit) {
        if (searchView != null) {
            s=s.replaceAll("^#*","");
            searchView.setQuery(s, submit);
        }
    }

    public void removeSearchEntry(String entry) {
        searchFragment.removeSearchEntry(entry);
    }
}
