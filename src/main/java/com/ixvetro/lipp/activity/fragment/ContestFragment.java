/*
 * Shows the contest screen: a list of hashtags with a header that also shows the top users, under
 * a toolbar, on a pink status bar. Each refresh sends two independent requests: a three-entry
 * leaderboard for the header, answered in onCloudScoredUsersEnd, and the first hashtag page,
 * answered in onCloudHashtagsEnd. Paging follows the links kept by setLinks. onAttach and
 * onHiddenChanged recolor the status bar whenever the screen appears.
 */
package com.ixvetro.lipp.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.adapter.CloudHashtagsRecyclerAdapter;
import com.ixvetro.lipp.activity.adapter.LoadMoreRecyclerAdapter;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudHashtagsLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudScoredUsersLippServiceResponse;
import com.ixvetro.lipp.core.server.response.LippServiceResponse;

public class ContestFragment extends ToolbarSwipeRefreshRecyclerSwitcherFragment implements SwipeRefreshLayout.OnRefreshListener, LoadMoreRecyclerAdapter.OnLoadMoreListener, LippService.CloudHashtagsListener, LippService.CloudScoredUsersListener {

    // UI
    private Button alternativeRefreshButton;

    // Data
    private CloudHashtagsRecyclerAdapter hashtagsRecyclerAdapter;
    private LippServiceResponse.Links links;

    public static ContestFragment newInstance() {
        return new ContestFragment();
    }

    @Override
    protected int getLayoutId() {
        // Supplies the layout the toolbar parent inflates for this screen.
        return R.layout.fragment_toolbar_recycled_list_bg;
    }

    ///// LIFECYCLE /////

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hashtagsRecyclerAdapter = new CloudHashtagsRecyclerAdapter();

        // Paging stays off until the first hashtag reply sets links.
        hashtagsRecyclerAdapter.setHasMoreToLoad(false);
        hashtagsRecyclerAdapter.setOnLoadMoreListener(this);

        // The header text and color are set before any data arrives; the top users are added
        // later.
        hashtagsRecyclerAdapter.setHeader(getString(R.string.contest_header), R.color.pink_lipp);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = super.onCreateView(inflater, container, savedInstanceState);

        inflater.inflate(R.layout.alternative_contest, alternativeView, true);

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
        recyclerView.setAdapter(hashtagsRecyclerAdapter);

        // Start refreshing
        setRefreshingDelayed(new Runnable() {
            @Override
            public void run() {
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
     * refreshFromUser does not change what is sent; both requests go out each time.
     */
    public void onRefresh(boolean refreshFromUser) {
        // For header
        ServicesManager
                .getInstance(getContext())
                .lippService_Leaderboard(LippUser.load(getContext()), 1, 3, this);

        // The first hashtag page holds 15 entries.
        ServicesManager
                .getInstance(getContext())
                .lippService_Hashtags(1, 15, this);

        alternativeRefreshButton.setEnabled(false);
    }

    @Override
    public void onCloudHashtagsEnd(CloudHashtagsLippServiceResponse response, Exception exception) {
        // Read before clearing: true replaces the hashtags, false appends a load-more page.
        boolean refreshing = swipeRefreshLayout.isRefreshing();

        swipeRefreshLayout.setRefreshing(false);
        alternativeRefreshButton.setEnabled(true);

        if (exception == null) {
            if (refreshing)
                hashtagsRecyclerAdapter.setCloudHashtags(response.results);
            else
                hashtagsRecyclerAdapter.addCloudHashtags(response.results);

            setLinks(response);
        } else {
            hashtagsRecyclerAdapter.doneLoading();
            ServicesManager.getInstance(getContext()).handleLippServiceError(getActivity(), exception);
        }

        // No hashtags shows the alternative view with its refresh button.
        if (hashtagsRecyclerAdapter.getItemCount() > 0) {
            switchToRecyclerView();
        }
        else
            switchToAlternativeView();
    }

    @Override
    public void onCloudScoredUsersEnd(CloudScoredUsersLippServiceResponse response, Exception exception) {
        if (exception == null && response != null) {
            // The whole result list, up to 3 users, goes to the header.
            hashtagsRecyclerAdapter.setTopUser(response.results);

            // Scrolls back to the top so the updated header is in view.
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onLoadMore() {
        // The next page comes from links.next; otherwise paging is switched off.
        if (LippServiceResponse.Links.hasNext(links))
            ServicesManager
                    .getInstance(getContext())
                    .lippService_Hashtags(links.next, this);
        else
            hashtagsRecyclerAdapter.setHasMoreToLoad(false);
    }

    public void setLinks(CloudHashtagsLippServiceResponse response) {
        // Keeps the links only when another page follows.
        if (LippServiceResponse.Links.hasNext(response.results, response.links)) {
            this.links = response.links;
            hashtagsRecyclerAdapter.setHasMoreToLoad(true);
        } else {
            this.links = null;
            hashtagsRecyclerAdapter.setHasMoreToLoad(false);
        }
    }

    @Override
    public void onClick(View v) {
        // The parent handles its own clicks first; this fragment adds only the empty-view refresh
        // button.
        super.onClick(v);

        switch(v.getId()) {
            // Alternative
            case R.id.alternative_community_bt_refresh:
                onRefresh(true);
                break;
        }
    }

    ///// EVENTS /////

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The status bar is colored as soon as the fragment is attached.
        int color = ContextCompat.getColor(getContext(), R.color.pink_lipp);
        ((BaseActivity) getActivity()).setStatusBarColorWithBase(color);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // A hidden fragment is not attached again, so the color is set again each time it is
        // shown.
        if (!hidden) {
            int color = ContextCompat.getColor(getContext(), R.color.pink_lipp);
            ((BaseActivity) getActivity()).setStatusBarColorWithBase(color);
        }
    }
}
