/*
 * Asks the service, off the main thread, for at most one variation of the video. If the video then
 * has a variation, it caches the best one's video; otherwise it caches the video's own. Caching
 * goes through GetCloudLippsVideoTask.cache, so cancelling this task also cancels the running
 * download. The listener gets true when the chosen object has any quality in cache, which also
 * counts a copy cached earlier.
 */
package com.ixvetro.lipp.core.server.task;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.QualitableCloudObject;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudLippsLippServiceResponse;

/**
 * Makes a video previewable: fetches its best variation (a lipp made on it) and caches that lipp's
 * video, or the video itself when it has no variation.
 */
public class GetPreviewableVideoTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * The server is asked for a single variation, which is the only one fetched.
     */
    private static final int VARIATIONS_LIMIT = 1;

    private Context context;
    private GetPreviewableVideoListener listener;
    private CloudLippVideo cloudLippVideo;

    public GetPreviewableVideoTask(Context context, GetPreviewableVideoListener listener, CloudLippVideo cloudLippVideo) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.cloudLippVideo = cloudLippVideo;
    }

    public CloudLippVideo getCloudLippVideo() {
        return cloudLippVideo;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            CloudLippsLippServiceResponse response = ServicesManager.getInstance(context)
                    .lippService_CloudLippVideoVariations(LippUser.load(context), cloudLippVideo.getId(), VARIATIONS_LIMIT);
            cloudLippVideo.setVariations(response.results);
        } catch (Exception e) {
            // without its variations the video is previewed on its own
            e.printStackTrace();
        }

        QualitableCloudObject previewable = cloudLippVideo.hasVariation() ? cloudLippVideo.getBestVariation() : cloudLippVideo;
        GetCloudLippsVideoTask.cache(this, context, previewable);
        // Marked as tried even when no quality suited the network or the download failed.
        previewable.downloadTried = true;

        // Success is judged from the cache, not from the download just run.
        return previewable.getBestQualityInCache(context) != null;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (listener != null) {
            listener.onGetPreviewableVideoEnd(ok, cloudLippVideo);
        }
    }

    public interface GetPreviewableVideoListener {
        void onGetPreviewableVideoEnd(boolean ok, CloudLippVideo cloudLippVideo);
    }
}
