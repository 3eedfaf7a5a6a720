/*
 * Drives the video tab of the search screen. Queries shorter than three characters show a vertical
 * list of saved history and popular suggestions. Longer queries swap the list to a three-column
 * grid, filled by two Algolia index searches: one for hashtags and one for videos. Each accepted
 * query is saved to history and tracked, and the refresh spinner serves as a progress indicator.
 * The two task fields double as completion flags: each callback nulls its own field, and only the
 * callback that finds the other field null hides the spinner and picks the results grid or the
 * empty-state view.
 */
package com.ixvetro.lipp.activity.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.algolia.search.saas.Index;
import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.activity.SearchActivity;
import com.ixvetro.lipp.activity.adapter.CloudLippVideoSearchRecyclerAdapter;
import com.ixvetro.lipp.activity.adapter.SearchSuggestionRecyclerAdapter;
import com.ixvetro.lipp.activity.holder.home.listener.VideosListHelper;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.SearchEntry;
import com.ixvetro.lipp.core.search.HashtagsIndexSearchTask;
import com.ixvetro.lipp.core.search.VideosIndexSearchTask;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.SearchPopularServiceResponse;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;

import java.sql.SQLException;
import java.util.ArrayList;

import retrofit2.Call;

public class CloudLippVideoSearchFragment extends SwipeRefreshRecyclerSwitcherFragment
        implements View.OnClickListener, SearchActivity.SearchableFragmentListener, VideosListHelper
        , HashtagsIndexSearchTask.HashtagsIndexSearchListener, VideosIndexSearchTask.VideosIndexSearchListener
        , LippService.SearchPopularListener {

    /**
     * Queries shorter than this stay on the suggestion list: "ca" (2 characters) shows history,
     * while "cat" (3) starts a search.
     */
    public static final int SEARCH_MIN_LENGTH = 3;

    private CloudLippVideoSearchRecyclerAdapter cloudLippVideoSearchRecyclerAdapter;
    private SearchSuggestionRecyclerAdapter searchSuggestionRecyclerAdapter;

    private Call<SearchPopularServiceResponse> requestSearchPopular;
    private HashtagsIndexSearchTask hashtagsIndexSearchTask;
    private VideosIndexSearchTask videosIndexSearchTask;
    /**
     * Both layout managers are kept so setSearchText can swap between the results grid and the
     * suggestion list without rebuilding them.
     */
    private GridLayoutManager searchGridLayoutManager;
    private LinearLayoutManager searchSuggestionLayoutManager;

    /**
     * Last text handled by setSearchText; when the same text comes in again, no new search is
     * started.
     */
    private String searchText;

    public static CloudLippVideoSearchFragment newInstance() {
        return new CloudLippVideoSearchFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate rather than with the view, so the adapters and the history they hold
        // outlive a destroyed and rebuilt view.
        cloudLippVideoSearchRecyclerAdapter = new CloudLippVideoSearchRecyclerAdapter(getActivity(), this);
        searchSuggestionRecyclerAdapter = new SearchSuggestionRecyclerAdapter(getActivity(), SearchSuggestionRecyclerAdapter.SUGGESTION_TYPE_VIDEOS);
        loadHistory();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The empty-state layout goes into the inherited alternative container, which
        // switchToAlternativeView shows when a search ends with no items.
        inflater.inflate(R.layout.alternative_search_video, alternativeView, true);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) alternativeView.findViewById(R.id.alternative_search_video_emoji)).setText("\uD83E\uDD14");
        alternativeView.findViewById(R.id.alternative_search_video_bt_add_video).setOnClickListener(this);

        // The call is kept so onStop can cancel it; onSearchPopularEnd clears it when it finishes.
        requestSearchPopular = ServicesManager.getInstance(getActivity()).lippService_SearchPopular(this);

        searchGridLayoutManager = new GridLayoutManager(view.getContext(), 3, GridLayoutManager.VERTICAL, false);
        searchGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions below the hashtag count take all three columns and later positions
                // take one each. With 2 hashtags, positions 0 and 1 fill a row apiece, and videos
                // from position 2 sit three to a row.
                return position < cloudLippVideoSearchRecyclerAdapter.getHashtagsCount() ? 3 : 1;
            }
        });

        searchSuggestionLayoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
        // Starts on the suggestion list; setSearchText moves to the grid once the query is long
        // enough.
        recyclerView.setLayoutManager(searchSuggestionLayoutManager);
        recyclerView.setAdapter(searchSuggestionRecyclerAdapter);

        // Pull-to-refresh is off; the spinner is only driven from code to show a search in
        // progress.
        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onStop() {
        // A search cut short here runs again when the same text comes back.
        if (videosIndexSearchTask != null || hashtagsIndexSearchTask != null) {
            // Clearing the field makes the equality test in setSearchText fail, which is what lets
            // the same query start over.
            searchText = null;
            swipeRefreshLayout.setRefreshing(false);
        }
        if (requestSearchPopular != null) {
            requestSearchPopular.cancel();
            requestSearchPopular = null;
        }
        if (videosIndexSearchTask != null) {
            videosIndexSearchTask.cancel(true);
            videosIndexSearchTask = null;
        }
        if (hashtagsIndexSearchTask != null) {
            hashtagsIndexSearchTask.cancel(true);
            hashtagsIndexSearchTask = null;
        }
        super.onStop();
    }

    /**
     * Passes the text of each saved video query to the suggestion adapter. A null or empty result
     * leaves the adapter's previous history in place, and a database error is only logged.
     */
    private void loadHistory() {
        try {
            ArrayList<SearchEntry> searchEntries = SearchEntry.loadAll(SearchEntry.TYPE_VIDEOS);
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

    /**
     * Too-short text resets to the suggestion list. A new long query cancels running searches and
     * starts fresh ones. The same long query as last time only re-shows the grid.
     * searchForHashtags decides whether the hashtag index is queried alongside the video index.
     */
    public void setSearchText(String searchText, boolean searchForHashtags) {
        // isEmpty runs first, so length() is only reached for non-null text.
        if (getActivity() != null && (TextUtils.isEmpty(searchText) || searchText.length() < SEARCH_MIN_LENGTH)) {
            recyclerView.setLayoutManager(searchSuggestionLayoutManager);
            recyclerView.setAdapter(searchSuggestionRecyclerAdapter);
            loadHistory();
            if (videosIndexSearchTask != null) {
                videosIndexSearchTask.cancel(true);
                videosIndexSearchTask = null;
            }
            if (hashtagsIndexSearchTask != null) {
                hashtagsIndexSearchTask.cancel(true);
                hashtagsIndexSearchTask = null;
            }
            // Stale results are dropped so the grid starts empty the next time a long query swaps
            // it in.
            cloudLippVideoSearchRecyclerAdapter.setCloudLippVideos(null);
            cloudLippVideoSearchRecyclerAdapter.setHashtags(null);
            switchToRecyclerView();
            swipeRefreshLayout.setRefreshing(false);
        } else {
            recyclerView.setLayoutManager(searchGridLayoutManager);
            recyclerView.setAdapter(cloudLippVideoSearchRecyclerAdapter);
            // Only a changed query does work; repeating the last text keeps the current grid and
            // any search still running.
            if (!searchText.equals(this.searchText)) {
                if (videosIndexSearchTask != null) {
                    videosIndexSearchTask.cancel(true);
                    videosIndexSearchTask = null;
                }
                if (hashtagsIndexSearchTask != null) {
                    hashtagsIndexSearchTask.cancel(true);
                    hashtagsIndexSearchTask = null;
                }

                // Offline, no task is created and only the search error snackbar is shown.
                if (LippUtils.Device.isConnected(getContext())) {
                    if (searchForHashtags) {
                        Index hashtagsIndex = ServicesManager.getInstance(getContext()).algolia_HashtagsIndex(getContext());
                        hashtagsIndexSearchTask = new HashtagsIndexSearchTask(hashtagsIndex, searchText, this);
                    }

                    Index videosIndex = ServicesManager.getInstance(getContext()).algolia_VideosIndex(getContext());
                    videosIndexSearchTask = new VideosIndexSearchTask(videosIndex, searchText, this);

                    // Saves the query, or re-dates its existing entry, so it shows in history; a
                    // database failure is logged and the search still runs.
                    SearchEntry searchEntry;
                    try {
                        searchEntry = SearchEntry.load(searchText, SearchEntry.TYPE_VIDEOS);
                        if (searchEntry == null) {
                            searchEntry = new SearchEntry();
                            searchEntry.entry = searchText;
                            searchEntry.type = SearchEntry.TYPE_VIDEOS;
                        }
                        searchEntry.date = System.currentTimeMillis();
                        searchEntry.save();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // Both task fields are assigned before either task starts, so the first
                    // completion callback finds the other still set and leaves the spinner on.
                    swipeRefreshLayout.setRefreshing(true);
                    if (searchForHashtags) {
                        hashtagsIndexSearchTask.execute();
                    }
                    videosIndexSearchTask.execute();
                    LippApplication.track(getContext(),
                            R.string.stat_event_search_search,
                            new StatPropertiesHelper(getContext())
                                    .type(R.string.stat_param_value_type_video)
                                    .build());
                } else {
                    ((BaseActivity) getActivity()).showSnackBar(R.string.search_error);
                }
            }
        }
        // Stored on every path, so after a short query the next long one always differs and
        // searches again.
        this.searchText = searchText;
    }


    @Override
    public void onVideosIndexSearchEnd(ArrayList<CloudLippVideo> cloudLippVideos, Exception e) {
        // Nulling the field first marks the video search done for the check below. On error, the
        // adapter keeps whatever videos it held.
        videosIndexSearchTask = null;
        if (e == null) {
            cloudLippVideoSearchRecyclerAdapter.setCloudLippVideos(cloudLippVideos);
        } else {
            ((BaseActivity) getActivity()).showSnackBar(R.string.search_error);
        }

        // When hashtags were not requested, the hashtag field is already null, so this callback
        // alone ends the search. If the adapter then reports no items, the empty-state view
        // replaces the grid.
        if (hashtagsIndexSearchTask == null) {// only finish once both searches are done
            swipeRefreshLayout.setRefreshing(false);
            if (cloudLippVideoSearchRecyclerAdapter.getItemCount() == 0) {
                switchToAlternativeView();
            } else {
                switchToRecyclerView();
            }
        }
    }

    @Override
    public void onHashtagsIndexSearchEnd(ArrayList<String> hashtags, Exception e) {
        // Mirrors the video callback: it clears its own field, keeps the adapter's hashtags on
        // error, and finishes only if the video search is already done.
        hashtagsIndexSearchTask = null;
        if (e == null) {
            cloudLippVideoSearchRecyclerAdapter.setHashtags(hashtags);
        } else {
            ((BaseActivity) getActivity()).showSnackBar(R.string.search_error);
        }

        if (videosIndexSearchTask == null) {// only finish once both searches are done
            swipeRefreshLayout.setRefreshing(false);
            if (cloudLippVideoSearchRecyclerAdapter.getItemCount() == 0) {
                switchToAlternativeView();
            } else {
                switchToRecyclerView();
            }
        }
    }

    @Override
    public void onSearchPopularEnd(SearchPopularServiceResponse searchPopularServiceResponse, Exception e) {
        // Nulled first so onStop no longer cancels a finished call; a null response counts as a
        // network error.
        requestSearchPopular = null;
        if (e != null || searchPopularServiceResponse == null) {
            ((BaseActivity) getActivity()).showSnackBar(R.string.lipp_network_error);
        } else {
            searchSuggestionRecyclerAdapter.setSuggestions(searchPopularServiceResponse.results);
        }
    }

    @Override
    public ArrayList<CloudLippVideo> getVideosList() {
        // Exposes the adapter's current video list as this fragment's VideosListHelper list.
        return cloudLippVideoSearchRecyclerAdapter.getCloudLippVideos();
    }

    @Override
    public void onSearchTextChanged(String searchText) {
        // Text from the search screen always includes the hashtag search.
        setSearchText(searchText, true);
    }

    @Override
    public void removeSearchEntry(String entry) {
        // Leading '#' characters are stripped before removal, so "##cats" becomes "cats".
        entry = entry.replaceAll("^#*", "");
        searchSuggestionRecyclerAdapter.removeHistoryEntry(entry);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alternative_search_video_bt_add_video:
                // Empty-state button: opens the upload flow.
                LauncherActivity.goToUpload(getActivity());
                break;
        }
    }
}
