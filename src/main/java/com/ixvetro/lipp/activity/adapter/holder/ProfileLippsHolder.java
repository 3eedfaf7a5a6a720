/*
 * Drives one tab of a profile screen: a three-column grid of a user's lipps (position 0) or liked
 * lipps (position 1), loaded in pages from ServicesManager. The constructor wires the views and
 * posts an initial triggerRefresh. onRefresh requests the first 30 items and onLoadMore follows
 * the stored next link. Both answers arrive in onCloudLippsEnd, which replaces or appends adapter
 * content, updates paging through setLinks and flips the ViewSwitcher between the grid and an
 * empty-state panel. The links field is the paging state shared by setLinks and onLoadMore.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.MainActivity;
import com.ixvetro.lipp.activity.adapter.CloudLippsRecyclerAdapter;
import com.ixvetro.lipp.activity.adapter.LoadMoreRecyclerAdapter;
import com.ixvetro.lipp.activity.holder.home.listener.LippsListHelper;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudLippsLippServiceResponse;
import com.ixvetro.lipp.core.server.response.LippServiceResponse;

import java.util.ArrayList;

public class ProfileLippsHolder implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        LoadMoreRecyclerAdapter.OnLoadMoreListener, LippsListHelper, LippService.CloudLippsListener {
    private final SwipeRefreshLayout swipeRefreshLayout;
    private final Button alternativeRefreshButton;
    private final FrameLayout alternativeView;
    private final CloudLippsRecyclerAdapter adapter;
    private final RecyclerView recyclerView;
    private final ViewSwitcher viewSwitcher;
    private View view;
    /**
     * Paging links from the last successful response; setLinks sets it to null once no next page
     * is reported.
     */
    private LippServiceResponse.Links links;
    private int position;
    private CloudUser cloudUser;
    private LippService.Source source;

    public ProfileLippsHolder(View view, CloudUser cloudUser, int position) {
        this.view = view;
        this.cloudUser = cloudUser;
        this.position = position;

        LippUser me = LippUser.load(this.view.getContext());

        this.viewSwitcher = this.view.findViewById(R.id.recycled_list_switcher);
        this.recyclerView = this.view.findViewById(R.id.recycled_list_recycler);
        this.swipeRefreshLayout = this.view.findViewById(R.id.recycled_list_swipe_refresh);
        this.alternativeView = this.view.findViewById(R.id.recycled_list_alternative_view);

        this.swipeRefreshLayout.setOnRefreshListener(this);

        // The own profile is detected by comparing ids with the locally stored LippUser, and any
        // position other than 0 counts as the likes tab; for example, equal ids with position 1
        // give ME_LIKES.
        if (this.cloudUser.id.equals(LippUser.load(getContext()).id)) {
            this.source = position == 0 ? LippService.Source.ME_LIPPS : LippService.Source.ME_LIKES;
        } else {
            this.source = position == 0 ? LippService.Source.PROFILE_LIPPS : LippService.Source.PROFILE_LIKES;
        }
        this.adapter = new CloudLippsRecyclerAdapter(this, this.source);
        this.adapter.setOnLoadMoreListener(this);

        // Add RecyclerView elements
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // While more pages are pending, the last adapter position spans all 3 columns; for
                // example, with 31 items, positions 0 to 29 take one cell each and position 30
                // fills a whole row.
                return (adapter.hasMoreToLoad() && position == adapter.getItemCount() - 1) ? 3 : 1;
            }
        });
        this.recyclerView.setLayoutManager(gridLayoutManager);
        this.recyclerView.setAdapter(this.adapter);

        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scroll deltas are forwarded only when the hosting activity is a MainActivity;
                // other hosts get just the default handling.
                Activity activity = getActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).onFragmentScrolled(recyclerView, dx, dy);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Inflate alternative view
        LayoutInflater.from(getContext()).inflate(R.layout.alternative_profile, alternativeView, true);
        this.alternativeRefreshButton = this.alternativeView.findViewById(R.id.alternative_profile_bt_refresh);
        this.alternativeRefreshButton.setOnClickListener(this);

        // depending on position
        switch (this.position) {
            // Tab 0 shows the empty-lipps message and tab 1 the empty-likes message, each worded
            // for the own profile when the loaded user equals cloudUser; any other position leaves
            // the panel text untouched.
            case 0:
                ((TextView) this.alternativeView.findViewById(R.id.alternative_profile_emoji)).setText("\uD83D\uDE31"); // face-screaming-in-fear
                ((TextView) this.alternativeView.findViewById(R.id.alternative_profile_text)).setText(me.equals(this.cloudUser) ? R.string.me_lipp_no_result : R.string.profile_lipp_no_result);
                break;

            case 1:
                ((TextView) this.alternativeView.findViewById(R.id.alternative_profile_emoji)).setText("\uD83D\uDE14"); // pensive-face
                ((TextView) this.alternativeView.findViewById(R.id.alternative_profile_text)).setText(me.equals(this.cloudUser) ? R.string.me_likes_no_result : R.string.profile_likes_no_result);
                break;
        }

        // Deferring the first load by 50 ms runs triggerRefresh from the view's message queue
        // after construction has finished, instead of inside the constructor.
        this.swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                triggerRefresh();
            }
        }, 50);
    }

    /**
     * Turning the indicator on before onRefresh matters, because onCloudLippsEnd reads
     * isRefreshing to decide whether the results replace the list.
     */
    public void triggerRefresh() {
        this.swipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // The button stays disabled until onCloudLippsEnd re-enables it, so repeated taps on the
        // empty-state panel don't start overlapping first-page loads.
        this.alternativeRefreshButton.setEnabled(false);
        // Both tabs ask for page 1 with 30 items; a position other than 0 or 1 sends no request at
        // all.
        switch (this.position) {
            case 0:
                ServicesManager.getInstance(getContext()).lippService_CloudUserCloudLipps(LippUser.load(getContext()), this.cloudUser.id, 1, 30, this);
                break;

            case 1:
                ServicesManager.getInstance(getContext()).lippService_CloudUserCloudLikes(LippUser.load(getContext()), this.cloudUser.id, 1, 30, this);
                break;
        }
    }

    @Override
    public void onCloudLippsEnd(CloudLippsLippServiceResponse response, Exception error) {
        // Read before the indicator is turned off. It is true for loads started by triggerRefresh
        // or a swipe, whose results replace the adapter content; for any other load, such as a
        // load-more page, the results are appended.
        boolean wasRefreshing = swipeRefreshLayout.isRefreshing();
        swipeRefreshLayout.setRefreshing(false);
        alternativeRefreshButton.setEnabled(true);

        // On error the response may be null, and the short-circuit keeps response.results from
        // being read. The adapter is told that loading ended, and its existing items stay in
        // place.
        if (error != null || response.results == null) {
            this.adapter.doneLoading();
            getActivity().showSnackBar(R.string.lipp_network_error);
        } else {
            if (wasRefreshing) {
                this.adapter.setCloudLipps(response.results);
            } else {
                this.adapter.addCloudLipps(response.results);
            }

            this.setLinks(response);
        }

        // The panel is chosen from the adapter's count after the update, so a failed first load
        // that leaves no items still shows the empty state.
        if (this.adapter.getItemCount() == 0) {
            switchToAlternativeView();
        } else {
            switchToRecyclerView();
        }
    }

    private Context getContext() {
        return this.view.getContext();
    }

    /**
     * Assumes the view's context is a BaseActivity; any other context makes this cast throw
     * ClassCastException.
     */
    private BaseActivity getActivity() {
        return (BaseActivity) this.getContext();
    }

    @Override
    public ArrayList<CloudLipp> getLippsList() {
        return adapter.getCloudLipps();
    }

    private void switchToRecyclerView() {
        // The guard skips setDisplayedChild when the grid, child 0, is already shown.
        if (viewSwitcher.getDisplayedChild() != 0) {
            viewSwitcher.setDisplayedChild(0);
        }
    }

    private void switchToAlternativeView() {
        if (viewSwitcher.getDisplayedChild() != 1) {
            viewSwitcher.setDisplayedChild(1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the empty-state refresh button is registered with this listener.
            case R.id.alternative_profile_bt_refresh:
                this.onRefresh();
                break;
        }
    }

    @Override
    public void onLoadMore() {
        // The next page is fetched through the URL in links.next; without a next link, the
        // adapter's load-more state is switched off instead.
        if (LippServiceResponse.Links.hasNext(this.links)) {
            ServicesManager.getInstance(getContext()).lippService_CloudUserCloudLipps(LippUser.load(getContext()), this.links.next, this);
        } else {
            this.adapter.setHasMoreToLoad(false);
        }
    }

    public void setLinks(CloudLippsLippServiceResponse response) {

        // hasNext checks both the results and the links. When it reports no next page, the links
        // are dropped and the adapter stops offering more.
        if (LippServiceResponse.Links.hasNext(response.results, response.links)) {
            this.links = response.links;
            this.adapter.setHasMoreToLoad(true);
        } else {
            this.links = null;
            this.adapter.setHasMoreToLoad(false);
        }
    }
}
