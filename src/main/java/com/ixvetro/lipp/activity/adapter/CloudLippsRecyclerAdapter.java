/*
 * Shows a paged list of CloudLipp rows, each bound with the source given at construction. The base
 * LoadMoreRecyclerAdapter can supply its own holders, and any view type it does not handle becomes
 * a lipp row. setCloudLipps replaces the data, and addCloudLipps appends a page and reports only
 * the inserted range.
 */
package com.ixvetro.lipp.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.CloudLippViewHolder;
import com.ixvetro.lipp.activity.holder.home.listener.LippsListHelper;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.server.LippService;

import java.util.ArrayList;

public class CloudLippsRecyclerAdapter extends LoadMoreRecyclerAdapter {

    private ArrayList<CloudLipp> lipps;
    private final LippsListHelper listener;
    private final LippService.Source source;

    public CloudLippsRecyclerAdapter(LippsListHelper listener, LippService.Source source) {
        this.listener = listener;
        this.source = source;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        // A holder created by the base class is used as is; for any other view type an item_lipp
        // row is inflated.
        return (viewHolder == null) ? new CloudLippViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lipp, parent, false), listener) : viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            // Type 0 is a regular row whose position maps directly to an index in lipps.
            case 0:
                ((CloudLippViewHolder) holder).bindCloudLipp(lipps.get(position), source);
                break;
        }
    }

    @Override
    public int getPagingLayout() {
        return R.layout.item_loading;
    }

    @Override
    public int getPagingItemCount() {
        // No list yet means no rows.
        return (lipps != null) ? lipps.size() : 0;
    }

    public void setCloudLipps(ArrayList<CloudLipp> lipps) {
        // A null list becomes an empty one, so the count is 0 and later appends still work.
        this.lipps = (lipps == null) ? new ArrayList<CloudLipp>() : lipps;
        notifyDataSetChanged();
    }

    public void addCloudLipps(ArrayList<CloudLipp> lipps) {
        lipps = (lipps == null) ? new ArrayList<CloudLipp>() : lipps;
        this.lipps = (this.lipps == null) ? new ArrayList<CloudLipp>() : this.lipps;
        // Counted before addAll, e.g. 4 existing plus 3 new reports an insertion of 3 rows at
        // position 4.
        int oldCount = this.lipps.size();
        this.lipps.addAll(lipps);
        doneLoading();
        notifyItemRangeInserted(oldCount, lipps.size());
    }

    public ArrayList<CloudLipp> getCloudLipps() {
        return lipps;
    }

}
