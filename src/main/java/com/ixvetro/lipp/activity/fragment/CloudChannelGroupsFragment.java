/*
 * Shows cloud channel groups together with pending uploads, which can be swiped away or retried.
 * onCreate fills the adapter with the stored pending items and, on a background thread, with the
 * stored channel groups. A broadcast receiver, registered in onAttach and unregistered in
 * onDetach, reloads the pending items whenever the upload service reports a change. Each refresh
 * sends the time of the previous fetch and then saves the current time to shared preferences.
 * onActivityResult opens the channel after the one the TV screen returned, searching across all
 * groups in order.
 */
package com.ixvetro.lipp.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.activity.adapter.CloudChannelGroupsRecyclerAdapter;
import com.ixvetro.lipp.activity.adapter.holder.PendingLippViewHolder;
import com.ixvetro.lipp.activity.holder.home.listener.PendingLippListener;
import com.ixvetro.lipp.core.model.CloudChannel;
import com.ixvetro.lipp.core.model.CloudChannelGroup;
import com.ixvetro.lipp.core.model.PendingLipp;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.LippUploadIntentService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudChannelGroupsLippServiceResponse;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CloudChannelGroupsFragment extends ToolbarSwipeRefreshRecyclerSwitcherFragment implements SwipeRefreshLayout.OnRefreshListener, PendingLippListener, LippService.CloudChannelGroupsListener {

    /**
     * Shared-preferences key under which the time of the last group request is kept between
     * sessions.
     */
    private static final String PREF_CHANNEL_GROUPS_LAST_FETCH = "channelGroupsLastFetch";
    private CloudChannelGroupsRecyclerAdapter cloudChannelGroupsRecyclerAdapter;
    /**
     * Time of the previous request in milliseconds. It is loaded in onViewCreated and sent with
     * the next refresh.
     */
    private long lastFetchTime = 0;

    public CloudChannelGroupsFragment() {
        super();
    }

    public static CloudChannelGroupsFragment newInstance() {
        return new CloudChannelGroupsFragment();
    }

    /**
     * Replaces the whole pending list with every row the DAO holds, not just the changed item.
     */
    private BroadcastReceiver pendingLippChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cloudChannelGroupsRecyclerAdapter.setPendingLipps((ArrayList<PendingLipp>) PendingLipp.getDAO(CloudChannelGroupsFragment.this.getContext()).queryForAll());
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cloudChannelGroupsRecyclerAdapter = new CloudChannelGroupsRecyclerAdapter(this);
        cloudChannelGroupsRecyclerAdapter.setPendingLipps((ArrayList<PendingLipp>) PendingLipp.getDAO(getContext()).queryForAll());

        // Reads the stored groups with subscribeOn on a new thread. subscribe() has no callbacks,
        // so the list reaches the adapter only through the cleanup action that using calls with
        // the loaded resource.
        Observable.using(
                new Func0<ArrayList<CloudChannelGroup>>() {
                    @Override
                    public ArrayList<CloudChannelGroup> call() {
                        return CloudChannelGroup.loadAll();
                    }
                },
                new Func1<ArrayList<CloudChannelGroup>, Observable<?>>() {
                    @Override
                    public Observable<?> call(ArrayList<CloudChannelGroup> cloudChannelGroups) {
                        return Observable.just(cloudChannelGroups);
                    }
                },
                new Action1<ArrayList<CloudChannelGroup>>() {
                    @Override
                    public void call(ArrayList<CloudChannelGroup> cloudChannelGroups) {
                        cloudChannelGroupsRecyclerAdapter.setCloudChannelGroups(cloudChannelGroups);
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
        recyclerView.setAdapter(cloudChannelGroupsRecyclerAdapter);
        // Only left and right swipes are offered, and dragging is never allowed; onMove always
        // refuses.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        int dragFlags = 0;
                        int swipeFlags = 0;

                        // Only a dismissable pending-upload row gets the swipe flags from the
                        // constructor. Every other row gets zero flags, so onSwiped only ever
                        // receives a PendingLippViewHolder.
                        if (viewHolder instanceof PendingLippViewHolder && ((PendingLippViewHolder) viewHolder).isDismissable()) {
                            return super.getMovementFlags(recyclerView, viewHolder);
                        }

                        return makeMovementFlags(dragFlags, swipeFlags);
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        ((PendingLippViewHolder) viewHolder).onDismissed();
                    }
                }
        );
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // If no time has been saved yet, the current time is used, so the first request sends the
        // moment the view was created.
        lastFetchTime = LippApplication.getInstance(getContext()).getSharedPreferences().getLong(PREF_CHANNEL_GROUPS_LAST_FETCH, System.currentTimeMillis());

        setRefreshingDelayed(new Runnable() {
            @Override
            public void run() {
                CloudChannelGroupsFragment.this.onRefresh(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered with the attach context and removed in onDetach, so the receiver lives
        // exactly as long as the attachment.
        context.registerReceiver(pendingLippChangeReceiver, new IntentFilter(LippUploadIntentService.ACTION_PENDINGLIPP_CHANGED));
    }

    @Override
    public void onDetach() {
        getContext().unregisterReceiver(pendingLippChangeReceiver);
        super.onDetach();
    }

    @Override
    public void onRefresh() {
        onRefresh(true);
    }

    public void onRefresh(boolean fromUser) {
        // Only user swipes are tracked; the automatic first load passes false.
        if (fromUser)
            LippApplication.track(getContext(), R.string.stat_event_refresh_home, new StatPropertiesHelper(getContext())
                    .type(R.string.stat_param_value_type_channels)
                    .build()
            );

        if (LippUtils.Device.isConnected(getContext())) {
            // The previous fetch time is sent first, and only then replaced by now and persisted.
            // The new time is saved when the request is sent, whether or not it later succeeds.
            ServicesManager.getInstance(getContext()).lippService_CloudChannelGroups(lastFetchTime, this);
            lastFetchTime = System.currentTimeMillis();
            LippApplication.getInstance(getContext()).getSharedPreferences().edit().putLong(PREF_CHANNEL_GROUPS_LAST_FETCH, lastFetchTime).apply();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            Activity activity = getActivity();
            if (activity instanceof BaseActivity)
                ((BaseActivity) getActivity()).showSnackBar(R.string.lipp_network_error);
        }
    }

    @Override
    public void onCloudChannelGroupsEnd(CloudChannelGroupsLippServiceResponse cloudChannelGroupsLippServiceResponse, Exception e) {
        swipeRefreshLayout.setRefreshing(false);
        if (e == null) {
            // A successful response replaces all groups on screen.
            cloudChannelGroupsRecyclerAdapter.setCloudChannelGroups(cloudChannelGroupsLippServiceResponse.results);
        } else {
            ServicesManager.getInstance(getContext()).handleLippServiceError(getActivity(), e);
        }
    }

    @Override
    public void onPendingLippDelete(PendingLipp pendingLipp) {
        // Removes the row from the adapter before deleting the stored record.
        cloudChannelGroupsRecyclerAdapter.removePendingLipp(pendingLipp);
        pendingLipp.delete(getContext());
    }

    @Override
    public void onPendingLippRetry(PendingLipp pendingLipp) {
        LippApplication.startLippUploadIntentService(getContext(), pendingLipp);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case LauncherActivity.REQUEST_TV: {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Acts only on a successful TV result whose extras carry a channel under
                        // the simple class name of CloudChannel.
                        if (data != null && data.getExtras() != null && data.getExtras().containsKey(CloudChannel.class.getSimpleName())) {
                            CloudChannel cloudChannel = (CloudChannel) data.getExtras().getSerializable(CloudChannel.class.getSimpleName());
                            boolean selectNext = false;
                            ArrayList<CloudChannelGroup> cloudChannelGroups = cloudChannelGroupsRecyclerAdapter.getCloudChannelGroups();
                            // open the channel that follows the returned one
                            for (CloudChannelGroup cloudChannelGroup : cloudChannelGroups) {
                                for (CloudChannel channel : cloudChannelGroup.getChannels()) {
                                    // selectNext carries across group boundaries. If the returned
                                    // channel is the last in its group, the first channel of the
                                    // next group opens. If it is the very last channel, or it is
                                    // not found, nothing opens.
                                    if (selectNext) {
                                        LauncherActivity.goToTV(getActivity(), channel, null);
                                        return;
                                    }
                                    if (channel.equals(cloudChannel)) {
                                        selectNext = true;
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
            }
        }
    }
}
