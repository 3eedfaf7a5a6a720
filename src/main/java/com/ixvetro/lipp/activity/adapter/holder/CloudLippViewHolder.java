/*
 * Shows one lipp as a grid cell with a 120 dp square thumbnail and a caption, either the first
 * hashtag of its origin or the author's username. A click opens the profile lipps viewer with the
 * listener's whole list, the clicked lipp's id and the source given at bind time, passing the
 * thumbnail for the transition. A long click opens the recorder on the lipp's origin and records a
 * select-video event; it is consumed only when an origin exists.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.activity.holder.home.listener.LippsListHelper;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.squareup.picasso.Picasso;

public class CloudLippViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Same transition name on every cell's thumbnail; the clicked cell's thumbnail view is what
     * gets handed to the launcher.
     */
    private final static String TRANSITION_THUMBNAIL = "transition:CloudLipp.thumbnail";

    private final LippsListHelper listener;

    private CloudLipp cloudLipp;
    private LippService.Source source;

    private ImageView thumbnail;
    private TextView text;

    public CloudLippViewHolder(View itemView,
                               LippsListHelper listener) {
        super(itemView);
        this.listener = listener;
        thumbnail = this.itemView.findViewById(R.id.item_lipp_thumbnail);
        text = this.itemView.findViewById(R.id.item_lipp_text);
        ViewCompat.setTransitionName(thumbnail, TRANSITION_THUMBNAIL);
        this.itemView.setOnClickListener(this);
        this.itemView.setOnLongClickListener(this);
    }

    public void bindCloudLipp(CloudLipp cloudLipp, LippService.Source source) {
        this.cloudLipp = cloudLipp;
        this.source = source;
        // Thumbnail
        if (!TextUtils.isEmpty(cloudLipp.thumbnail) ||
                (cloudLipp.origin != null && cloudLipp.hasThumbnail())) {
            // The lipp's own thumbnail URL wins; the origin's thumbnail is used only when that URL
            // is empty and the origin reports one.
            Picasso.with(getContext()).load(TextUtils.isEmpty(cloudLipp.thumbnail) ?
                    cloudLipp.getThumbnail() : cloudLipp.thumbnail)
                    .placeholder(R.drawable.placeholder)
                    .resize(LippUtils.Device.dip2Px(getContext(), 120),
                            LippUtils.Device.dip2Px(getContext(), 120))
                    .centerCrop()
                    .into(thumbnail);
        } else {
            // Loading the placeholder explicitly also replaces any image left from the lipp this
            // recycled holder showed before.
            Picasso.with(getContext()).load(R.drawable.placeholder).into(thumbnail);
        }
        // Text
        if (cloudLipp.origin != null && cloudLipp.origin.getHashtags() != null && cloudLipp.origin.getHashtags().size() > 0) {
            // Only the first hashtag is shown; with no origin, a null list or an empty list the
            // author's username is used instead.
            text.setText("#".concat(cloudLipp.origin.getHashtags().get(0)));
        } else {
            text.setText(cloudLipp.author.username);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener there is no list to pass, so a click does nothing.
        if (listener != null) {
            LauncherActivity.goToProfileLipps(
                    (Activity) getContext(),
                    listener.getLippsList(),
                    cloudLipp.getId(),
                    source,
                    thumbnail
            );
        }
    }

    private Context getContext() {
        return itemView.getContext();
    }

    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;
        Activity activity = (Activity) getContext();
        // When the lipp has no origin, nothing is launched and the long click is not consumed.
        if (activity != null && cloudLipp.origin != null) {
            LauncherActivity.goToRecorder((Activity) getContext(), cloudLipp.origin, thumbnail);
            // The event's "from" property comes from the source stored by bindCloudLipp.
            LippApplication.track(
                    getContext().getString(R.string.stat_event_select_video),
                    new StatPropertiesHelper(getContext())
                            .videoId(cloudLipp.origin.getId())
                            .from(source.getFromResId())
                            .build()
            );
            handled = true;
        }
        return handled;
    }
}
