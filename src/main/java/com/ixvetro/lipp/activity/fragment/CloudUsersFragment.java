/*
 * Base for user-list fragments. onCreate reads the list type from the KEY_TYPE argument as an enum
 * ordinal, maps it to the matching LippService source, and builds the users adapter. onViewCreated
 * then attaches that adapter to the list. Subclasses must put the ordinal in their arguments
 * before onCreate runs.
 */
package com.ixvetro.lipp.activity.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.ixvetro.lipp.activity.adapter.CloudUsersRecyclerAdapter;
import com.ixvetro.lipp.core.server.LippService;

public abstract class CloudUsersFragment extends SwipeRefreshRecyclerSwitcherFragment {

    public static final String KEY_TYPE = "type";
    protected CloudUsersRecyclerAdapter usersAdapter;
    protected UsersFragmentType type;
    protected LippService.Source source;

    public enum UsersFragmentType {
        SEARCH, FOLLOWINGS, FOLLOWERS, FACEBOOK, COMMUNITY;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey(KEY_TYPE)) {
            // The stored int is an ordinal: 0 gives SEARCH and so Source.SEARCH. It must be within
            // the enum's range.
            type = UsersFragmentType.values()[getArguments().getInt(KEY_TYPE)];
        }
        switch (type) {
            case SEARCH:
                source = LippService.Source.SEARCH;
                break;
            case FOLLOWERS:
                source = LippService.Source.FOLLOWERS;
                break;
            case FOLLOWINGS:
                source = LippService.Source.FOLLOWING;
                break;
            case FACEBOOK:
                source = LippService.Source.FACEBOOK;
                break;
            // COMMUNITY has no source mapping and ends here with an exception.
            default:
                throw new RuntimeException("UsersFragmentType must be one of SEARCH, FOLLOWERS, FOLLOWINGS or FACEBOOK");
        }

        usersAdapter = new CloudUsersRecyclerAdapter(type, source);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setAdapter(usersAdapter);
    }
}
