/*
 * Flattens pending lipps and channel groups into one RecyclerView list. Pending lipps come first.
 * Each group then adds an optional uppercase label row, followed by one row for the whole group
 * when it is horizontal or one row per channel otherwise. getItem maps a position onto this
 * layout, and getItemViewType picks the view type from the class of the returned object. Counting,
 * typing and binding therefore all rely on getChannelGroupCount and getItem agreeing.
 */
package com.ixvetro.lipp.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.CloudChannelGroupViewHolder;
import com.ixvetro.lipp.activity.adapter.holder.CloudChannelViewHolder;
import com.ixvetro.lipp.activity.adapter.holder.ListHeaderViewHolder;
import com.ixvetro.lipp.activity.adapter.holder.PendingLippViewHolder;
import com.ixvetro.lipp.activity.holder.home.listener.PendingLippListener;
import com.ixvetro.lipp.core.model.CloudChannel;
import com.ixvetro.lipp.core.model.CloudChannelGroup;
import com.ixvetro.lipp.core.model.PendingLipp;

import java.util.ArrayList;

public class CloudChannelGroupsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType chooses these ids from the class of the item at each position.
     */
    private static final int VIEW_TYPE_PENDING_LIPP = 0;
    private static final int VIEW_TYPE_CHANNEL_GROUP_TITLE = 1;
    private static final int VIEW_TYPE_CHANNEL = 2;
    private static final int VIEW_TYPE_CHANNEL_GROUP = 3;

    private ArrayList<PendingLipp> pendingLipps = new ArrayList<>();
    private ArrayList<CloudChannelGroup> cloudChannelGroups = new ArrayList<>();
    private final PendingLippListener pendingLippListener;

    public CloudChannelGroupsRecyclerAdapter(PendingLippListener pendingLippListener) {
        this.pendingLippListener = pendingLippListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type that matches no case leaves the holder null.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case VIEW_TYPE_PENDING_LIPP:
                viewHolder = new PendingLippViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pending_lipp, parent, false), pendingLippListener);
                break;
            case VIEW_TYPE_CHANNEL_GROUP_TITLE:
                viewHolder = new ListHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_header, parent, false));
                break;
            case VIEW_TYPE_CHANNEL:
                viewHolder = new CloudChannelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false));
                break;
            case VIEW_TYPE_CHANNEL_GROUP:
                viewHolder = new CloudChannelGroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_group, parent, false));
                break;

        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_PENDING_LIPP:
                ((PendingLippViewHolder) holder).bindPendingLipp((PendingLipp) getItem(position));
                break;
            case VIEW_TYPE_CHANNEL_GROUP_TITLE:
                ((ListHeaderViewHolder) holder).bindHeader((String) getItem(position));
                break;
            case VIEW_TYPE_CHANNEL:
                ((CloudChannelViewHolder) holder).bindChannel((CloudChannel) getItem(position));
                break;
            case VIEW_TYPE_CHANNEL_GROUP:
                ((CloudChannelGroupViewHolder) holder).bindCloudChannelGroup((CloudChannelGroup) getItem(position));
                break;
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        count += pendingLipps.size();
        for (CloudChannelGroup cloudChannelGroup : cloudChannelGroups) {
            count += getChannelGroupCount(cloudChannelGroup);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);
        // Any object that is not a pending lipp, String or group, including a null past the end,
        // is treated as a channel.
        return object instanceof PendingLipp ? VIEW_TYPE_PENDING_LIPP : object instanceof String ? VIEW_TYPE_CHANNEL_GROUP_TITLE : object instanceof CloudChannelGroup ? VIEW_TYPE_CHANNEL_GROUP : VIEW_TYPE_CHANNEL;
    }

    private int getChannelGroupCount(CloudChannelGroup cloudChannelGroup) {
        int count = 0;
        if (cloudChannelGroup != null) {
            // A group with a shown label and 4 channels listed vertically takes 1 + 4 = 5 rows;
            // the same group shown horizontally takes 1 + 1 = 2; a group with no channels takes
            // only its label row, or 0 rows without one; a null group takes 0.
            count = (cloudChannelGroup.isLabelShown() ? 1 : 0) + (cloudChannelGroup.getChannels() != null && cloudChannelGroup.getChannels().size() > 0 ? cloudChannelGroup.isHorizontal() ? 1 : cloudChannelGroup.getChannels().size() : 0);
        }
        return count;
    }

    private Object getItem(int position) {
        Object item = null;
        if (position < pendingLipps.size()) {
            item = pendingLipps.get(position);
        } else {
            // Example with 2 pending lipps, group A (label shown, 3 channels, vertical, 4 rows)
            // and group B (no label, horizontal): position 4 becomes 2 within A, which is channel
            // index 1; position 6 becomes 4, passes A and becomes 0 within B, which returns B
            // itself.
            position -= pendingLipps.size();
            for (CloudChannelGroup cloudChannelGroup : cloudChannelGroups) {
                if (position < getChannelGroupCount(cloudChannelGroup)) {
                    if ((position == 0) && cloudChannelGroup.isLabelShown()) {
                        // A null label still produces a title row, with an empty string.
                        return cloudChannelGroup.getLabel() != null ? cloudChannelGroup.getLabel().toUpperCase() : "";
                    } else {
                        if (cloudChannelGroup.isHorizontal()) {
                            item = cloudChannelGroup;
                        } else {
                            // When a label row is shown, it occupies offset 0, so channels start
                            // at offset 1.
                            item = cloudChannelGroup.getChannels().get(position - (cloudChannelGroup.isLabelShown() ? 1 : 0));
                        }
                        return item;
                    }
                } else {
                    position -= getChannelGroupCount(cloudChannelGroup);
                }
            }
        }
        // A position past the last row returns null.
        return item;
    }

    public void setCloudChannelGroups(ArrayList<CloudChannelGroup> cloudChannelGroups) {
        // The list is stored as given, with null becoming empty, so later changes to it made by
        // the caller appear in the adapter.
        this.cloudChannelGroups = cloudChannelGroups != null ? cloudChannelGroups : new ArrayList<CloudChannelGroup>();
        notifyDataSetChanged();
    }

    public ArrayList<CloudChannelGroup> getCloudChannelGroups() {
        return cloudChannelGroups;
    }

    public void setPendingLipps(ArrayList<PendingLipp> pendingLipps) {
        ArrayList<PendingLipp> newPendingLipps = pendingLipps != null ? pendingLipps : new ArrayList<PendingLipp>();
        // Pending lipps sit at the top, so replacing an empty list can be announced as an insert
        // at 0; any other replacement redraws everything.
        int startPosition = this.pendingLipps.size();
        this.pendingLipps = newPendingLipps;
        if (startPosition == 0) {
            notifyItemRangeInserted(0, this.pendingLipps.size());
        } else {
            notifyDataSetChanged();
        }
    }

    public void removePendingLipp(PendingLipp pendingLipp) {
        // The item is looked up with indexOf, and when it is not found the whole list is redrawn.
        int position = pendingLipps.indexOf(pendingLipp);
        if (position != -1) {
            pendingLipps.remove(pendingLipp);
            notifyItemRemoved(position);
        } else {
            notifyDataSetChanged();
        }

    }
}
