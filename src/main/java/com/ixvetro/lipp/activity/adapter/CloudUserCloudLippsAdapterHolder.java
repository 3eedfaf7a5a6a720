/*
 * Plays one author's cloud videos one after another, or a single video found by its id, depending
 * on which constructor was used. initialize checks the connection and asks the service either for
 * up to 100 of the user's videos or for the one video; either reply lands in onListReady, which
 * starts a background download of every listed video and moves to the first. bindCurrentLippable
 * then plays the current video from the cache, skips it if its download was already tried and
 * failed, or shows loading until the task reports the file through onGetCloudLippsFileUpdate. The
 * index starts at -1 and only goToNextLippable moves it, and isDone becomes true once the download
 * task has ended and the index has run past the list.
 */
package com.ixvetro.lipp.activity.adapter;

import android.text.TextUtils;
import android.view.View;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.TVActivity;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.Lippable;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudLippLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudLippsLippServiceResponse;
import com.ixvetro.lipp.core.server.task.GetCloudLippsVideoTask;
import com.ixvetro.lipp.utils.LippUtils;

import java.util.ArrayList;

public class CloudUserCloudLippsAdapterHolder extends LippablesAdapterHolder implements LippService.CloudLippListener, LippService.CloudLippsListener, GetCloudLippsVideoTask.GetCloudLippsFileListener {

    private CloudUser cloudUser;
    private String cloudLippId;
    private ArrayList<CloudLipp> cloudLipps;
    /**
     * Stays -1 until onListReady first advances it to 0, so getCurrentLippable returns null before
     * the list arrives.
     */
    private int currentCloudLippPosition = -1;
    /**
     * Non-null while videos are downloading; cleared when the task ends or is cancelled, which
     * isDone relies on.
     */
    private GetCloudLippsVideoTask getCloudLippsVideoTask;

    public CloudUserCloudLippsAdapterHolder(CloudUser cloudUser, LippService.Source source) {
        this.cloudUser = cloudUser;
        this.cloudLipps = new ArrayList<>();
        this.source = source;
    }

    public CloudUserCloudLippsAdapterHolder(String cloudLippId, LippService.Source source) {
        this.cloudLippId = cloudLippId;
        this.cloudLipps = new ArrayList<>();
        this.source = source;
    }

    @Override
    public CloudLipp getCurrentLippable() {
        CloudLipp cloudLipp = null;
        if (cloudLipps != null && currentCloudLippPosition >= 0 && cloudLipps.size() > currentCloudLippPosition) {
            cloudLipp = cloudLipps.get(currentCloudLippPosition);
            // Each returned video gets cloudUser as its author, the requested user or, for a
            // single video, the author taken from the reply.
            cloudLipp.author = cloudUser;
        }
        return cloudLipp;
    }

    @Override
    public CloudLipp getPreviousLippable() {
        CloudLipp cloudLipp = null;
        int previousPosition = currentCloudLippPosition - 1;
        if (cloudLipps != null && previousPosition >= 0 && cloudLipps.size() > previousPosition) {
            cloudLipp = cloudLipps.get(previousPosition);
        }
        return cloudLipp;
    }

    @Override
    public void goToNextLippable() {
        super.goToNextLippable();
        currentCloudLippPosition++;
    }

    @Override
    public CloudLipp getCurrentCloudLipp() {
        return getCurrentLippable();
    }

    @Override
    public void initialize(View root) {
        super.initialize(root);

        // Without a connection the activity finishes with RESULT_ERROR and no request is made.
        if (LippUtils.Device.isConnected(getActivity())) {
            if (TextUtils.isEmpty(cloudLippId)) {
                // Requests page 1 with 100 items, so only the author's first 100 videos are
                // played.
                ServicesManager.getInstance(getContext()).lippService_CloudUserCloudLipps(LippUser.load(getContext()), cloudUser.id, 1, 100, this);
            } else {
                ServicesManager.getInstance(getContext()).lippService_CloudLipp(cloudLippId, this);
            }
        } else {
            getActivity().setResult(TVActivity.RESULT_ERROR);
            getActivity().finish();
        }
    }

    @Override
    public boolean isItemReportable(Lippable lippable) {
        return true;
    }

    @Override
    public boolean isItemDeletable(Lippable lippable) {
        // Only videos whose author id equals the locally stored user's id can be deleted; a null
        // video or author gives false.
        return lippable != null && ((CloudLipp) lippable).author != null && ((CloudLipp) lippable).author.id.equals(LippUser.load(getContext()).id);
    }

    @Override
    public void bindCurrentLippable() {
        super.bindCurrentLippable();

        CloudLipp currentCloudLipp = getCurrentLippable();
        // A cached copy is played at the best quality found in the cache; the use-video button is
        // enabled only when the video has an origin.
        if (currentCloudLipp.getBestQualityInCache(getContext()) != null) {
            bindAuthor(currentCloudLipp.author);
            buttonUseVideo.setEnabled(currentCloudLipp.origin != null);
            textureVideoView.setVideoPath(currentCloudLipp.getLocalVideoForQuality(getContext(), currentCloudLipp.getBestQualityInCache(getContext())).getPath());
        } else if (currentCloudLipp.downloadTried) {
            triggerNextLippable();
        } else {
            // wait for cloud lipp ready
            getActivity().setLoading(true);
        }
    }

    @Override
    public void onGetCloudLippsFileUpdate(CloudLipp cloudLipp) {
        // Each downloaded file is handed to onLippableLoaded, so a video left waiting by
        // bindCurrentLippable can then be played.
        onLippableLoaded(cloudLipp);
    }

    @Override
    public void onGetCloudLippsFileEnd(ArrayList<CloudLipp> cloudLipps) {
        // Clearing the task lets isDone report true once the last video has been passed.
        getCloudLippsVideoTask = null;
    }

    @Override
    public CloudLippVideo getUsableCloudLippVideo() {
        return getCurrentLippable().origin;
    }

    @Override
    public void prepareForFinish() {
        if (getCloudLippsVideoTask != null) {
            // Stops background downloads when the screen is closing.
            getCloudLippsVideoTask.cancel(true);
            getCloudLippsVideoTask = null;
        }
    }

    @Override
    public void onCloudLippsEnd(CloudLippsLippServiceResponse response, Exception e) {
        // A failed request is reported, but onListReady still runs; with an empty list it shows
        // the empty view.
        if (e == null) {
            cloudLipps.addAll(response.results);
        } else {
            ServicesManager.getInstance(getActivity()).handleLippServiceError(getActivity(), e, R.string.videos_error);
        }
        onListReady();
    }

    @Override
    public void onCloudLippEnd(CloudLippLippServiceResponse response, Exception e) {
        if (e == null) {
            cloudLipps.add(response.result);
            // A single-video request arrives without a user, so the author is taken from the reply
            // for getCurrentLippable.
            cloudUser = response.result.author;
        } else {
            ServicesManager.getInstance(getActivity()).handleLippServiceError(getActivity(), e, R.string.video_error);
        }
        onListReady();
    }

    private void onListReady() {
        if (cloudLipps.size() > 0) {
            // The download task gets the whole list, and goToNextLippable runs only after it has
            // been started.
            getCloudLippsVideoTask = new GetCloudLippsVideoTask(getActivity(), this, cloudLipps);
            getCloudLippsVideoTask.execute();
            goToNextLippable();
        } else {
            // With no videos, the view switcher's second child is shown, loading is stopped and
            // the menu is refreshed.
            viewSwitcher.setDisplayedChild(1);
            getActivity().setLoading(false);
            refreshMenu();
        }
    }

    @Override
    public boolean isDone() {
        return getCloudLippsVideoTask == null && getCurrentLippable() == null;
    }
}
