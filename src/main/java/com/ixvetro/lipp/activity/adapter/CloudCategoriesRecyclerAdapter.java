/*
 * Shows a paged list of cloud categories in a RecyclerView, built on a load-more base class that
 * supplies the loading row. The base class is asked for a view holder first, and a category row is
 * inflated only when it returns none. setCloudLippCategories replaces the whole list and redraws
 * everything. addCloudLippCategories appends a page, ends the loading state and announces only the
 * inserted range.
 */
package com.ixvetro.lipp.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.CloudCategoryViewHolder;
import com.ixvetro.lipp.core.model.CloudCategory;

import java.util.ArrayList;

public class CloudCategoriesRecyclerAdapter extends LoadMoreRecyclerAdapter {

    /**
     * Starts empty, and both setters turn a null argument into an empty list, so the count and the
     * getItem lookups need no null check on a new adapter.
     */
    private ArrayList<CloudCategory> cloudLippCategories = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        if (viewHolder == null) {
            viewHolder = new CloudCategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false));
        }
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            // Only view type 0 is bound as a category; any other type the base class reports gets
            // no binding here.
            case 0:
                ((CloudCategoryViewHolder) holder).bindCategory(getItem(position), position);
                break;
        }
    }

    @Override
    public int getPagingLayout() {
        return R.layout.item_loading;
    }

    @Override
    public int getPagingItemCount() {
        // Counts only the category rows; this is the value reported to the base class as the
        // paging item count.
        return cloudLippCategories != null ? cloudLippCategories.size() : 0;
    }

    private CloudCategory getItem(int position) {
        return cloudLippCategories.get(position);
    }

    public void setCloudLippCategories(ArrayList<CloudCategory> cloudLippCategories) {
        this.cloudLippCategories = cloudLippCategories != null ? cloudLippCategories : new ArrayList<CloudCategory>();
        notifyDataSetChanged();
    }

    public void addCloudLippCategories(ArrayList<CloudCategory> cloudLippCategories) {
        if (cloudLippCategories == null) {
            cloudLippCategories = new ArrayList<>();
        }
        if (this.cloudLippCategories == null) {
            this.cloudLippCategories = new ArrayList<>();
        }
        // The old size is read before addAll so the announced range starts at the old end: with 10
        // categories and 5 added, rows 10 to 14 are reported inserted.
        int fromPosition = this.cloudLippCategories.size();
        this.cloudLippCategories.addAll(cloudLippCategories);
        doneLoading();
        notifyItemRangeInserted(fromPosition, cloudLippCategories.size());
    }

}
