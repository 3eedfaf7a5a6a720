/*
 * Plays a list of cloud videos one at a time, starting from the entry whose id matches
 * startVideoId, or from the first entry. initialize finds the start index and launches a
 * GetPreviewableVideoTask for it. Its callback, onGetPreviewableVideoEnd, binds the result if that
 * video is still current and then starts a new task to prefetch the following video.
 * goToNextLippable advances the index and either reuses, replaces or skips the running task.
 * getPreviewableVideoTask is the one fetch in flight, and null means none is running; isDone,
 * prepareForFinish and goToNextLippable all depend on that. A video with a variation is shown
 * through its best CloudLipp, with author and use button; a video without one is played directly.
 */
package com.ixvetro.lipp.activity.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.ixvetro.lipp.activity.TVActivity;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.Lippable;
import com.ixvetro.lipp.core.model.QualitableCloudObject;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.task.GetPreviewableVideoTask;
import com.ixvetro.lipp.utils.LippUtils;

import java.util.ArrayList;

public class CloudLippVideosAdapterHolder extends LippablesAdapterHolder implements GetPreviewableVideoTask.GetPreviewableVideoListener {

    private ArrayList<CloudLippVideo> cloudLippVideos;
    private String startVideoId;
    /**
     * Index into cloudLippVideos; goToNextLippable can push it past the end, and then
     * getCurrentLippable returns null.
     */
    private int currentCloudLippVideoPosition = 0;
    /**
     * The single fetch in flight, either for the current video or a prefetch of the next one; null
     * when nothing is running.
     */
    private GetPreviewableVideoTask getPreviewableVideoTask;

    public CloudLippVideosAdapterHolder(ArrayList<CloudLippVideo> cloudLippVideos, String startVideoId, LippService.Source source) {
        this.cloudLippVideos = cloudLippVideos;
        this.startVideoId = startVideoId;
        this.source = source;
    }

    @Override
    public void initialize(View view) {
        super.initialize(view);
        // With nothing to play, the second child of viewSwitcher is shown, loading stops and no
        // task is started.
        if (cloudLippVideos == null || cloudLippVideos.size() <= 0) {
            viewSwitcher.setDisplayedChild(1);
            getActivity().setLoading(false);
            refreshMenu();
        } else {
            // With no start id the first video's id is used, so the search below matches index 0.
            if (TextUtils.isEmpty(startVideoId)) {
                startVideoId = cloudLippVideos.get(0).getId();
            }

            // Finds the start index by id, e.g. ids [a, b, c] with startVideoId "b" gives position
            // 1; if no id matches, the position stays 0.
            for (int i = 0; i < cloudLippVideos.size(); i++) {
                if (cloudLippVideos.get(i).getId().equals(startVideoId)) {
                    currentCloudLippVideoPosition = i;
                    break;
                }
            }

            // Offline, the screen closes with TVActivity.RESULT_ERROR instead of fetching.
            if (LippUtils.Device.isConnected(getContext())) {
                getPreviewableVideoTask = new GetPreviewableVideoTask(getContext(), this, cloudLippVideos.get(currentCloudLippVideoPosition));
                getPreviewableVideoTask.execute();
            } else {
                getActivity().setResult(TVActivity.RESULT_ERROR);
                getActivity().finish();
            }
        }
    }

    @Override
    public CloudLippVideo getCurrentLippable() {
        CloudLippVideo currentCloudLippVideo = null;
        // Returns null whenever the index is outside the list, which is how the end of playback is
        // detected.
        if (cloudLippVideos != null && currentCloudLippVideoPosition >= 0 && cloudLippVideos.size() > currentCloudLippVideoPosition) {
            currentCloudLippVideo = cloudLippVideos.get(currentCloudLippVideoPosition);
        }
        return currentCloudLippVideo;
    }

    @Override
    public Lippable getPreviousLippable() {
        CloudLippVideo previousCloudLippVideo = null;
        int prev = currentCloudLippVideoPosition - 1;
        if (cloudLippVideos != null && prev >= 0 && cloudLippVideos.size() > prev) {
            previousCloudLippVideo = cloudLippVideos.get(prev);
        }
        return previousCloudLippVideo;
    }

    @Override
    public boolean isItemReportable(Lippable cloudLippVideo) {
        // Only a video with a variation can be reported; the argument is cast to CloudLippVideo.
        return cloudLippVideo != null && ((CloudLippVideo) cloudLippVideo).hasVariation();
    }

    @Override
    public boolean isItemDeletable(Lippable cloudLippVideo) {
        // Deletable only when the best variation has an author whose id equals the id of the user
        // loaded from the context.
        return cloudLippVideo != null && ((CloudLippVideo) cloudLippVideo).hasVariation() && ((CloudLippVideo) cloudLippVideo).getBestVariation().author != null && ((CloudLippVideo) cloudLippVideo).getBestVariation().author.id.equals(LippUser.load(getContext()).id);
    }

    @Override
    public void bindCurrentLippable() {
        super.bindCurrentLippable();
        CloudLippVideo cloudLippVideo = getCurrentLippable();
        if (cloudLippVideo != null) {
            // A video with a variation is played through that variation's cached file and shows
            // author area 0; without one, the video's own cached file plays under author area 1.
            if (cloudLippVideo.hasVariation()) {
                authorAreaSwitcher.setDisplayedChild(0);
                CloudLipp cloudLipp = cloudLippVideo.getBestVariation();
                // Three outcomes: a cached quality plays at once; a download already tried with
                // nothing cached skips ahead through triggerNextLippable; otherwise the loader
                // shows until the fetch callback calls this method again.
                if (cloudLipp.getBestQualityInCache(getContext()) != null) {
                    bindAuthor(cloudLipp.author);
                    // The use button is only enabled when the variation has an origin.
                    buttonUseVideo.setEnabled(cloudLipp.origin != null);
                    textureVideoView.setVideoPath(cloudLipp.getLocalVideoForQuality(getContext(), cloudLipp.getBestQualityInCache(getContext())).getPath());
                } else if (cloudLipp.downloadTried) {
                    triggerNextLippable();
                } else {
                    getActivity().setLoading(true);
                }
            } else {
                QualitableCloudObject.Quality videoQuality = cloudLippVideo.getBestQualityInCache(getContext());
                if (videoQuality != null) {
                    textureVideoView.setVideoPath(cloudLippVideo.getLocalVideoForQuality(getContext(), videoQuality).getPath());
                    authorAreaSwitcher.setDisplayedChild(1);
                } else if (cloudLippVideo.downloadTried) {
                    triggerNextLippable();
                } else {
                    getActivity().setLoading(true);
                }
            }
        }
    }

    @Override
    public void goToNextLippable() {
        super.goToNextLippable();
        // The index moves before anything else; past the last item nextCloudLippVideo is null and
        // nothing further happens here.
        currentCloudLippVideoPosition++;

        CloudLippVideo nextCloudLippVideo = getCurrentLippable();

        if (nextCloudLippVideo != null) {
            // If the running task already targets the new current video (the prefetch), the loader
            // is shown and its callback will bind it; a task for any other video is cancelled and
            // replaced.
            if (getPreviewableVideoTask != null) {
                getActivity().setLoading(true);
                if (!getPreviewableVideoTask.getCloudLippVideo().getId().equals(nextCloudLippVideo.getId())) {
                    getPreviewableVideoTask.cancel(true);
                    getPreviewableVideoTask = new GetPreviewableVideoTask(getContext(), this, nextCloudLippVideo);
                    getPreviewableVideoTask.execute();
                }
            } else {
                QualitableCloudObject cloudObject;
                if (nextCloudLippVideo.hasVariation()) {
                    cloudObject = nextCloudLippVideo.getBestVariation();
                } else {
                    cloudObject = nextCloudLippVideo;
                }

                // With no task running, the prefetch is assumed finished, so the callback is
                // called directly with ok meaning a cached quality exists for the variation, or
                // for the video when it has none.
                onGetPreviewableVideoEnd(cloudObject.getBestQualityInCache(getContext()) != null, nextCloudLippVideo);
            }
        }
    }

    @Override
    public CloudLipp getCurrentCloudLipp() {
        CloudLipp currentCloudLipp = null;
        if (getCurrentLippable() != null) {
            currentCloudLipp = getCurrentLippable().getBestVariation();
        }

        return currentCloudLipp;
    }

    @Override
    public void onGetPreviewableVideoEnd(boolean ok, CloudLippVideo cloudLippVideo) {
        // Cleared first so the prefetch started below can take its place and isDone sees no
        // pending fetch.
        getPreviewableVideoTask = null;
        if (ok) {
            CloudLippVideo currentCloudLippVideo = getCurrentLippable();
            // A successful result for a video that is no longer current, such as a finished
            // prefetch, is neither bound nor followed by another prefetch.
            if (currentCloudLippVideo != null && currentCloudLippVideo.getId().equals(cloudLippVideo.getId())) {
                bindCurrentLippable();
                CloudLippVideo nextCloudLippVideo = getNextCloudLippVideo();
                if (nextCloudLippVideo != null) {
                    getPreviewableVideoTask = new GetPreviewableVideoTask(getContext(), this, nextCloudLippVideo);
                    getPreviewableVideoTask.execute();
                }
            }
        } else if (cloudLippVideo.equals(getCurrentLippable())) {
            // only the video shown failing closes the screen; a next one that failed is marked tried
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
        // Reached for every result, successful or failed, current or not.
        onLippableLoaded(cloudLippVideo);
    }

    public CloudLippVideo getNextCloudLippVideo() {
        CloudLippVideo nextCloudLippVideo = null;
        // Returns null at the last index, e.g. size 3 and position 2 gives 3 < 3, which is false.
        if (currentCloudLippVideoPosition + 1 < cloudLippVideos.size()) {
            nextCloudLippVideo = cloudLippVideos.get(currentCloudLippVideoPosition + 1);
        }
        return nextCloudLippVideo;
    }

    @Override
    public CloudLippVideo getUsableCloudLippVideo() {
        return getCurrentLippable();
    }

    @Override
    public void prepareForFinish() {
        // Cancelling and clearing the task leaves isDone depending only on the current item.
        if (getPreviewableVideoTask != null) {
            getPreviewableVideoTask.cancel(true);
            getPreviewableVideoTask = null;
        }
    }

    @Override
    public boolean isDone() {
        // Done only when no fetch is pending and the index is past the end, or the list is null or
        // empty.
        return getPreviewableVideoTask == null && getCurrentLippable() == null;
    }
}
