/*
 * Binds one channel row with a round thumbnail, title, optional description and a new-content
 * indicator. bindChannel keeps the channel that onClick later uses. A tap records a tracking
 * event, clears the new-content state on both the model and the row, and opens the TV screen with
 * the thumbnail as the shared element.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.core.model.CloudChannel;
import com.ixvetro.lipp.ui.CircleTransform;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.squareup.picasso.Picasso;

public class CloudChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Same transition name as in CloudChannelGroupViewHolder, so both rows hand the TV screen a
     * thumbnail under one name.
     */
    private static final String TRANSITION_THUMBNAIL = "transition:CloudChannel.thumbnail";

    private final ImageView thumbnail;
    private final TextView title;
    private final TextView description;
    private final View indicator;
    /**
     * Set by bindChannel and read by onClick and clearIndicator.
     */
    private CloudChannel cloudChannel;

    public CloudChannelViewHolder(View itemView) {
        super(itemView);
        this.thumbnail = this.itemView.findViewById(R.id.channel_thumbnail);
        this.title = this.itemView.findViewById(R.id.channel_title);
        this.description = this.itemView.findViewById(R.id.channel_description);
        this.indicator = this.itemView.findViewById(R.id.channel_indicator);

        ViewCompat.setTransitionName(this.thumbnail, TRANSITION_THUMBNAIL);

        this.itemView.setOnClickListener(this);
    }

    public void bindChannel(CloudChannel cloudChannel) {
        this.cloudChannel = cloudChannel;

        Picasso.with(getContext())
                .load(this.cloudChannel.getThumbnail())
                .placeholder(R.drawable.placeholder_channel)
                .transform(new CircleTransform(getContext()))
                .into(this.thumbnail);

        this.title.setText(this.cloudChannel.getTitle());
        // Pink wins when the channel is highlighted; otherwise the title is blue if there are new
        // elements and dark grey if not.
        this.title.setTextColor(this.cloudChannel.isHighlighted() ? ContextCompat.getColor(getContext(), R.color.pink_lipp) : (this.cloudChannel.getNewElementsCount() > 0 ? ContextCompat.getColor(getContext(), R.color.blue_lipp) : ContextCompat.getColor(getContext(), R.color.grey_dark)));
        this.indicator.setVisibility(this.cloudChannel.getNewElementsCount() > 0 ? View.VISIBLE : View.GONE);

        this.description.setText(this.cloudChannel.getDesc());
        // TextUtils.isEmpty treats null and "" alike, and either hides the description line.
        this.description.setVisibility(!TextUtils.isEmpty(this.cloudChannel.getDesc()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        LippApplication.track(getContext(), R.string.stat_event_select_channel,
                new StatPropertiesHelper(getContext()).channelId(cloudChannel.getId()).channelName(cloudChannel.getTitle()).build());

        // The row is cleared before navigating, so it already shows no new content when the user
        // comes back.
        clearIndicator();

        LauncherActivity.goToTV(getActivity(), this.cloudChannel, this.thumbnail);
    }

    private void clearIndicator() {
        this.cloudChannel.clearNewElementsCount();
        // With the count cleared, the blue case from bindChannel can't apply, leaving only pink or
        // grey.
        this.title.setTextColor(this.cloudChannel.isHighlighted() ? ContextCompat.getColor(getContext(), R.color.pink_lipp) : ContextCompat.getColor(getContext(), R.color.grey_dark));
        this.indicator.setVisibility(View.GONE);
    }

    private Context getContext() {
        return itemView.getContext();
    }

    private Activity getActivity() {
        return (Activity) getContext();
    }
}
