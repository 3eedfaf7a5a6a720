/*
 * Plays the lipps of a cloud channel one after another, fetching the channel feed in pages and
 * downloading each page's videos. initialize sends the first feed request, or ends the activity
 * with an error result when offline. onCloudChannelFeedEnd appends the page, stores the next-page
 * link, starts a GetCloudLippsVideoTask for the new lipps and moves to the first lipp.
 * goToNextLippable advances the position and calls loadMore, which asks for another page when few
 * lipps remain ahead. The request and task fields mark work in flight, block duplicate requests,
 * are cancelled by prepareForFinish and are checked by isDone.
 */
package com.ixvetro.lipp.activity.adapter;

import android.text.TextUtils;
import android.view.View;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.TVActivity;
import com.ixvetro.lipp.core.model.CloudChannel;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.Lippable;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudChannelFeedLippServiceResponse;
import com.ixvetro.lipp.core.server.task.GetCloudLippsVideoTask;
import com.ixvetro.lipp.utils.LippUtils;

import java.util.ArrayList;

import retrofit2.Call;

public class CloudChannelAdapterHolder extends LippablesAdapterHolder implements LippService.CloudChannelFeedListener, GetCloudLippsVideoTask.GetCloudLippsFileListener {

    /**
     * loadMore requests the next page once this many lipps or fewer remain after the current one.
     */
    public static int NB_VIDEO_PREDOWNLOADING = 2;

    private CloudChannel cloudChannel;
    /**
     * Index into cloudLipps; -1 means nothing is shown yet, and the first non-empty page moves it
     * to 0.
     */
    private int currentCloudLippPosition = -1;

    /**
     * Non-null only while a feed request is in flight, so loadMore never starts a second one.
     */
    private Call<CloudChannelFeedLippServiceResponse> cloudLippChannelFeedRequest = null;
    private GetCloudLippsVideoTask getCloudLippsVideoTask;
    private ArrayList<CloudLipp> cloudLipps;


    public CloudChannelAdapterHolder(CloudChannel cloudChannel) {
        super();
        this.cloudChannel = cloudChannel;
        this.cloudLipps = new ArrayList<>();
        this.source = LippService.Source.CHANNEL;
    }

    @Override
    public CloudLipp getCurrentLippable() {
        CloudLipp cloudLipp = null;
        // The bounds check returns null, rather than throwing, before the first page arrives or
        // after the last lipp.
        if (cloudLipps != null && currentCloudLippPosition >= 0 && cloudLipps.size() > currentCloudLippPosition) {
            cloudLipp = cloudLipps.get(currentCloudLippPosition);
        }
        return cloudLipp;
    }

    @Override
    public CloudLipp getPreviousLippable() {
        CloudLipp cloudLipp = null;
        int position = currentCloudLippPosition - 1;
        if (cloudLipps != null && position >= 0 && cloudLipps.size() > position) {
            cloudLipp = cloudLipps.get(position);
        }
        return cloudLipp;
    }

    @Override
    public void goToNextLippable() {
        super.goToNextLippable();
        // The position moves after the base step, so loadMore measures the lipps remaining from
        // the new position.
        currentCloudLippPosition++;
        loadMore();
    }

    @Override
    public CloudLipp getCurrentCloudLipp() {
        return getCurrentLippable();
    }

    @Override
    public void initialize(View view) {
        super.initialize(view);
        if (LippUtils.Device.isConnected(getActivity())) {
            cloudLippChannelFeedRequest = ServicesManager.getInstance(getActivity()).lippService_CloudChannelFeed(LippUser.load(getActivity()), cloudChannel, this);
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
        // Deletable only when the lipp has an author whose id equals the stored user's id; the
        // cast assumes every lippable here is a CloudLipp.
        return lippable != null && ((CloudLipp) lippable).author != null && ((CloudLipp) lippable).author.id.equals(LippUser.load(getContext()).id);
    }

    @Override
    public void bindCurrentLippable() {
        super.bindCurrentLippable();
        CloudLipp currentCloudLipp = getCurrentLippable();
        // There are three outcomes: a cached video plays at once; a lipp whose download was
        // already tried but has nothing cached is skipped; otherwise the loading state shows until
        // the download task reports this lipp.
        if (currentCloudLipp.getBestQualityInCache(getContext()) != null) {
            bindAuthor(currentCloudLipp.author);
            buttonUseVideo.setEnabled(currentCloudLipp.origin != null);
            textureVideoView.setVideoPath(currentCloudLipp.getLocalVideoForQuality(getContext(), currentCloudLipp.getBestQualityInCache(getContext())).getPath());
        } else if (currentCloudLipp.downloadTried) {
            triggerNextLippable();
        } else {
            getActivity().setLoading(true);
        }
    }

    private void loadMore() {
        // Counts the lipps after the current one. With 5 lipps at position 2, 5 - 3 = 2, which is
        // within NB_VIDEO_PREDOWNLOADING, so a page is requested if none is pending, a next link
        // exists and the device is online.
        int size = cloudLipps.size() - (currentCloudLippPosition + 1);
        if (size <= NB_VIDEO_PREDOWNLOADING && cloudLippChannelFeedRequest == null && !TextUtils.isEmpty(cloudChannel.getLink()) && LippUtils.Device.isConnected(getActivity())) {
            cloudLippChannelFeedRequest = ServicesManager.getInstance(getActivity()).lippService_CloudChannelFeed(LippUser.load(getActivity()), cloudChannel, this);
        }
    }

    @Override
    public void onCloudChannelFeedEnd(CloudChannelFeedLippServiceResponse cloudChannelFeedLippServiceResponse, Exception error) {
        // Cleared first, even on error, so a later loadMore can send a new request.
        cloudLippChannelFeedRequest = null;
        if (error == null) {
            cloudLipps.addAll(cloudChannelFeedLippServiceResponse.result.list);
            // The next link replaces the old one, and an empty link stops loadMore from asking for
            // more.
            cloudChannel.setLink(cloudChannelFeedLippServiceResponse.result.next);
            if (cloudChannelFeedLippServiceResponse.result.list.size() > 0) {
                getCloudLippsVideoTask = new GetCloudLippsVideoTask(getActivity(), this, cloudChannelFeedLippServiceResponse.result.list);
                getCloudLippsVideoTask.execute();
            }
            // No lipps at all after this page means the empty view is shown, loading stops and the
            // menu is refreshed.
            if (cloudLipps.size() == 0) {
                viewSwitcher.setDisplayedChild(1);
                getActivity().setLoading(false);
                refreshMenu();
            } else if (cloudChannelFeedLippServiceResponse.result.list.size() == 0) {
                // An empty page when the position is already past the end triggers a click on the
                // video area: with 3 lipps at position 3, 3 < 4 holds.
                if (cloudLipps.size() < currentCloudLippPosition + 1) {
                    container.findViewById(R.id.tv_video_area).performClick();
                }
            } else if (currentCloudLippPosition == -1) {
                goToNextLippable();
            }
        } else {
            ServicesManager.getInstance(getActivity()).handleLippServiceError(getActivity(), error, R.string.videos_error);
        }
    }

    @Override
    public void onGetCloudLippsFileUpdate(CloudLipp cloudLipp) {
        onLippableLoaded(cloudLipp);
    }

    @Override
    public void onGetCloudLippsFileEnd(ArrayList<CloudLipp> cloudLipps) {
        // an earlier page's task ends while the held one waits: only the held task, ending on its last lipp, clears it
        if (getCloudLippsVideoTask != null && getCloudLippsVideoTask.getCurrentCloudLipp() == cloudLipps.get(cloudLipps.size() - 1)) {
            getCloudLippsVideoTask = null;
        }
    }

    @Override
    public CloudLippVideo getUsableCloudLippVideo() {
        CloudLipp currentCloudLipp = getCurrentLippable();
        // A null origin means no reusable video.
        return currentCloudLipp != null ? currentCloudLipp.origin : null;
    }

    @Override
    public void prepareForFinish() {
        // Cancels any pending feed request and any running download task, and clears both fields
        // so isDone can report true.
        if (cloudLippChannelFeedRequest != null) {
            cloudLippChannelFeedRequest.cancel();
            cloudLippChannelFeedRequest = null;
        }

        if (getCloudLippsVideoTask != null) {
            getCloudLippsVideoTask.cancel(true);
            getCloudLippsVideoTask = null;
        }
    }

    @Override
    public boolean isDone() {
        // True only when nothing is pending, there is no current lipp, and either no next link
        // remains or the device is offline.
        return cloudLippChannelFeedRequest == null && getCloudLippsVideoTask == null  && getCurrentLippable() == null && (TextUtils.isEmpty(cloudChannel.getLink()) || !LippUtils.Device.isConnected(getContext()));
    }
}
