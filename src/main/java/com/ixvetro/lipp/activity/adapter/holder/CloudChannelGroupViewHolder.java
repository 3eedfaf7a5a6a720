/*
 * Fills the holder's LinearLayout with one small view per channel in a group, rebuilt on each
 * bind. Each child carries its channel as a tag, so one click handler on the holder can tell which
 * channel was tapped. A tap records a tracking event, clears the channel's new-element count and
 * dot, and opens the TV screen with the child's thumbnail.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.core.model.CloudChannel;
import com.ixvetro.lipp.core.model.CloudChannelGroup;
import com.ixvetro.lipp.ui.CircleTransform;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.squareup.picasso.Picasso;

public class CloudChannelGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static final String TRANSITION_THUMBNAIL = "transition:CloudChannel.thumbnail";

    private final LinearLayout linearLayout;
    private CloudChannelGroup cloudChannelGroup;

    public CloudChannelGroupViewHolder(View itemView) {
        super(itemView);
        this.linearLayout = this.itemView.findViewById(R.id.channel_group_linear_layout);
    }

    public void bindCloudChannelGroup(CloudChannelGroup channelGroup) {
        this.cloudChannelGroup = channelGroup;

        // A null channel list skips the rebuild entirely.
        if (this.cloudChannelGroup.getChannels() != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // Holders are recycled, so children from an earlier group are removed first; without
            // this the channels of several groups would pile up.
            if (this.linearLayout.getChildCount() > 0) {
                this.linearLayout.removeAllViews();
            }

            for (CloudChannel channel : this.cloudChannelGroup.getChannels()) {
                // Inflated without attaching, then added explicitly at the end of the loop.
                View channelView = inflater.inflate(R.layout.item_channel_small, this.linearLayout, false);

                ImageView thumbnail = channelView.findViewById(R.id.channel_small_thumbnail);

                Picasso.with(getContext())
                        .load(channel.getThumbnail())
                        .placeholder(R.drawable.placeholder_channel)
                        .transform(new CircleTransform(getContext()))
                        .into(thumbnail);
                // The dot shows only when the channel has new elements.
                channelView.findViewById(R.id.channel_small_indicator).setVisibility(channel.getNewElementsCount() > 0 ? View.VISIBLE : View.GONE);

                ((TextView) channelView.findViewById(R.id.channel_small_title)).setText(channel.getTitle());
                // Every channel thumbnail shares this transition name, matching the one set in
                // CloudChannelViewHolder.
                ViewCompat.setTransitionName(thumbnail, TRANSITION_THUMBNAIL);

                channelView.setOnClickListener(this);
                // The tag is what onClick reads back to find the tapped channel.
                channelView.setTag(channel);

                this.linearLayout.addView(channelView);
            }
        }
    }

    private Context getContext() {
        return itemView.getContext();
    }

    private Activity getActivity() {
        return (Activity) getContext();
    }

    @Override
    public void onClick(View view) {
        // Here view is the tapped child, not the group row.
        CloudChannel cloudChannel = (CloudChannel) view.getTag();
        LippApplication.track(getContext(), R.string.stat_event_select_channel,
                new StatPropertiesHelper(getContext()).channelId(cloudChannel.getId()).channelName(cloudChannel.getTitle()).build());

        // Clears the count on the model and hides the dot right away, without waiting for a
        // rebind.
        cloudChannel.clearNewElementsCount();
        view.findViewById(R.id.channel_small_indicator).setVisibility(View.GONE);

        // The child's thumbnail is passed as the shared element for the transition.
        LauncherActivity.goToTV(getActivity(), cloudChannel, view.findViewById(R.id.channel_small_thumbnail));
    }
}
