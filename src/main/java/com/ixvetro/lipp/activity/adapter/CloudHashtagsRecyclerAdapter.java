/*
 * Shows a paged hashtag list on the load-more base class, optionally preceded by a top-users row
 * at position 0 and a colored header row after it. getItemViewType, onBindViewHolder,
 * getPagingItemCount and addCloudHashtags all compute the hashtag offset from the same two flags:
 * top users present and header text not empty. A change to one offset rule must therefore be made
 * in all four. setTopUser announces its change to row 0, while setHeader announces nothing.
 */
package com.ixvetro.lipp.activity.adapter;

import android.support.annotation.ColorRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.CloudHashtagViewHolder;
import com.ixvetro.lipp.activity.adapter.holder.ListHeaderViewHolder;
import com.ixvetro.lipp.activity.adapter.holder.TopUsersViewHolder;
import com.ixvetro.lipp.core.model.CloudHashtag;
import com.ixvetro.lipp.core.model.CloudScoredUser;

import java.util.ArrayList;

public class CloudHashtagsRecyclerAdapter extends LoadMoreRecyclerAdapter {

    /**
     * These ids start at 1 because getItemViewType refines only the base type 0 into one of them.
     */
    private static final int VIEW_TYPE_TOP_USERS = 1;
    private static final int VIEW_TYPE_HASHTAG = 2;
    private static final int VIEW_TYPE_HEADER = 3;

    private ArrayList<CloudHashtag> hashtags;
    private ArrayList<CloudScoredUser> topUser;
    private String headerString;
    private int headerColorId;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        if (viewHolder == null) {
            switch (viewType) {
                case VIEW_TYPE_TOP_USERS:
                    viewHolder = new TopUsersViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_users, parent, false));
                    break;
                case VIEW_TYPE_HASHTAG:
                    viewHolder = new CloudHashtagViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtag, parent, false));
                    break;
                case VIEW_TYPE_HEADER:
                    viewHolder = new ListHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_header, parent, false));
                    break;

            }
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = super.getItemViewType(position);
        // Any type other than 0 is the base class's own type and is returned unchanged.
        if (viewType == 0) {
            if (position == 0 && topUser != null && topUser.size() > 0) {
                viewType = VIEW_TYPE_TOP_USERS;
            } else if (((position == 1 && topUser != null && topUser.size() > 0) || (position == 0 && (topUser == null || topUser.size()  == 0))) && !TextUtils.isEmpty(headerString)) {
                viewType = VIEW_TYPE_HEADER;
            } else {
                viewType = VIEW_TYPE_HASHTAG;
            }
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case VIEW_TYPE_TOP_USERS:
                ((TopUsersViewHolder) holder).bindTopUsers(topUser);
                break;
            case VIEW_TYPE_HEADER:
                ((ListHeaderViewHolder) holder).bindHeader(headerString, headerColorId);
                break;
            case VIEW_TYPE_HASHTAG:
                boolean hasTopUsers = topUser != null && topUser.size() > 0;
                ((CloudHashtagViewHolder) holder).bindHashtag(hashtags.get(position - (hasTopUsers ? 1 : 0) - (TextUtils.isEmpty(headerString) ? 0 : 1)), position - (hasTopUsers ? 1 : 0) - (TextUtils.isEmpty(headerString) ? 0 : 1));
                break;
        }
    }

    @Override
    public int getPagingLayout() {
        return R.layout.item_loading;
    }

    @Override
    public int getPagingItemCount() {
        int count = 0;
        count += topUser != null && topUser.size() > 0 ? 1 : 0;

        // A null hashtag list also drops the header from the count: top users, a header and 10
        // hashtags give 1 + 10 + 1 = 12 rows.
        return count + (hashtags != null ? hashtags.size() + (TextUtils.isEmpty(headerString) ? 0 : 1) : 0);
    }

    public void setCloudHashtags(ArrayList<CloudHashtag> hashtags) {
        this.hashtags = hashtags != null ? hashtags : new ArrayList<CloudHashtag>();
        notifyDataSetChanged();
    }

    public void addCloudHashtags(ArrayList<CloudHashtag> hashtags) {
        if (hashtags == null) {
            hashtags = new ArrayList<>();
        }
        if (this.hashtags == null) {
            this.hashtags = new ArrayList<>();
        }
        int fromPosition = this.hashtags.size();
        this.hashtags.addAll(hashtags);
        doneLoading();
        // Hashtags come after the top users row and the header row
        notifyItemRangeInserted(fromPosition + (topUser != null && topUser.size() > 0 ? 1 : 0) + (TextUtils.isEmpty(headerString) ? 0 : 1), hashtags.size());
    }

    public void setTopUser(ArrayList<CloudScoredUser> topUser) {
        if (topUser == null) {
            topUser = new ArrayList<>();
        }
        // Whether row 0 showed users before decides the notice: a change when users were shown
        // before and after, an insert when they appear, a removal when they disappear, and nothing
        // when the list stays empty.
        boolean oldShown = this.topUser != null && this.topUser.size() > 0;
        this.topUser = topUser;
        if (topUser.size() > 0) {
            if (oldShown) {
                notifyItemChanged(0);
            } else {
                notifyItemInserted(0);
            }
        } else if (oldShown) {
            notifyItemRemoved(0);
        }
    }

    public void setHeader(String headerString, @ColorRes int colorId) {
        // No change is announced, so adding or dropping the header row takes effect only at the
        // next refresh, such as setCloudHashtags.
        this.headerString = headerString;
        this.headerColorId = colorId;
    }
}
