/*
 * Shows the videos of one cloud category in a three-column grid, with paging and swipe-to-refresh.
 * newInstance stores the category and a status-bar color in the arguments. onCreate reads the
 * category back, and onAttach reads the color. onViewCreated builds the grid and adapter and then
 * starts the first refresh. Responses replace or append videos depending on whether the swipe
 * spinner was showing, and setLinks decides whether onLoadMore can fetch further pages.
 */
package com.ixvetro.lipp.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.adapter.CloudLippVideosRecyclerAdapter;
import com.ixvetro.lipp.activity.adapter.LoadMoreRecyclerAdapter;
import com.ixvetro.lipp.activity.holder.home.listener.VideosListHelper;
import com.ixvetro.lipp.core.model.CloudCategory;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudLippVideosLippServiceResponse;
import com.ixvetro.lipp.core.server.response.LippServiceResponse;
import com.ixvetro.lipp.utils.LippUtils;

import java.util.ArrayList;

public class CloudCategoryFragment extends SwipeRefreshRecyclerSwitcherFragment implements SwipeRefreshLayout.OnRefreshListener, LoadMoreRecyclerAdapter.OnLoadMoreListener, VideosListHelper, LippService.CloudLippVideosListener {
    /**
     * Argument keys. The category key is the simple class name of CloudCategory.
     */
    private final static String ARG_CLOUD_LIPP_CATEGORY = CloudCategory.class.getSimpleName(),
            ARG_COLOR = "color";
    private CloudCategory cloudCategory;
    private CloudLippVideosRecyclerAdapter cloudLippVideosAdapter;
    /**
     * Next-page links from the last response, or null when setLinks found no further page.
     */
    private LippServiceResponse.Links links;
    /**
     * Status-bar color read in onAttach and applied again whenever the fragment is shown.
     */
    private int color;

    public CloudCategoryFragment() {
        super();
    }

    public static CloudCategoryFragment newInstance(CloudCategory cloudCategory, int color) {
        CloudCategoryFragment fragment = new CloudCategoryFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CLOUD_LIPP_CATEGORY, cloudCategory);
        args.putInt(ARG_COLOR, color);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance. A fragment built with the bare constructor has
        // no arguments here.
        cloudCategory = (CloudCategory) getArguments().get(ARG_CLOUD_LIPP_CATEGORY);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(view.getContext(), 3, LinearLayoutManager.VERTICAL, false);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every position before the last paging position takes one of the three columns,
                // and the last one spans the full row. With getPagingItemCount() of 10, positions
                // 0 to 8 take one column each and position 9 takes all three.
                return (position < (cloudLippVideosAdapter.getPagingItemCount() - 1)) ? 1 : 3;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter is built here, after the category has been read in onCreate, because its
        // label uses the category id.
        cloudLippVideosAdapter = new CloudLippVideosRecyclerAdapter("category:" + cloudCategory.getId(), this);
        cloudLippVideosAdapter.setOnLoadMoreListener(this);
        recyclerView.setAdapter(cloudLippVideosAdapter);

        swipeRefreshLayout.setOnRefreshListener(this);

        setRefreshingDelayed(new Runnable() {
            @Override
            public void run() {
                CloudCategoryFragment.this.onRefresh();
            }
        });
    }


    @Override
    public ArrayList<CloudLippVideo> getVideosList() {
        return cloudLippVideosAdapter.getVideos();
    }

    @Override
    public void onCloudLippVideosEnd(CloudLippVideosLippServiceResponse cloudLippVideosLippServiceResponse, Exception e) {
        // The spinner is read first to tell a refresh, where results replace the list, from a
        // load-more, where they are appended. It is cleared only at the end.
        boolean refreshing = swipeRefreshLayout.isRefreshing();
        if (e == null) {
            if (refreshing) {
                cloudLippVideosAdapter.setVideos(cloudLippVideosLippServiceResponse.results);
            } else
                cloudLippVideosAdapter.addVideos(cloudLippVideosLippServiceResponse.results);
            setLinks(cloudLippVideosLippServiceResponse);
        } else {
            // On error, loading stops but the hasMoreToLoad flag is left unchanged, unlike a
            // success, which always resets it through setLinks.
            cloudLippVideosAdapter.doneLoading();
            ServicesManager.getInstance(getContext()).handleLippServiceError(getActivity(), e, R.string.videos_error);
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // Requests page 1 with 30 videos of this category.
        if (LippUtils.Device.isConnected(getContext()))
            ServicesManager.getInstance(getActivity()).lippService_CloudCategoryCloudLippVideos(cloudCategory, 1, 30, this);
        else {
            swipeRefreshLayout.setRefreshing(false);
            Activity activity = getActivity();
            // The snackbar is shown only when the host is a BaseActivity.
            if (activity instanceof BaseActivity)
                ((BaseActivity) getActivity()).showSnackBar(R.string.lipp_network_error);
        }
    }

    @Override
    public void onLoadMore() {
        // Follows the next link saved by setLinks.
        ServicesManager.getInstance(getContext()).lippService_CloudLippVideos(links.next, this);
    }

    public void setLinks(CloudLippVideosLippServiceResponse cloudLippVideosLippServiceResponse) {
        if (LippServiceResponse.Links.hasNext(cloudLippVideosLippServiceResponse.results, cloudLippVideosLippServiceResponse.links)) {
            links = cloudLippVideosLippServiceResponse.links;
            cloudLippVideosAdapter.setHasMoreToLoad(true);
        } else {
            links = null;
            cloudLippVideosAdapter.setHasMoreToLoad(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The color defaults to black when the argument is absent. It is applied to the status bar
        // as soon as the fragment attaches.
        color = getArguments().getInt(ARG_COLOR, Color.BLACK);
        ((BaseActivity) getActivity()).setStatusBarColorWithBase(color);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again after being hidden, it puts its color back on the
        // status bar.
        if (!hidden)
            ((BaseActivity) getActivity()).setStatusBarColorWithBase(color);
    }
}
