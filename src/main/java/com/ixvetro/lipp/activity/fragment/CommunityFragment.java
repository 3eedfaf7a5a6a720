/*
 * Shows a leaderboard of scored users, worldwide or local, with pull-to-refresh, a refresh button
 * on the empty view and paging. The location comes from the arguments. Every refresh asks for the
 * first page, and onCloudScoredUsersEnd either replaces or appends the users, depending on whether
 * the swipe indicator was showing. After a refresh it also requests the user's own rank, which
 * onRankEnd passes to the adapter. setLinks keeps the paging links that onLoadMore follows.
 */
package com.ixvetro.lipp.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.CloudScoredUsersRecyclerAdapter;
import com.ixvetro.lipp.activity.adapter.LoadMoreRecyclerAdapter;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudScoredUsersLippServiceResponse;
import com.ixvetro.lipp.core.server.response.LippServiceResponse;
import com.ixvetro.lipp.core.server.response.RankLippServiceResponse;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;

public class CommunityFragment extends SwipeRefreshRecyclerSwitcherFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, LoadMoreRecyclerAdapter.OnLoadMoreListener, LippService.CloudScoredUsersListener, LippService.RankListener {

    /**
     * WORLD selects the world leaderboard and the "WORLD" rank region; LOCAL selects the local
     * leaderboard and the device country code as the rank region.
     */
    public enum CommunityLocation {
        WORLD, LOCAL
    }

    // UI
    private Button alternativeRefreshButton;

    // Data
    private CommunityLocation location;
    private CloudScoredUsersRecyclerAdapter cloudScoredUsersRecyclerAdapter;
    /**
     * Paging links from the last good reply, or null when there is no further page.
     */
    private LippServiceResponse.Links links;

    public static CommunityFragment newInstance(CommunityLocation location) {
        CommunityFragment instance = new CommunityFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(CommunityLocation.class.getSimpleName(), location);
        instance.setArguments(arguments);

        return instance;
    }

    ///// LIFECYCLE /////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created once per fragment instance here and attached to the list in
        // onViewCreated.
        cloudScoredUsersRecyclerAdapter = new CloudScoredUsersRecyclerAdapter();

        cloudScoredUsersRecyclerAdapter.setHasMoreToLoad(true);
        cloudScoredUsersRecyclerAdapter.setOnLoadMoreListener(this);

        // Read under the enum's simple class name, the key newInstance writes.
        location = (CommunityLocation) getArguments().getSerializable(CommunityLocation.class.getSimpleName());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = super.onCreateView(inflater, container, savedInstanceState);

        inflater.inflate(R.layout.alternative_community, alternativeView, true);

        return base;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // UI
        ((TextView) alternativeView.findViewById(R.id.alternative_community_emoji)).setText("\ud83d\ude24");
        alternativeRefreshButton = alternativeView.findViewById(R.id.alternative_community_bt_refresh);
        alternativeRefreshButton.setOnClickListener(this);

        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView.setAdapter(cloudScoredUsersRecyclerAdapter);

        // Start refreshing
        setRefreshingDelayed(new Runnable() {
            @Override
            public void run() {
                // The first automatic load passes false, so it records no refresh event.
                onRefresh(false);
            }
        });
    }

    ///// ACTIONS /////

    // From swipe layout
    @Override
    public void onRefresh() {
        onRefresh(true);
    }

    /**
     * Only a user-started refresh (swipe or button) records the community refresh event. Both
     * locations ask for page 1 with 20 entries, and nothing is sent once the fragment has no
     * context.
     */
    public void onRefresh(boolean refreshFromUser) {
        Context context = getContext();
        if (context != null) {

            if (refreshFromUser) {
                LippApplication.track(context,
                        R.string.stat_event_refresh_home,
                        new StatPropertiesHelper(context)
                                .type(R.string.stat_param_value_type_community)
                                .build()
                );
            }

            if (location.equals(CommunityLocation.WORLD))
                ServicesManager
                        .getInstance(context)
                        .lippService_LeaderboardWorld(LippUser.load(context), 1, 20, this);
            else
                ServicesManager
                        .getInstance(context)
                        .lippService_Leaderboard(LippUser.load(context), 1, 20, this);
        }

        // The refresh button stays disabled until a reply arrives and onCloudScoredUsersEnd
        // enables it again.
        alternativeRefreshButton.setEnabled(false);
    }

    @Override
    public void onCloudScoredUsersEnd(CloudScoredUsersLippServiceResponse response, Exception exception) {
        // Captured before the indicator is cleared below. True replaces the list and triggers the
        // rank request; false appends a load-more page.
        boolean refreshing = swipeRefreshLayout.isRefreshing();

        swipeRefreshLayout.setRefreshing(false);
        alternativeRefreshButton.setEnabled(true);

        if (exception == null) {
            if (refreshing)
                cloudScoredUsersRecyclerAdapter.setUsers(response.results);
            else
                cloudScoredUsersRecyclerAdapter.addUsers(response.results);

            setLinks(response);
        } else {
            cloudScoredUsersRecyclerAdapter.doneLoading();
            ServicesManager.getInstance(getContext()).handleLippServiceError(getActivity(), exception);
        }

        // The rank is requested only after a refresh, not after a load-more page. The region is
        // "WORLD" or the country code in upper case, so "fr" becomes "FR".
        if (refreshing && LippUtils.Device.isConnected(getContext()))
            ServicesManager
                    .getInstance(getContext())
                    .lippService_Rank(
                            location.equals(CommunityLocation.WORLD) ?
                                    "WORLD" :
                                    LippUtils.Device.getCountryCode(getContext()).toUpperCase(),
                            this
                    );

        // An empty adapter shows the alternative view with its refresh button.
        if (cloudScoredUsersRecyclerAdapter.getItemCount() > 0)
            switchToRecyclerView();
        else
            switchToAlternativeView();
    }

    @Override
    public void onRankEnd(RankLippServiceResponse response, Exception exception) {
        // A rank error goes to the shared error handler and leaves the rank shown as it was.
        if (exception == null)
            cloudScoredUsersRecyclerAdapter.setPersonnalRank(response.result);
        else
            ServicesManager.getInstance(getContext()).handleLippServiceError(getActivity(), exception);
    }

    @Override
    public void onLoadMore() {
        // The next page is taken from links.next; with no next link, paging is switched off.
        if (LippServiceResponse.Links.hasNext(links))
            ServicesManager
                    .getInstance(getContext())
                    .lippService_Leaderboard(LippUser.load(getContext()), links.next, this);
        else
            cloudScoredUsersRecyclerAdapter.setHasMoreToLoad(false);
    }

    public void setLinks(CloudScoredUsersLippServiceResponse response) {
        // Keeps the links only when Links.hasNext says another page follows, and tells the adapter
        // the same.
        if (LippServiceResponse.Links.hasNext(response.results, response.links)) {
            this.links = response.links;
            cloudScoredUsersRecyclerAdapter.setHasMoreToLoad(true);
        } else {
            this.links = null;
            cloudScoredUsersRecyclerAdapter.setHasMoreToLoad(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // Alternative
            case R.id.alternative_community_bt_refresh:
                // The empty-view button counts as a user refresh, so it is tracked.
                onRefresh(true);
                break;
        }
    }
}
