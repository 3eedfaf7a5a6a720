/*
 * Shows a list of users in a RecyclerView, with an optional coloured header row at the top.
 * getItemViewType treats position 0 as the header only when a header string is set and there are
 * items, onCreateViewHolder inflates the header or user layout, and onBindViewHolder subtracts the
 * header row from the position to find the user. The holder type and source given to the
 * constructor are passed to every user row.
 */
package com.ixvetro.lipp.activity.adapter;

import android.support.annotation.ColorRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.CloudUserViewHolder;
import com.ixvetro.lipp.activity.adapter.holder.ListHeaderViewHolder;
import com.ixvetro.lipp.activity.fragment.CloudUsersFragment;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.server.LippService;

import java.util.ArrayList;

public class CloudUsersRecyclerAdapter extends LoadMoreRecyclerAdapter {
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_USER = 2;

    private String headerString = null;
    private int headerColorId = -1;

    private CloudUsersFragment.UsersFragmentType holderType;
    private ArrayList<CloudUser> users;
    private LippService.Source source;

    public CloudUsersRecyclerAdapter(CloudUsersFragment.UsersFragmentType holderType, LippService.Source source) {
        this.holderType = holderType;
        this.source = source;
        // The adapter is created with setHasMoreToLoad(false).
        setHasMoreToLoad(false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        // A holder returned by the base class is kept; only when it returns null is a header or
        // user row built here.
        if (viewHolder == null) {
            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    viewHolder = new ListHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_header, parent, false));
                    break;
                case VIEW_TYPE_USER:
                    viewHolder = new CloudUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false), source);
                    break;
            }
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Only a base view type of 0 is resolved here; any other value is returned unchanged.
        int viewType = super.getItemViewType(position);
        if (viewType == 0) {
            if (getPagingItemCount() > 0 && position == 0 && !TextUtils.isEmpty(headerString)) {
                viewType = VIEW_TYPE_HEADER;
            } else {
                viewType = VIEW_TYPE_USER;
            }
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                ((ListHeaderViewHolder) holder).bindHeader(headerString, headerColorId);
                break;
            case VIEW_TYPE_USER:
                // For example, with a header, position 3 gives users index 2; without one it gives
                // index 3.
                int cloudUserPosition = position - (TextUtils.isEmpty(headerString) ? 0 : 1);
                ((CloudUserViewHolder) holder).bindUser(users.get(cloudUserPosition), holderType);
                break;
        }
    }

    @Override
    public int getPagingLayout() {
        return R.layout.item_loading;
    }

    @Override
    public int getPagingItemCount() {
        // Before setUsers or addUsers has run the count is 0, even when a header is set;
        // afterwards it is the header row, if any, plus the users.
        return (users != null) ? (TextUtils.isEmpty(headerString) ? 0 : 1) + users.size() : 0;
    }

    public void setUsers(ArrayList<CloudUser> users) {
        this.users = (users == null) ? new ArrayList<CloudUser>() : users;
        notifyDataSetChanged();
    }

    public void addUsers(ArrayList<CloudUser> users) {
        users = (users == null) ? new ArrayList<CloudUser>() : users;
        if (this.users == null) {
            this.users = new ArrayList<>();
        }
        // The count is taken before adding, so with a header and 8 users, 4 new users are inserted
        // at positions 9 to 12.
        int itemCount = getPagingItemCount();
        this.users.addAll(users);
        doneLoading();
        notifyItemRangeInserted(itemCount, users.size());
    }

    /**
     * Sends no notification, so it must be called before the list is filled or followed by a
     * refresh.
     */
    public void setHeader(String header, @ColorRes int headerColorId) {
        this.headerString = header;
        this.headerColorId = headerColorId;
    }
}
