package com.ixvetro.lipp.utils.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.ixvetro.lipp.core.model.QualitableCloudObject;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.log.Log;

import java.io.File;

import org.welnorel.android.FfmpegController;

public class CacheQualitableCloudObjectTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private CacheQualitableCloudObjectListener listener;

    private QualitableCloudObject qualitableCloudObject;
    private QualitableCloudObject.Quality quality;

    public CacheQualitableCloudObjectTask(Context context, CacheQualitableCloudObjectListener listener, QualitableCloudObject qualitableCloudObject, QualitableCloudObject.Quality quality) {
        this.context = context;
        this.listener = listener;
        this.qualitableCloudObject = qualitableCloudObject;
        this.quality = quality;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        // Indicates if the process needs to save the Parse object
        boolean bSuccess = false;

        // Doesn't execute the process if the quality is already in cache
        if(!qualitableCloudObject.isVideoQualityInCache(context, quality)) {
            File qualitableCloudObjectMP4FileTemp = null;
            try {
                File qualitableCloudObjectMP4File = qualitableCloudObject.getLocalVideoForQuality(context, quality);
                qualitableCloudObjectMP4FileTemp = new File(LippUtils.Media.getFilePathAs(qualitableCloudObjectMP4File, ".tmp.mp4"));
                String qualitableCloudObjectUrl = qualitableCloudObject.getURLVideoForQuality(quality);

                // Remove the files on the cache folder
                qualitableCloudObject.deleteFiles(context);

                // Download the file into its local temporary path
                if(LippUtils.Media.downloadFile(qualitableCloudObjectUrl, qualitableCloudObjectMP4FileTemp, this) &&
                        qualitableCloudObjectMP4FileTemp.exists() &&
                        qualitableCloudObjectMP4FileTemp.length() > 0) {

                    // Check the task is not cancelled
                    if(!isCancelled()) {
                        // Retrieve metadata of the temporary file
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        int videoWidth, videoHeight;
                        try {
                            metaRetriever.setDataSource(qualitableCloudObjectMP4FileTemp.getPath());

                            // Retrieve video width and height
                            videoWidth = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            videoHeight = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        } finally {
                            metaRetriever.release();
                        }

                        // Check if a resize is needed ...
                        if(videoWidth < quality.width() || videoHeight < quality.height()) {
                            Log.log(Log.LOG.DEBUG, "Resize needed ! QW[" + quality.width() + "] VW[" + videoWidth + "] QH[" + quality.height() + "] VH[" + videoHeight + "]");

                            // Start the FFmpeg command to resize to the correct quality
                            FfmpegController controller = new FfmpegController(context);
                            FfmpegController.Builder command = new FfmpegController.Builder();
                            command.overrideOutput();
                            command.input(qualitableCloudObjectMP4FileTemp.getPath());
                            command.option("filter:v", "scale=iw*min(" + quality.width() + "/iw\\," + quality.height() + "/ih):ih*min(" + quality.width() + "/iw\\," + quality.height() + "/ih), pad=" + quality.width() + ":" + quality.height() + ":(" + quality.width() + "-iw*min(" + quality.width() + "/iw\\," + quality.height() + "/ih))/2:(" + quality.height() + "-ih*min(" + quality.width() + "/iw\\," + quality.height() + "/ih))/2");
                            command.experimental();
                            command.outputOptimizedVideo(qualitableCloudObjectMP4File.getPath());
                            bSuccess = controller.execCommandBuilder(command) == 0;
                            qualitableCloudObjectMP4FileTemp.delete();
                        } else {
                            // Move the file from its temporary folder into its cache folder
                            qualitableCloudObjectMP4FileTemp.renameTo(qualitableCloudObjectMP4File);
                            bSuccess = true;
                        }
                    }
                } else {
                    qualitableCloudObjectMP4FileTemp.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Once moved or resized the temporary file is gone; remove what a cancel or a failure leaves
                if(qualitableCloudObjectMP4FileTemp != null) qualitableCloudObjectMP4FileTemp.delete();
            }
        } else {
            bSuccess = true;
        }

        // Updates the ParseObject if the process succeed to store the file into cache
        if(bSuccess) {
            qualitableCloudObject.save();
        }

        return bSuccess;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if(listener != null)
            listener.onCacheQualitableCloudObjectEnd(qualitableCloudObject, quality, success);
    }

    public interface CacheQualitableCloudObjectListener {
        void onCacheQualitableCloudObjectEnd(QualitableCloudObject qualitableCloudObject, QualitableCloudObject.Quality quality, boolean success);
    }
}
