/*
 * Plays a list of CloudLipp items one at a time, starting from the entry whose id matches
 * startVideoId, or from the first entry. initialize picks the start index and starts a
 * GetCloudLippsVideoTask. Its end callback takes only the first element of the returned list: it
 * binds that item when it is current and has a cached quality, then prefetches the next item.
 * goToNextLippable advances the index and reuses, replaces or bypasses the running task. Unlike
 * the video holder, onLippableLoaded is only reached on success, and a null or empty result is
 * treated as a failure of the current item.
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
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.task.GetCloudLippsVideoTask;
import com.ixvetro.lipp.utils.LippUtils;

import java.util.ArrayList;

public class CloudLippsAdapterHolder extends LippablesAdapterHolder implements GetCloudLippsVideoTask.GetCloudLippsFileListener {

    private ArrayList<CloudLipp> cloudLipps;
    private String startVideoId;
    /**
     * Index into cloudLipps; once it goes past the end, getCurrentLippable returns null.
     */
    private int currentCloudLippPosition = 0;
    /**
     * The single download in flight, for the current item or a prefetch; null when none is
     * running.
     */
    private GetCloudLippsVideoTask getCloudLippsVideoTask;

    public CloudLippsAdapterHolder(ArrayList<CloudLipp> cloudLipps, String startVideoId, LippService.Source source) {
        this.cloudLipps = cloudLipps;
        this.startVideoId = startVideoId;
        this.source = source;
    }

    @Override
    public void initialize(View view) {
        super.initialize(view);
        // An empty or null list shows the second child of viewSwitcher and starts no task.
        if (cloudLipps == null || cloudLipps.size() <= 0) {
            viewSwitcher.setDisplayedChild(1);
            getActivity().setLoading(false);
            refreshMenu();
        } else {
            // Without a start id the first item's id is used; if no id matches, the position stays
            // 0.
            if (TextUtils.isEmpty(startVideoId)) {
                startVideoId = cloudLipps.get(0).getId();
            }

            for (int i = 0; i < cloudLipps.size(); i++) {
                if (cloudLipps.get(i).getId().equals(startVideoId)) {
                    currentCloudLippPosition = i;
                    break;
                }
            }

            // Offline, the screen closes with TVActivity.RESULT_ERROR.
            if (LippUtils.Device.isConnected(getContext())) {
                getCloudLippsVideoTask = new GetCloudLippsVideoTask(getContext(), this, cloudLipps.get(currentCloudLippPosition));
                getCloudLippsVideoTask.execute();
            } else {
                getActivity().setResult(TVActivity.RESULT_ERROR);
                getActivity().finish();
            }
        }
    }

    @Override
    public CloudLipp getCurrentLippable() {
        CloudLipp currentCloudLipp = null;
        if (cloudLipps != null && currentCloudLippPosition >= 0 && cloudLipps.size() > currentCloudLippPosition) {
            currentCloudLipp = cloudLipps.get(currentCloudLippPosition);
        }
        return currentCloudLipp;
    }

    @Override
    public Lippable getPreviousLippable() {
        CloudLipp previousCloudLipp = null;
        int prev = currentCloudLippPosition - 1;
        if (cloudLipps != null && prev >= 0 && cloudLipps.size() > prev) {
            previousCloudLipp = cloudLipps.get(prev);
        }
        return previousCloudLipp;
    }

    @Override
    public boolean isItemReportable(Lippable cloudLipp) {
        return true;
    }

    @Override
    public boolean isItemDeletable(Lippable cloudLipp) {
        // Deletable only when the author's id equals the id of the user loaded from the context.
        return cloudLipp != null && ((CloudLipp) cloudLipp).author != null && ((CloudLipp) cloudLipp).author.id.equals(LippUser.load(getContext()).id);
    }

    @Override
    public void bindCurrentLippable() {
        super.bindCurrentLippable();
        CloudLipp cloudLipp = getCurrentLippable();

        // A cached quality plays now, with the use button enabled only if an origin exists; a
        // tried download with nothing cached skips ahead; otherwise the loader shows until the
        // callback rebinds.
        if (cloudLipp.getBestQualityInCache(getContext()) != null) {
            bindAuthor(cloudLipp.author);
            buttonUseVideo.setEnabled(cloudLipp.origin != null);
            textureVideoView.setVideoPath(cloudLipp.getLocalVideoForQuality(getContext(), cloudLipp.getBestQualityInCache(getContext())).getPath());
        } else if (cloudLipp.downloadTried) {
            triggerNextLippable();
        } else {
            getActivity().setLoading(true);
        }
    }

    @Override
    public void goToNextLippable() {
        super.goToNextLippable();
        currentCloudLippPosition++;
        CloudLipp nextCloudLipp = getCurrentLippable();

        if (nextCloudLipp != null) {
            if (getCloudLippsVideoTask != null) {
                getActivity().setLoading(true);
                // A task already fetching the new current item (checked with equals) is left to
                // finish behind the loader; any other task is cancelled and replaced.
                if (!nextCloudLipp.equals(getCloudLippsVideoTask.getCurrentCloudLipp())) {
                    getCloudLippsVideoTask.cancel(true);
                    getCloudLippsVideoTask = new GetCloudLippsVideoTask(getContext(), this, nextCloudLipp);
                    getCloudLippsVideoTask.execute();
                }
            } else {
                // Reuses the callback with a one-element list. If the item has no cached quality,
                // it is current, so the callback's failure branch closes the screen.
                ArrayList<CloudLipp> data = new ArrayList<CloudLipp>();
                data.add(nextCloudLipp);
                onGetCloudLippsFileEnd(data);
            }
        }
    }

    @Override
    public void onGetCloudLippsFileUpdate(CloudLipp cloudLipp) {

    }

    @Override
    public void onGetCloudLippsFileEnd(ArrayList<CloudLipp> data) {
        getCloudLippsVideoTask = null;
        CloudLipp cloudLipp = null;
        // Only the first element of the result is considered.
        if (data != null && data.size() > 0) {
            cloudLipp = data.get(0);
        }

        // Success needs a cached quality after the task; an element without one counts as a
        // failure.
        if (cloudLipp != null && cloudLipp.getBestQualityInCache(getContext()) != null) {
            CloudLipp currentCloudLipp = getCurrentLippable();
            // A finished prefetch for an item that is not current is not bound and does not chain
            // another task.
            if (currentCloudLipp != null && currentCloudLipp.getId().equals(cloudLipp.getId())) {
                bindCurrentLippable();
                CloudLipp nextCloudLipp = getNextCloudLipp();
                if (nextCloudLipp != null) {
                    getCloudLippsVideoTask = new GetCloudLippsVideoTask(getContext(), this, nextCloudLipp);
                    getCloudLippsVideoTask.execute();
                }
            }
            onLippableLoaded(cloudLipp);
        } else if (cloudLipp == null || cloudLipp.equals(getCurrentLippable())) {
            // only the lipp shown failing closes the screen; a next one that failed is marked tried
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }

    public CloudLipp getNextCloudLipp() {
        CloudLipp nextCloudLipp = null;
        // Returns null when the current index is the last one.
        if (currentCloudLippPosition + 1 < cloudLipps.size()) {
            nextCloudLipp = cloudLipps.get(currentCloudLippPosition + 1);
        }
        return nextCloudLipp;
    }

    @Override
    public CloudLipp getCurrentCloudLipp() {
        return getCurrentLippable();
    }

    @Override
    public CloudLippVideo getUsableCloudLippVideo() {
        // The origin video of the current item, which can be null; bindCurrentLippable disables
        // the use button in that case.
        return getCurrentLippable().origin;
    }

    @Override
    public void prepareForFinish() {
        if (getCloudLippsVideoTask != null) {
            getCloudLippsVideoTask.cancel(true);
            getCloudLippsVideoTask = null;
        }
    }

    @Override
    public boolean isDone() {
        // Done only when no download is pending and the index is past the end.
        return getCloudLippsVideoTask == null && getCurrentLippable() == null;
    }

}
