/*
 * A list fragment whose inflated layout carries its own toolbar. onCreateView inflates
 * getLayoutId(), keeps the alternative view for the parent class, and gives the toolbar a
 * transition name. When the host is MainActivity, it also hands the toolbar to the navigation view
 * holder.
 */
package com.ixvetro.lipp.activity.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.MainActivity;

/**
 * A SwipeRefreshRecyclerSwitcherFragment whose layout holds its own toolbar, hooked to the home
 * drawer and named for the shared element transition to search.
 */
public class ToolbarSwipeRefreshRecyclerSwitcherFragment extends SwipeRefreshRecyclerSwitcherFragment implements View.OnClickListener
{
    /**
     * Subclasses may return another layout, as long as it holds the recycled_list_alternative_view
     * and lipp_toolbar ids looked up below.
     */
    protected int getLayoutId()
    {
        return R.layout.fragment_toolbar_recycled_list_bg;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutId(), container, false);
        // alternativeView is the field inherited from SwipeRefreshRecyclerSwitcherFragment.
        alternativeView = view.findViewById(R.id.recycled_list_alternative_view);

        Toolbar toolbar = view.findViewById(R.id.lipp_toolbar);
        // A shared element animates only between views with the same transition name, so this
        // literal is the link to the other screen.
        ViewCompat.setTransitionName(toolbar, "transition:toolbar");
        // Under any other host the toolbar is not handed to a navigation holder.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).getNavigationViewHolder().addToolbar(toolbar);

        return view;
    }

    @Override
    public void onClick(View v)
    {
    }
}
