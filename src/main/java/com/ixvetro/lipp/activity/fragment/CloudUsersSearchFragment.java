/*
 * Drives the user tab of the search screen on top of a SEARCH-typed user list. Short queries show
 * saved history plus popular user suggestions, while queries of three or more characters call the
 * user search service through Retrofit. Each accepted query is saved to history and tracked. The
 * results callback drops the signed-in user, fills the users adapter, and either swaps the list to
 * that adapter or shows the invite prompt when nothing is left. stopTask cancels both the
 * suggestions call and the search call; it runs for every new or too-short query and in onStop.
 */
package com.ixvetro.lipp.activity.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.activity.SearchActivity;
import com.ixvetro.lipp.activity.adapter.SearchSuggestionRecyclerAdapter;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.SearchEntry;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudUsersLippServiceResponse;
import com.ixvetro.lipp.core.server.response.SearchPopularServiceResponse;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;

import java.sql.SQLException;
import java.util.ArrayList;

import retrofit2.Call;

public class CloudUsersSearchFragment extends CloudUsersFragment
        implements View.OnClickListener, SearchActivity.SearchableFragmentListener
        , LippService.CloudUsersListener, LippService.SearchPopularListener {

    private SearchSuggestionRecyclerAdapter searchSuggestionRecyclerAdapter;

    private Call<CloudUsersLippServiceResponse> requestCloudUsersSearch;
    private Call<SearchPopularServiceResponse> requestSearchPopular;

    /**
     * Last query handled; repeating it starts no new request.
     */
    private String searchText;

    public static final int SEARCH_MIN_LENGTH = 3;

    public static CloudUsersSearchFragment newInstance() {
        CloudUsersSearchFragment fragment = new CloudUsersSearchFragment();
        Bundle args = new Bundle();
        // Stores the SEARCH ordinal so the base onCreate picks Source.SEARCH.
        args.putInt(CloudUsersFragment.KEY_TYPE, UsersFragmentType.SEARCH.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchSuggestionRecyclerAdapter = new SearchSuggestionRecyclerAdapter(getActivity(), SearchSuggestionRecyclerAdapter.SUGGESTION_TYPE_USERS);
        // History loads here, before the view exists; the adapter is attached in onViewCreated.
        loadHistory();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        inflater.inflate(R.layout.alternative_search_user, alternativeView, true);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) alternativeView.findViewById(R.id.alternative_search_user_emoji)).setText("\uD83E\uDD14");
        alternativeView.findViewById(R.id.alternative_search_user_bt_invite).setOnClickListener(this);

        // Popular users are requested when the view is built; stopTask cancels the call if it is
        // still pending.
        requestSearchPopular = ServicesManager.getInstance(getActivity()).lippService_SearchPopularUsers(this);

        recyclerView.setAdapter(searchSuggestionRecyclerAdapter);
        // Pull-to-refresh is off; the spinner only shows a search in progress.
        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onStop() {
        stopTask();
        super.onStop();
    }

    /**
     * Fills the suggestion adapter with saved user queries. A null or empty result keeps the
     * previous history, and a database error is only logged.
     */
    private void loadHistory() {
        try {
            ArrayList<SearchEntry> searchEntries = SearchEntry.loadAll(SearchEntry.TYPE_USERS);
            if (searchEntries != null && !searchEntries.isEmpty()) {
                ArrayList<String> entries = new ArrayList<>();
                for (SearchEntry searchEntry : searchEntries) {
                    entries.add(searchEntry.entry);
                }
                searchSuggestionRecyclerAdapter.setHistory(entries);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void setSearchText(String searchText) {
        // Short or empty text stops requests, empties the users adapter and puts the suggestion
        // list back: "jo" shows history, while "joe" searches.
        if (TextUtils.isEmpty(searchText) || searchText.length() < SEARCH_MIN_LENGTH) {
            stopTask();
            usersAdapter.setUsers(null);
            recyclerView.setAdapter(searchSuggestionRecyclerAdapter);
            loadHistory();
            switchToRecyclerView();
            swipeRefreshLayout.setRefreshing(false);
        } else if (!searchText.equals(this.searchText)) {
            // Cancels the previous search, and also any pending popular-suggestions call, before
            // the new request goes out.
            stopTask();

            if (LippUtils.Device.isConnected(getActivity())) {
                requestCloudUsersSearch = ServicesManager.getInstance(getContext())
                        .lippService_CloudUserSearch(LippUser.load(getContext()), searchText, this);

                // Saves the query or re-dates its history entry; a database error is logged and
                // the request already sent continues.
                SearchEntry searchEntry;
                try {
                    searchEntry = SearchEntry.load(searchText, SearchEntry.TYPE_USERS);
                    if (searchEntry == null) {
                        searchEntry = new SearchEntry();
                        searchEntry.entry = searchText;
                        searchEntry.type = SearchEntry.TYPE_USERS;
                    }
                    searchEntry.date = System.currentTimeMillis();
                    searchEntry.save();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                swipeRefreshLayout.setRefreshing(true);
                LippApplication.track(getContext(),
                        R.string.stat_event_search_search,
                        new StatPropertiesHelper(getContext())
                                .type(R.string.stat_param_value_type_user)
                                .build());
            } else {
                // Offline, the empty-state view with its invite button is shown alongside the
                // network error.
                switchToAlternativeView();
                ((BaseActivity) getActivity()).showSnackBar(R.string.lipp_network_error);
            }
        }
        // Stored on every path, so a query equal to the last one is ignored until the text
        // changes.
        this.searchText = searchText;
    }

    /**
     * Cancels and clears whichever service calls are pending; null fields are skipped, so it can
     * run at any point.
     */
    private void stopTask() {
        if (requestSearchPopular != null) {
            requestSearchPopular.cancel();
            requestSearchPopular = null;
        }
        if (requestCloudUsersSearch != null) {
            requestCloudUsersSearch.cancel();
            requestCloudUsersSearch = null;
        }
    }

    @Override
    public void onCloudUsersEnd(CloudUsersLippServiceResponse response, Exception e) {
        // Nulled first so stopTask no longer cancels a finished call. On error or a null response,
        // the adapter keeps its current users.
        requestCloudUsersSearch = null;
        if (e != null || response == null) {
            ((BaseActivity) getActivity()).showSnackBar(R.string.lipp_network_error);
        } else {
            CloudUser me = LippUser.load(getContext());
            if (response.results != null) {// Remove the connected user from the list
                // Users are matched by id. Breaking right after remove ends the for-each before
                // the changed list is walked again, so [A, me, B] becomes [A, B].
                for (CloudUser cloudUser : response.results) {
                    if (cloudUser.id.equals(me.id)) {
                        response.results.remove(cloudUser);
                        break;
                    }
                }
            }

            usersAdapter.setUsers(response.results);
        }

        swipeRefreshLayout.setRefreshing(false);
        // The results adapter replaces the suggestions only when it has rows; otherwise the invite
        // prompt appears.
        if (usersAdapter.getItemCount() == 0) {
            switchToAlternativeView();
        } else {
            recyclerView.setAdapter(usersAdapter);
            switchToRecyclerView();
        }
    }

    @Override
    public void onSearchPopularEnd(SearchPopularServiceResponse searchPopularServiceResponse, Exception e) {
        requestSearchPopular = null;
        if (e != null || searchPopularServiceResponse == null) {
            ((BaseActivity) getActivity()).showSnackBar(R.string.lipp_network_error);
        } else {
            searchSuggestionRecyclerAdapter.setSuggestions(searchPopularServiceResponse.results);
        }
    }

    @Override
    public void onSearchTextChanged(String searchText) {
        setSearchText(searchText);
    }

    @Override
    public void removeSearchEntry(String entry) {
        // The entry is passed on as is, with no prefix stripped.
        searchSuggestionRecyclerAdapter.removeHistoryEntry(entry);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alternative_search_user_bt_invite:
                // Empty-state button: opens the add-friends choice.
                LauncherActivity.goToAddFriendsChoice(getActivity());
                break;
        }
    }
}
