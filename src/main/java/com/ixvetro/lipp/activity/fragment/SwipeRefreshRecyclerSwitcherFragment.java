/*
 * A base fragment that shows a vertical list, with swipe-to-refresh, inside a ViewSwitcher, next
 * to an alternative frame that subclasses can swap in. The view fields are filled in
 * onViewCreated, so the switch and refresh helpers must only run after that. Scroll events from
 * the list are passed to the hosting activity when it is a MainActivity. Reselecting the tab
 * scrolls the list back to the top, and attaching or unhiding the fragment makes the status bar
 * transparent through BaseActivity.
 */
package com.ixvetro.lipp.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.MainActivity;

public class SwipeRefreshRecyclerSwitcherFragment extends Fragment implements MainActivity.FragmentTabReselectable
{
    protected FrameLayout alternativeView;
    protected ViewSwitcher viewSwitcher;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_recycled_list, container, false);
        // alternativeView is bound here and bound again in onViewCreated, so it is available
        // before the switcher and the list are.
        alternativeView = view.findViewById(R.id.recycled_list_alternative_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        viewSwitcher = view.findViewById(R.id.recycled_list_switcher);
        alternativeView = view.findViewById(R.id.recycled_list_alternative_view);
        swipeRefreshLayout = view.findViewById(R.id.recycled_list_swipe_refresh);
        recyclerView = view.findViewById(R.id.recycled_list_recycler);
        // The refresh spinner cycles between the two app colors.
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.pink_lipp), ContextCompat.getColor(getContext(), R.color.blue_lipp));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        // The instanceof check means scrolls are forwarded only to a MainActivity host; any other
        // host ignores them.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Activity activity = getActivity();
                if(activity instanceof MainActivity)
                    ((MainActivity)activity).onFragmentScrolled(recyclerView, dx, dy);
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    protected void switchToRecyclerView()
    {
        // Child 0 is the swipe-refresh list. The check skips setDisplayedChild when that child is
        // already shown.
        if (viewSwitcher.getDisplayedChild() != 0)
            viewSwitcher.setDisplayedChild(0);
    }

    protected void switchToAlternativeView()
    {
        // Child 1 is the alternative frame.
        if (viewSwitcher.getDisplayedChild() != 1)
            viewSwitcher.setDisplayedChild(1);
    }

    /**
     * Posts to the switcher's queue so that, after 50 ms, the spinner turns on and then the
     * callback runs on the UI thread. A null callback only shows the spinner.
     */
    protected void setRefreshingDelayed(final Runnable runnable)
    {
        viewSwitcher.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                if (runnable != null)
                    runnable.run();
            }
        }, 50);
    }

    @Override
    public void onTabReselected()
    {
        // recyclerView stays null until onViewCreated, so a reselect before that does nothing.
        if(recyclerView != null)
            recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((BaseActivity) getActivity()).setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // This restores the transparent status bar each time the fragment is shown again after
        // being hidden.
        if (!hidden) {
            ((BaseActivity) getActivity()).setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
