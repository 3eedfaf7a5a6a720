/*
 * Turns a recorded video into three files on a background thread with FFmpeg. It first trims,
 * scales, crops and rotates the source into a cropped MP4. Two further steps read that cropped
 * file: one overlays a watermark and drops the audio, the other extracts the audio track to a WAV.
 * LocalVideoConfig derives every input and output path from the source file. The listener gets one
 * success flag for the whole chain.
 */
package com.ixvetro.lipp.utils.media;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.QualitableCloudObject;
import com.ixvetro.lipp.utils.LippUtils;

import java.io.File;

import org.welnorel.android.Clip;
import org.welnorel.android.FfmpegController;

public class CoffeeVideoTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private CoffeeVideoListener listener;

    private LocalVideoConfig localVideoConfig;

    public CoffeeVideoTask(Context context, CoffeeVideoListener listener, LocalVideoConfig localVideoConfig) {
        this.context = context;
        this.listener = listener;
        this.localVideoConfig = localVideoConfig;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = false;
        try {
            FfmpegController ffmpegController = new FfmpegController(context);
            // The cropped file must exist before the next two steps, since both read it as input.
            result = trimResizeCrop(ffmpegController) == 0;
            // && short-circuits, so once a step returns non-zero the later FFmpeg commands are
            // skipped.
            result =  result && watermarkMute(ffmpegController) == 0;
            result = result && extractSound(ffmpegController) == 0;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Probes the clip's rotation in degrees; any probing failure falls back to 0, so the video is
     * then left unrotated.
     */
    private int getVideoRotation(FfmpegController ffmpegController, String videoPath) {
        int vRotation = 0;
        try {
            Clip videoClip = new Clip(videoPath);
            ffmpegController.getInfo(videoClip);
            vRotation = videoClip.videoRotate;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vRotation;
    }

    /**
     * Returns the FFmpeg exit code (0 on success), or -1 without running anything if the task was
     * cancelled.
     */
    private int trimResizeCrop(FfmpegController ffmpegController) throws Exception {
        int result = -1;
        if(!isCancelled()) {
            FfmpegController.Builder command = new FfmpegController.Builder();

            // Set output overridden
            command.overrideOutput();

            // Set the input file and the trim
            command.option("ss", "" + (localVideoConfig.startTime / 1000.f));
            // The start offset is in milliseconds and is given to FFmpeg in seconds before the
            // input, e.g. startTime 1500 gives ss 1.5.
            command.input(localVideoConfig.getVideoSourcePath());

            // Resize the video
            command.option("filter:v", "scale=if(lt(a\\,1)\\," + QualitableCloudObject.Quality.MD.width() + "\\,-1):if(lt(a\\,1)\\,-1\\," + QualitableCloudObject.Quality.MD.height() + ")," +
                    "crop=" + QualitableCloudObject.Quality.MD.width() + ":" + QualitableCloudObject.Quality.MD.height() + "," +
                    "rotate=" + getVideoRotation(ffmpegController, localVideoConfig.getVideoSourcePath()) + "*PI/180");
            // The filter above scales a portrait source (aspect a below 1) to the MD width and a
            // landscape one to the MD height, with -1 keeping the ratio, then crops to exactly MD
            // width by height and rotates by the probed degrees converted to radians.
            command.option("c:a", "aac");
            // Resets the rotation tag because the rotate filter has already turned the pixels.
            command.option("metadata:s:v", "rotate=0");
            command.experimental();

            // Set the duration of the trim
            command.option("t", "" + (localVideoConfig.getDuration() / 1000.f));

            // Set the output file
            command.outputOptimizedVideo(localVideoConfig.getVideoCroppedPath());
            // Duration is also in seconds, e.g. start 1500 and end 4500 give t 3.0.
            result = ffmpegController.execCommandBuilder(command);
        }

        return result;
    }

    /**
     * Needs the cropped file from trimResizeCrop; returns the exit code or -1 when cancelled.
     */
    private int watermarkMute(FfmpegController ffmpegController) throws Exception {
        int result = -1;
        if(!isCancelled()) {
            // Copy watermark in its local folder
            File watermarkPNGFile = new File(localVideoConfig.getWatermarkPath(context));
            // The raw watermark is copied out once and reused on later runs.
            if(!watermarkPNGFile.exists())
                LippUtils.Media.copyRawFile(context, R.raw.watermark, watermarkPNGFile, "0755");

            // Watermark the cropped video
            FfmpegController.Builder command = new FfmpegController.Builder();

            // Set output overridden
            command.overrideOutput();

            // Set the inputs
            command.input(localVideoConfig.getVideoCroppedPath());
            // With the watermark as second input, the overlay puts it at the bottom-right corner
            // with a 10 pixel margin.
            command.input(watermarkPNGFile.getPath());

            // Watermark the video
            command.option("filter_complex", "overlay=W-w-10:H-h-10");
            // Audio is dropped here because extractSound writes it to its own file.
            command.noAudio();
            command.experimental();

            // Set the output file
            command.outputOptimizedVideo(localVideoConfig.getVideoWatermarkedMutedPath());
            result = ffmpegController.execCommandBuilder(command);
        }

        return result;
    }

    /**
     * Writes one 90x90 frame every two seconds of the cropped video into an app-named folder on
     * external storage.
     */
    private int extractFrames(FfmpegController ffmpegController) throws Exception {
        int result = -1;
        if(!isCancelled()) {
            // Create the frames folder
            File frameDirectory = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name).replaceAll(" ", "-") + "/frames");
            if(frameDirectory.mkdirs()) {
                FfmpegController.Builder command = new FfmpegController.Builder();
                command.overrideOutput();
                command.input(localVideoConfig.getVideoCroppedPath());
                command.option("filter:v", "fps=1/2,scale=90:90,rotate=" + getVideoRotation(ffmpegController, localVideoConfig.getVideoCroppedPath()) + "*PI/180");
                // The %03d pattern numbers the frames 001, 002 and so on.
                command.output(localVideoConfig.getFramesPath(frameDirectory));
                result = ffmpegController.execCommandBuilder(command);
            }
        }

        return result;
    }

    /**
     * Keeps only the audio of the cropped video, so it covers the same trimmed range.
     */
    private int extractSound(FfmpegController ffmpegController) throws Exception {
        int result = -1;

        if(!isCancelled()) {
            // Extract sound from video cropped
            FfmpegController.Builder command = new FfmpegController.Builder();
            command.overrideOutput();
            command.input(localVideoConfig.getVideoCroppedPath());
            command.noVideo();
            command.output(localVideoConfig.getAudioPath());
            result = ffmpegController.execCommandBuilder(command);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground, passing the config back so the caller can
        // find the produced files.
        if(listener != null)
            listener.onCoffeeVideoEnd(localVideoConfig, result);
    }

    /******************************************************************************************
     * LocalVideoConfig class - Helper class to manage video configuration
     ******************************************************************************************/

    public static class LocalVideoConfig {
        private File videoSource;
        /**
         * Times are in milliseconds, as the division by 1000 in the commands shows.
         */
        private long startTime;
        private long endTime;

        public LocalVideoConfig(File videoSource, long startTime, long endTime) {
            this.videoSource = videoSource;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * Expects endTime not below startTime; for 1500 and 4500 it gives 3000.
         */
        public long getDuration() {
            return endTime - startTime;
        }

        /**
         * Every derived path comes from the source file plus a "-suffix" and extension, so outputs
         * sit beside the source.
         */
        private String getSuffixedPath(File fromFile, String suffix, String ext) {
            return LippUtils.Media.getFilePathAs(fromFile, "-" + suffix + ext);
        }

        private String getSuffixedPath(String suffix) {
            return getSuffixedPath(videoSource, suffix, ".mp4");
        }

        public String getVideoCroppedPath() {
            return getSuffixedPath("cropped");
        }

        public String getVideoWatermarkedMutedPath() {
            return getSuffixedPath("watermarkedmuted");
        }

        public String getAudioPath() {
            return getSuffixedPath(videoSource, "audio", ".wav");
        }

        /**
         * Uses the source name inside baseDir, so frames land in that folder rather than beside
         * the source.
         */
        public String getFramesPath(File baseDir) {
            return getSuffixedPath(new File(baseDir, videoSource.getName()), "frame-%03d", ".jpg");
        }

        public String getVideoSourcePath() {
            return videoSource.getPath();
        }

        /**
         * The file name is built from the resource id, inside the app's private files folder.
         */
        public String getWatermarkPath(Context context) {
            return new File(context.getFilesDir(), R.raw.watermark + "-watermark.png").getPath();
        }
    }

    /******************************************************************************************
     * Listener stuff
     ******************************************************************************************/

    public interface CoffeeVideoListener {
        void onCoffeeVideoEnd(LocalVideoConfig localVideoConfig, boolean success);
    }
}
