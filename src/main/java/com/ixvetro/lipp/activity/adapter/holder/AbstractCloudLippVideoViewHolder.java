/*
 * Base holder for one video row. It loads the thumbnail, shows the first hashtag, opens a preview
 * on tap and the recorder on long press, and offers an overflow menu that leads to a report menu.
 * Subclasses supply the video and a list-type label through the two abstract methods, which are
 * read again on every bind and event. Both popup menus are anchored on the same overflow button
 * and use this holder as their listener, so onMenuItemClick handles the items of both.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.activity.holder.home.listener.VideosListHelper;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.ui.RoundedTransformation;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.ReportUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.squareup.picasso.Picasso;

public abstract class AbstractCloudLippVideoViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Every thumbnail gets this one transition name, which the launched screen can use for a
     * shared-element transition.
     */
    private static final String TRANSITION_THUMBNAIL = "transition:CloudLippVideo.thumbnail";

    /**
     * Supplies the full list of videos handed to the preview screen.
     */
    private VideosListHelper listener;

    private ImageView thumbnail;
    private TextView hashtags;

    private final PopupMenu itemPopupMenu;
    private final PopupMenu reportPopupMenu;

    public AbstractCloudLippVideoViewHolder(View itemView, VideosListHelper listener) {
        super(itemView);
        this.listener = listener;
        this.thumbnail = itemView.findViewById(R.id.item_video_thumbnail);
        this.hashtags = itemView.findViewById(R.id.item_video_hashs);

        // The item menu and the report menu share the overflow view as their anchor; choosing
        // report in the first opens the second.
        this.itemPopupMenu = new PopupMenu(getContext(), this.itemView.findViewById(R.id.item_video_menu));
        this.itemPopupMenu.getMenuInflater().inflate(R.menu.item_video, this.itemPopupMenu.getMenu());
        this.itemPopupMenu.setOnMenuItemClickListener(this);

        this.reportPopupMenu = new PopupMenu(getContext(), this.itemView.findViewById(R.id.item_video_menu));
        this.reportPopupMenu.getMenuInflater().inflate(R.menu.report, this.reportPopupMenu.getMenu());
        this.reportPopupMenu.setOnMenuItemClickListener(this);

        ViewCompat.setTransitionName(this.thumbnail, TRANSITION_THUMBNAIL);

        this.itemView.setOnClickListener(this);
        this.itemView.setOnLongClickListener(this);
        // The overflow button has its own click listener, so onClick tells it apart from a tap on
        // the row by view id.
        this.itemView.findViewById(R.id.item_video_menu).setOnClickListener(this);
    }

    public void bindCloudLippVideo() {
        CloudLippVideo lippVideo = getCloudLippVideo();
        // A null video leaves the thumbnail and text from the previous bind unchanged.
        if (lippVideo != null) {

            // The image is resized to a 120 dp square in pixels, center-cropped, then run through
            // a RoundedTransformation built from 1 dp in pixels, with the placeholder shown while
            // loading.
            Picasso.with(getContext())
                    .load(lippVideo.getThumbnail())
                    .placeholder(R.drawable.placeholder)
                    .resize(LippUtils.Device.dip2Px(getContext(), 120), LippUtils.Device.dip2Px(getContext(), 120))
                    .centerCrop()
                    .transform(new RoundedTransformation(LippUtils.Device.dip2Px(this.itemView.getContext(), 1), 0)).centerCrop()
                    .into(this.thumbnail);

            // Only the first hashtag is shown.
            this.hashtags.setText(lippVideo.getHashtags().get(0));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_video_menu: {
                this.itemPopupMenu.show();
                break;
            }
            default: {
                // Skips the launch while the activity reports that a navigation is already under
                // way, so repeated taps don't start several previews.
                if (((BaseActivity) getContext()).isIntenting()) {
                    return;
                }
                // The preview gets the whole list plus this video's id, with the thumbnail as the
                // shared element.
                LauncherActivity.goToPreview((Activity) getContext(), listener.getVideosList(),
                    getCloudLippVideo().getId(), LippService.Source.PREVIEW, thumbnail);
                break;
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_video_report: {
                // This item opens the second menu instead of reporting directly.
                this.reportPopupMenu.show();
                break;
            }
            case R.id.action_report_ip: {
                // Each report option sends this video's id with TYPE_VIDEO and differs only in the
                // reason constant.
                ReportUtils.report(getContext(), getCloudLippVideo().getId(), ReportUtils.TYPE_VIDEO, ReportUtils.REASON_INTELLECTUAL_PROPERTY);
                break;
            }
            case R.id.action_report_sexual: {
                ReportUtils.report(getContext(), getCloudLippVideo().getId(), ReportUtils.TYPE_VIDEO, ReportUtils.REASON_SEXUAL_CONTENT);
                break;
            }
            case R.id.action_report_violence_bullying: {
                ReportUtils.report(getContext(), getCloudLippVideo().getId(), ReportUtils.TYPE_VIDEO, ReportUtils.REASON_VIOLENCE_BULLYING);
                break;
            }
            case R.id.action_report_other: {
                ReportUtils.report(getContext(), getCloudLippVideo().getId(), ReportUtils.TYPE_VIDEO, ReportUtils.REASON_OTHER);
                break;
            }
            case R.id.action_video_cancel: {
                this.itemPopupMenu.dismiss();
                break;
            }
        }
        // Returns true for every item, including ones not listed, so each selection counts as
        // handled.
        return true;
    }

    @Override
    public boolean onLongClick(View view) {
        // Assumes the context is both an AppCompatActivity and a BaseActivity.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        if (activity != null) {
            // The recorder opens only when no navigation is under way, but the select event below
            // is tracked either way.
            if (!((BaseActivity) getContext()).isIntenting()) {
                LauncherActivity.goToRecorder((Activity) getContext(), getCloudLippVideo(), thumbnail);
            }

            LippApplication.track(getContext().getString(R.string.stat_event_select_video),
                    new StatPropertiesHelper(getContext()).videoId(getCloudLippVideo().getId()).from(getListType().toLowerCase()).build());

            // Returning true consumes the long press, so the row's click listener does not also
            // fire.
            return true;
        }
        return false;
    }

    private Context getContext() {
        return itemView.getContext();
    }

    /**
     * Read on every bind, click and menu action, so it must return the video currently shown in
     * this row.
     */
    protected abstract CloudLippVideo getCloudLippVideo();

    protected abstract String getListType();
}
