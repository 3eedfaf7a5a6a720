/*
 * Drives one hashtag tab: a three-column grid of lipps fed by the lipp service, with
 * pull-to-refresh and paged loading. The constructor binds the views and adapter, tagging the
 * adapter as popular for position 0 and recent otherwise, and after 50 ms starts a refresh that
 * shows the spinner and requests the first page. Each reply arrives in onCloudLippsEnd, which uses
 * the spinner state to choose between replacing and appending the list, then stores the paging
 * links. When the adapter asks for more, onLoadMore follows the stored next link, or turns off the
 * loading footer if there is none.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.MainActivity;
import com.ixvetro.lipp.activity.adapter.CloudLippsRecyclerAdapter;
import com.ixvetro.lipp.activity.adapter.LoadMoreRecyclerAdapter;
import com.ixvetro.lipp.activity.holder.home.listener.LippsListHelper;
import com.ixvetro.lipp.core.model.CloudHashtag;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudLippsLippServiceResponse;
import com.ixvetro.lipp.core.server.response.LippServiceResponse;

import java.util.ArrayList;

public class CloudHashtagLippsHolder implements SwipeRefreshLayout.OnRefreshListener,
        LoadMoreRecyclerAdapter.OnLoadMoreListener, LippsListHelper, LippService.CloudLippsListener {

    private CloudHashtag cloudHashtag;
    private int position;

    /**
     * Paging links from the latest successful reply; null before the first reply and once the last
     * page has arrived, which stops further load-more requests.
     */
    private LippServiceResponse.Links links;

    private final View view;
    private final ViewSwitcher viewSwitcher;
    private final RecyclerView recyclerView;
    private final SwipeRefreshLayout swipeRefreshLayout;
    private final FrameLayout alternativeView;
    private final CloudLippsRecyclerAdapter adapter;

    public CloudHashtagLippsHolder(
            View view, CloudHashtag cloudHashtag, int position) {
        this.view = view;
        this.cloudHashtag = cloudHashtag;
        this.position = position;
        // Load user
        LippUser.load(this.view.getContext());
        // Init
        viewSwitcher = this.view.findViewById(R.id.recycled_list_switcher);
        recyclerView = this.view.findViewById(R.id.recycled_list_recycler);
        swipeRefreshLayout = this.view.findViewById(R.id.recycled_list_swipe_refresh);
        alternativeView = this.view.findViewById(R.id.recycled_list_alternative_view);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Set adapter
        adapter = new CloudLippsRecyclerAdapter(this,
                (position == 0 ? LippService.Source.HASHTAG_POPULAR : LippService.Source.HASHTAG_RECENT)
        );
        adapter.setOnLoadMoreListener(this);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // While more can be loaded the last item is the loading footer, so it spans all 3
                // columns; e.g. with 10 lipps plus the footer, getItemCount() is 11, position 10
                // gets span 3 and every other position gets 1.
                return (adapter.hasMoreToLoad() && position == adapter.getItemCount() - 1 ? 3 : 1);
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scroll deltas are forwarded only when the host is a MainActivity, so the holder
                // still works inside other activities.
                Activity activity = getActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).onFragmentScrolled(recyclerView, dx, dy);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Trigger
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted to the view's queue with a 50 ms delay rather than run inside the
                // constructor; triggerRefresh turns the spinner on first so the reply replaces the
                // list.
                triggerRefresh();
            }
        }, 50l);
    }

    public void triggerRefresh() {
        // The spinner must be on before the request, because onCloudLippsEnd reads isRefreshing to
        // choose set over add; calling onRefresh alone would append page 1 to the current list.
        swipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Only positions 0 and 1 send a request, each for page 1 with 30 items; any other position
        // leaves the list untouched.
        switch (position) {
            case 0:
                // #Popular
                ServicesManager.getInstance(getContext()).lippService_HashtagContent(cloudHashtag.label, 1, 30, "popular", this);
                break;
            case 1:
                // #Recent
                ServicesManager.getInstance(getContext()).lippService_HashtagContent(cloudHashtag.label, 1, 30, "recent", this);
                break;
        }
    }

    @Override
    public void onCloudLippsEnd(CloudLippsLippServiceResponse response, Exception error) {
        // Read before the spinner is cleared: true means the reply answers a refresh and replaces
        // the list, false means it answers onLoadMore and is appended.
        boolean isRefreshing = swipeRefreshLayout.isRefreshing();
        swipeRefreshLayout.setRefreshing(false);
        if (error == null && response.results != null) {
            if (isRefreshing) {
                adapter.setCloudLipps(response.results);
            } else {
                adapter.addCloudLipps(response.results);
            }
            setLinks(response);
        } else {
            // On an error or missing results the current list is kept and the footer cleared;
            // links are not touched, so a later load-more reuses the same next link.
            adapter.doneLoading();
            getActivity().showSnackBar(R.string.lipp_network_error);
        }
    }

    private Context getContext() {
        return view.getContext();
    }

    private BaseActivity getActivity() {
        return (BaseActivity) getContext();
    }

    // Implements LippsListHelper

    @Override
    public ArrayList<CloudLipp> getLippsList() {
        return adapter.getCloudLipps();
    }

    @Override
    public void onLoadMore() {
        // Null links, before the first reply or after the last page, hide the footer instead of
        // making a request.
        if (LippServiceResponse.Links.hasNext(links)) {
            ServicesManager.getInstance(getContext()).lippService_CloudUserCloudLipps(LippUser.load(getContext()), links.next, this);
        } else {
            adapter.setHasMoreToLoad(false);
        }
    }

    public void setLinks(CloudLippsLippServiceResponse response) {
        // Links are kept only when the results and links show another page; otherwise they are
        // cleared so onLoadMore stops asking.
        if (LippServiceResponse.Links.hasNext(response.results, response.links)) {
            links = response.links;
            adapter.setHasMoreToLoad(true);
        } else {
            links = null;
            adapter.setHasMoreToLoad(false);
        }
    }
}
