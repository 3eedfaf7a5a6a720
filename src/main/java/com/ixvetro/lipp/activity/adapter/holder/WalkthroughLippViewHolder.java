/*
 * Wraps a walkthrough page around a TextureVideoView. bindLipp attaches a completion listener and
 * the clip path, after which start and stop control playback. It is a plain holder and not a
 * RecyclerView.ViewHolder.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.ui.videoview.TextureVideoView;

public class WalkthroughLippViewHolder {
    private TextureVideoView videoView;
    private View itemView;

    private WTLipp wtLipp;

    public WalkthroughLippViewHolder(View view) {
        this.itemView = view;

        this.videoView = this.itemView.findViewById(R.id.walkthrough_lipp_videoview);
    }

    public View getView() {
        return itemView;
    }

    public void bindLipp(WTLipp wtLipp, MediaPlayer.OnCompletionListener onCompletionListener) {
        this.wtLipp = wtLipp;

        // The listener is set before the path, so it is already in place when the new clip is
        // loaded.
        this.videoView.setOnCompletionListener(onCompletionListener);

        this.videoView.setVideoPath(this.wtLipp.path);
    }

    public void stop() {
        this.videoView.stopPlayback();
    }

    public void start(Activity activity) {
        this.videoView.start();
    }

    /**
     * Value object that carries only the file path of a walkthrough video.
     */
    public static final class WTLipp {
        public String path;

        public WTLipp(String path) {
            this.path = path;
        }
    }
}
