/*
 * Shows a ranked community list in a RecyclerView: an optional coloured header row, an optional
 * row for the local user's own rank, then the scored users, whose displayed rank is their list
 * index plus one. getItemViewType decides which kind each position is, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder maps the position back to a users index by subtracting
 * the header and rank rows. getPagingItemCount counts the same rows, so it must agree with that
 * subtraction; setUsers, addUsers and setPersonnalRank change the shared state and send the
 * matching change notifications.
 */
package com.ixvetro.lipp.activity.adapter;

import android.support.annotation.ColorRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.CloudScoredUserViewHolder;
import com.ixvetro.lipp.activity.adapter.holder.ListHeaderViewHolder;
import com.ixvetro.lipp.core.model.CloudScoredUser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.response.RankLippServiceResponse;

import java.util.ArrayList;

public class CloudScoredUsersRecyclerAdapter extends LoadMoreRecyclerAdapter {
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_ME = 2;
    private static final int VIEW_TYPE_USER = 3;

    private String headerString = null;
    private int headerColorId = -1;

    private ArrayList<CloudScoredUser> users;
    private RankLippServiceResponse.Rank rank;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A holder returned by the base class is kept; only when it returns null is a header or
        // user row built here.
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        if (viewHolder == null) {
            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    viewHolder = new ListHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_header, parent, false));
                    break;
                case VIEW_TYPE_USER:
                case VIEW_TYPE_ME:
                    // The local user's row and the other users' rows share one layout and holder
                    // and differ only in how they are bound.
                    viewHolder = new CloudScoredUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_scored, parent, false), LippService.Source.COMMUNITY);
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
            if (getPagingItemCount() > 0 && position == 0 && shouldShowHeader()) {
                viewType = VIEW_TYPE_HEADER;
            } else if (getPagingItemCount() > 0 && position == (shouldShowHeader() ? 1 : 0) && shouldShowRank()) {
                viewType = VIEW_TYPE_ME;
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
            case VIEW_TYPE_ME:
                // The own-rank row has no entry in users; it is built on each bind from the
                // locally stored user and the score and rank in rank.
                CloudScoredUser me = new CloudScoredUser();
                me.user = LippUser.load(holder.itemView.getContext());
                me.score = rank.score;
                ((CloudScoredUserViewHolder) holder).bindUser(me, rank.rank);
                break;
            case VIEW_TYPE_USER:
                // For example, with both a header and a rank row shown, position 2 gives users
                // index 0, which is displayed as rank 1.
                int cloudUserPosition = position - (shouldShowHeader() ? 1 : 0) - (shouldShowRank() ? 1 : 0);
                ((CloudScoredUserViewHolder) holder).bindUser(users.get(cloudUserPosition), cloudUserPosition + 1);
                break;
        }
    }

    @Override
    public int getPagingLayout() {
        return R.layout.item_loading;
    }

    private boolean shouldShowRank() {
        // A rank of MAX_MEDAL_RANK or less, or a null rank, adds no row.
        return rank != null && rank.rank > CloudScoredUserViewHolder.MAX_MEDAL_RANK;
    }

    private boolean shouldShowHeader() {
        return !TextUtils.isEmpty(headerString);
    }

    @Override
    public int getPagingItemCount() {
        // Sums the header row, the own-rank row and the users, matching the offsets used in
        // onBindViewHolder.
        int count = 0;
        count += shouldShowRank() ? 1 : 0;
        count += (users != null) ? users.size() : 0;
        count += shouldShowHeader() ? 1 : 0;
        return count;
    }

    public void setUsers(ArrayList<CloudScoredUser> users) {
        this.users = (users == null) ? new ArrayList<CloudScoredUser>() : users;
        notifyDataSetChanged();
    }

    public void addUsers(ArrayList<CloudScoredUser> users) {
        users = (users == null) ? new ArrayList<CloudScoredUser>() : users;
        if (this.users == null) {
            this.users = new ArrayList<>();
        }
        // The count is taken before adding, so the new rows are inserted from the old end: with a
        // header, a rank row and 10 users that is 12, and 5 new users fill positions 12 to 16.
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

    public void setPersonnalRank(RankLippServiceResponse.Rank rank) {
        // Whether the row was visible before and after the change decides between change, insert
        // and remove, each sent at position 1.
        boolean oldShouldShow = shouldShowRank();
        this.rank = rank;
        boolean newShouldShow = shouldShowRank();

        if (newShouldShow) {
            if (oldShouldShow) {
                notifyItemChanged(1);
            } else {
                notifyItemInserted(1);
            }
        } else if (oldShouldShow) {
            notifyItemRemoved(1);
        }
    }
}
