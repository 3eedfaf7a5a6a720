package com.ixvetro.lipp.core.server.task;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.QualitableCloudObject;
import com.ixvetro.lipp.utils.media.CacheQualitableCloudObjectTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Caches the video of each cloud lipp, in order, in the quality suited to the network; each lipp is
 * marked downloadTried and reported as soon as its turn is over.
 */
public class GetCloudLippsVideoTask extends AsyncTask<Void, CloudLipp, ArrayList<CloudLipp>> {

    private Context context;
    private GetCloudLippsFileListener listener;
    private ArrayList<CloudLipp> cloudLipps;
    private volatile CloudLipp currentCloudLipp;

    public GetCloudLippsVideoTask(Context context, GetCloudLippsFileListener listener, CloudLipp cloudLipp) {
        this(context, listener, new ArrayList<CloudLipp>());
        this.cloudLipps.add(cloudLipp);
        this.currentCloudLipp = cloudLipp;
    }

    public GetCloudLippsVideoTask(Context context, GetCloudLippsFileListener listener, ArrayList<CloudLipp> cloudLipps) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        // a copy, as the caller keeps adding to its list
        this.cloudLipps = new ArrayList<>(cloudLipps);
        if (!this.cloudLipps.isEmpty()) {
            this.currentCloudLipp = this.cloudLipps.get(0);
        }
    }

    /**
     * @return the cloud lipp being cached (the first one before the start, the last one at the end)
     */
    public CloudLipp getCurrentCloudLipp() {
        return currentCloudLipp;
    }

    @Override
    protected ArrayList<CloudLipp> doInBackground(Void... params) {
        for (CloudLipp cloudLipp : cloudLipps) {
            if (isCancelled()) {
                break;
            }
            currentCloudLipp = cloudLipp;
            cache(this, context, cloudLipp);
            cloudLipp.downloadTried = true;
            publishProgress(cloudLipp);
        }
        return cloudLipps;
    }

    @Override
    protected void onProgressUpdate(CloudLipp... values) {
        if (listener != null) {
            listener.onGetCloudLippsFileUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<CloudLipp> result) {
        if (listener != null) {
            listener.onGetCloudLippsFileEnd(result);
        }
    }

    /**
     * Caches the object's video with a CacheQualitableCloudObjectTask run from the calling task,
     * which stops it when it is cancelled itself.
     */
    static void cache(AsyncTask task, Context context, QualitableCloudObject qualitableCloudObject) {
        QualitableCloudObject.Quality quality = qualitableCloudObject.getQualityToDownloadOrLoad(context);
        if (quality != null && !task.isCancelled()) {
            CacheQualitableCloudObjectTask cacheTask = new CacheQualitableCloudObjectTask(context, null, qualitableCloudObject, quality);
            cacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            try {
                cacheTask.get();
            } catch (InterruptedException e) {
                cacheTask.cancel(true);
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    public interface GetCloudLippsFileListener {
        void onGetCloudLippsFileUpdate(CloudLipp cloudLipp);

        void onGetCloudLippsFileEnd(ArrayList<CloudLipp> cloudLipps);
    }
}
