/*
 * Copies the uri's content into the given file off the main thread. If the copy reports failure,
 * the file is deleted, but the same File object still goes to the listener. Callers therefore tell
 * success by whether the file exists, not by a null result.
 */
package com.ixvetro.lipp.core.server.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixvetro.lipp.utils.LippUtils;

import java.io.File;

/**
 * Copies a picked or recorded video (content or file uri) into a local file; the file is deleted
 * if the copy fails.
 */
public class GetLocalVideoTask extends AsyncTask<Void, Void, File> {

    private Context context;
    private GetLocalVideoListener listener;
    private Uri videoUri;
    private File videoFile;

    public GetLocalVideoTask(Context context, GetLocalVideoListener listener, Uri videoUri, File videoFile) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.videoUri = videoUri;
        this.videoFile = videoFile;
    }

    @Override
    protected File doInBackground(Void... params) {
        // A failed copy may leave a partial file behind, so it is deleted before returning.
        if (!LippUtils.Media.copyFromContentResolverUriToFile(context, videoUri, videoFile)) {
            videoFile.delete();
        }
        return videoFile;
    }

    @Override
    protected void onPostExecute(File file) {
        if (listener != null) {
            listener.onGetLocalVideoEnd(file);
        }
    }

    public interface GetLocalVideoListener {
        void onGetLocalVideoEnd(File videoFile);
    }
}
