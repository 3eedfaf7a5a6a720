/*
 * Holds the video and list type that the abstract video holder reads through its two overridden
 * getters; bindCloudLippVideo stores both and then calls the base class's parameterless bind.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.view.View;

import com.ixvetro.lipp.activity.holder.home.listener.VideosListHelper;
import com.ixvetro.lipp.core.model.CloudLippVideo;

public class CloudLippVideoViewHolder extends AbstractCloudLippVideoViewHolder {

    private CloudLippVideo cloudLippVideo;
    private String listType;

    public CloudLippVideoViewHolder(View itemView,
                                    VideosListHelper listener) {
        super(itemView, listener);
    }

    @Override
    protected CloudLippVideo getCloudLippVideo() {
        return cloudLippVideo;
    }

    @Override
    protected String getListType() {
        return listType;
    }

    public void bindCloudLippVideo(
            String listType,
            CloudLippVideo cloudLippVideo) {
        this.listType = listType;
        this.cloudLippVideo = cloudLippVideo;
        // Runs after both fields are assigned, so getCloudLippVideo and getListType already return
        // the new values during this call.
        bindCloudLippVideo();
    }
}
