/*
 * Shows a paged list of cloud categories and keeps it fresh. onCreate builds the adapter and fills
 * it from the stored categories on a background thread. After the view exists, it asks the server
 * for the first page. onCloudCategoriesEnd replaces or appends results depending on whether the
 * swipe spinner was showing, and setLinks keeps the next-page links that onLoadMore follows.
 * Paging stays off until a response reports a next page.
 */
package com.ixvetro.lipp.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.adapter.CloudCategoriesRecyclerAdapter;
import com.ixvetro.lipp.activity.adapter.LoadMoreRecyclerAdapter;
import com.ixvetro.lipp.core.model.CloudCategory;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudCategoriesLippServiceResponse;
import com.ixvetro.lipp.core.server.response.LippServiceResponse;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CloudCategoriesFragment extends ToolbarSwipeRefreshRecyclerSwitcherFragment implements SwipeRefreshLayout.OnRefreshListener, LoadMoreRecyclerAdapter.OnLoadMoreListener, LippService.CloudCategoriesListener {
    private CloudCategoriesRecyclerAdapter cloudCategoriesRecyclerAdapter;
    /**
     * Next-page links from the last successful response. It is null when no further page exists,
     * and onLoadMore reads it.
     */
    private LippServiceResponse.Links links;

    public CloudCategoriesFragment() {
        super();
    }

    public static CloudCategoriesFragment newInstance() {
        return new CloudCategoriesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cloudCategoriesRecyclerAdapter = new CloudCategoriesRecyclerAdapter();
        // Paging starts off, so the adapter asks for no more before the first server response sets
        // links.
        cloudCategoriesRecyclerAdapter.setHasMoreToLoad(false);
        cloudCategoriesRecyclerAdapter.setOnLoadMoreListener(this);

        // Reads the stored categories with subscribeOn on a new thread. subscribe() is given no
        // callbacks, so the list reaches the adapter only through the third argument, the cleanup
        // action that using calls with the loaded resource.
        Observable.using(
                new Func0<ArrayList<CloudCategory>>() {
                    @Override
                    public ArrayList<CloudCategory> call() {
                        return CloudCategory.loadAll();
                    }
                },
                new Func1<ArrayList<CloudCategory>, Observable<?>>() {
                    @Override
                    public Observable<?> call(ArrayList<CloudCategory> cloudCategories) {
                        return Observable.just(cloudCategories);
                    }
                },
                new Action1<ArrayList<CloudCategory>>() {
                    @Override
                    public void call(ArrayList<CloudCategory> cloudCategories) {
                        cloudCategoriesRecyclerAdapter.setCloudLippCategories(cloudCategories);
                    }
                }
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView.setAdapter(cloudCategoriesRecyclerAdapter);

        // The first load runs through the delayed refresh with fromUser false, so it is not
        // tracked as a user refresh.
        setRefreshingDelayed(new Runnable() {
            @Override
            public void run() {
                CloudCategoriesFragment.this.onRefresh(false);
            }
        });
    }

    /**
     * Swipe gestures come here, so they count as user refreshes and are tracked.
     */
    @Override
    public void onRefresh() {
        onRefresh(true);
    }

    public void onRefresh(boolean fromUser) {
        Context context = getContext();
        Activity activity = getActivity();
        // Without a context or activity no request can be made, so only the spinner is stopped.
        if (context == null || activity == null) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            if (fromUser) {
                LippApplication.track(getContext(), R.string.stat_event_refresh_home, new StatPropertiesHelper(getContext())
                        .type(R.string.stat_param_value_type_categories)
                        .build()
                );
            }

            if (LippUtils.Device.isConnected(getContext()))
                ServicesManager.getInstance(getContext()).lippService_CloudCategories(1, 30, this);
            else {
                swipeRefreshLayout.setRefreshing(false);
                ((BaseActivity) getActivity()).showSnackBar(R.string.lipp_network_error);
            }
        }
    }

    @Override
    public void onCloudCategoriesEnd(CloudCategoriesLippServiceResponse cloudCategoriesLippServiceResponse, Exception e) {
        // The spinner state is read before it is cleared. A showing spinner means this answers a
        // refresh, so results replace the list; otherwise it answers onLoadMore and results are
        // appended.
        boolean refreshing = swipeRefreshLayout.isRefreshing();
        swipeRefreshLayout.setRefreshing(false);
        if (e == null) {
            if (refreshing)
                cloudCategoriesRecyclerAdapter.setCloudLippCategories(cloudCategoriesLippServiceResponse.results);
            else
                cloudCategoriesRecyclerAdapter.addCloudLippCategories(cloudCategoriesLippServiceResponse.results);
            setLinks(cloudCategoriesLippServiceResponse);
        } else {
            // On failure, loading stops and paging is turned off, so the adapter does not keep
            // asking for more after an error.
            cloudCategoriesRecyclerAdapter.doneLoading();
            cloudCategoriesRecyclerAdapter.setHasMoreToLoad(false);
            ServicesManager.getInstance(getContext()).handleLippServiceError(getActivity(), e, R.string.categories_error);
        }
    }

    public void setLinks(CloudCategoriesLippServiceResponse cloudCategoriesLippServiceResponse) {
        // Paging stays on only while hasNext, given both the results and the links, reports
        // another page. Otherwise links is cleared, so onLoadMore stops.
        if (LippServiceResponse.Links.hasNext(cloudCategoriesLippServiceResponse.results, cloudCategoriesLippServiceResponse.links)) {
            links = cloudCategoriesLippServiceResponse.links;
            cloudCategoriesRecyclerAdapter.setHasMoreToLoad(true);
        } else {
            links = null;
            cloudCategoriesRecyclerAdapter.setHasMoreToLoad(false);
        }
    }

    @Override
    public void onLoadMore() {
        // Checks links again before following it. A null or finished set turns paging off instead
        // of making a request.
        if (LippServiceResponse.Links.hasNext(links))
            ServicesManager.getInstance(getContext()).lippService_CloudCategories(links.next, this);
        else
            cloudCategoriesRecyclerAdapter.setHasMoreToLoad(false);
    }

}
