/*
 * Runs a chain of ffmpeg commands on a background thread to build the Lipp's mixed video, then
 * reports success to the listener on the UI thread. Voice tracks are queued with the longest
 * first. Background music is trimmed and volume-adjusted into a .wav file, and all the audio is
 * merged with amix when there are two or more clips. Any text or sticker layer image is then
 * overlaid onto the original video. Each step writes a file whose path feeds the next step, and a
 * final pass applies audio or video speed changes when needed.
 */
package com.ixvetro.lipp.utils.media;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.utils.LippUtils;

import java.util.ArrayList;

import org.welnorel.android.Clip;
import org.welnorel.android.FfmpegController;

public class MixLippTask extends AsyncTask<Void, Void, Boolean> {

    //region Listener Interface
    public interface MixLippListener {
        /**
         * Called with true only when every ffmpeg step that ran returned 0 and the mixed video
         * file exists afterwards.
         */
        void onMixLippEnd(boolean hasSuccess);
    }
    //endregion

    private MixLippListener listener;
    private Context context;
    private Lipp lipp;

    public MixLippTask(Context context, MixLippListener mixLippListener, Lipp lipp) {
        this.context = context;
        this.listener = mixLippListener;
        this.lipp = lipp;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;

        try {
            FfmpegController ffmpegController = new FfmpegController(context);

            // Cancellation is checked only once, before any command runs; after that every step
            // runs to the end.
            if (!isCancelled()) {
                Clip outClip = new Clip(lipp.mixedVideo.getPath());
                outClip.audioCodec = "aac";
                outClip.audioBitrate = 128;

                ArrayList<Clip> clipsIn = new ArrayList<>();

                if (lipp.hasVoice()) {
                    // The longest voice must be the first input because the amix step uses
                    // duration=first, which takes the output length from the first input.
                    int longest = getLongestVoice();

                    //adiciona a track de maior tamanho
                    clipsIn.add(new Clip(lipp.getVoiceFile(longest).getPath()));

                    // Mixa as outras tracks na track com maior tamanho..
                    for (Integer key : lipp.getOriginalVoiceKeys()) {
                        // Because longest is an int, key is unboxed here, so the keys are compared
                        // by value.
                        if (key != longest)
                            clipsIn.add(new Clip(lipp.getVoiceFile(key).getPath()));
                    }
                }

                if (lipp.localMusic != null) {

                    Clip clipMusic = new Clip(lipp.localMusic.getLocalMusicFile().getPath());

                    FfmpegController.Builder builderConvert = new FfmpegController.Builder();
                    builderConvert.overrideOutput();
                    // trackStartTime is in milliseconds and is turned into seconds for -ss, so
                    // 2500 becomes "2.5".
                    if (lipp.trackStartTime > 0) {
                        builderConvert.option("ss", "" + (float) lipp.trackStartTime / 1000);
                    }

                    builderConvert.input(clipMusic.path);
                    builderConvert.option("af", "volume=" + lipp.musicVolume);
                    // The converted music is written beside the source file with ".wav" added to
                    // its name, and overrideOutput lets a later run replace it.
                    builderConvert.output(clipMusic.path + ".wav");

                    // The exit code of this conversion is not checked; the .wav path is queued
                    // either way.
                    ffmpegController.execCommandBuilder(builderConvert);

                    Clip inputMusic = new Clip(clipMusic.path + ".wav");
                    clipsIn.add(inputMusic);
                }

                // audio mixing
                if (clipsIn.size() >= 2) {
                    //mixa os áudios
                    FfmpegController.Builder builderMix = new FfmpegController.Builder();
                    builderMix.overrideOutput();
                    for (Clip audioTrack : clipsIn) builderMix.input(audioTrack.path);
                    // For two voices plus music this gives "amix=inputs=3:duration=first".
                    builderMix.option("filter_complex", "amix=inputs=" + clipsIn.size() + ":duration=first");
                    String audioMerged = lipp.mixedVideo.getPath() + ".wav";
                    builderMix.output(audioMerged);
                    ffmpegController.execCommandBuilder(builderMix);

                    //now clipsIn holds only one clip, the merged audio
                    clipsIn.clear();

                    Clip clipAudio = new Clip(audioMerged);
                    clipsIn.add(clipAudio);
                }

                //if there is a layer to mix into the video, add it to ffmpeg params list
                if (lipp.hasText() || lipp.hasStickers()) {
                    Clip clipLayer = new Clip(lipp.layerImage.getPath());
                    clipsIn.add(clipLayer);
                }

                //now let's mix all into a single video
                FfmpegController.Builder builderMixLipp = new FfmpegController.Builder();
                builderMixLipp.overrideOutput();

                boolean vCopy = true;

                builderMixLipp.input(lipp.originalVideo.getPath());

                for (Clip clipIn : clipsIn) {
                    // A clip's own start time goes before its input so that it seeks within that
                    // input only.
                    if (!TextUtils.isEmpty(clipIn.startTime))
                        builderMixLipp.option("ss", clipIn.startTime);

                    builderMixLipp.input(clipIn.path);

                    if (clipIn.isImage()) {
                        // We are using overlay for the image, so do NOT copy video codecs.
                        builderMixLipp.option("filter_complex", "overlay=0:0");
                        vCopy = false;
                    }
                }

                builderMixLipp.experimental();
                builderMixLipp.option("acodec", "aac");

                // The video stream is copied without re-encoding only at normal video speed with
                // no image overlay.
                if (lipp.videoSpeed == Lipp.SPEED_NORMAL && vCopy) {
                    builderMixLipp.option("vcodec", "copy");
                }

                builderMixLipp.option("b:a", "128k");
                // The output ends when its shortest stream ends.
                builderMixLipp.option("shortest");

                //check audio and video speed
                String outputPath;
                // When either speed differs from normal, the mix goes to an intermediate
                // ".speed.mp4" file and the speed pass below writes the final mixedVideo.
                if (lipp.audioSpeed == Lipp.SPEED_NORMAL && lipp.videoSpeed == Lipp.SPEED_NORMAL) {
                    outputPath = lipp.mixedVideo.getPath();
                } else {
                    outputPath = LippUtils.Media.getFilePathAs(lipp.mixedVideo, ".speed.mp4");
                }

                builderMixLipp.outputOptimizedVideo(outputPath);
                result = ffmpegController.execCommandBuilder(builderMixLipp) == 0;

                // adjust VIDEO and AUDIO speed if needed, once the mix has succeeded
                if (result && (lipp.audioSpeed != Lipp.SPEED_NORMAL || lipp.videoSpeed != Lipp.SPEED_NORMAL)) {
                    FfmpegController.Builder filterSpeed = new FfmpegController.Builder();
                    filterSpeed.overrideOutput();
                    filterSpeed.input(outputPath);
                    filterSpeed.experimental();
                    filterSpeed.option("filter:a", "atempo=" + lipp.audioSpeed);
                    // The timestamp multiplier is the reciprocal of videoSpeed, so a faster speed
                    // shrinks the presentation times.
                    filterSpeed.option("filter:v", "setpts=" + (1 / lipp.videoSpeed) + "*PTS");
                    filterSpeed.outputOptimizedVideo(lipp.mixedVideo.getPath());

                    result = ffmpegController.execCommandBuilder(filterSpeed) == 0;
                }

                // Success also requires the final file to exist on disk.
                result = result && lipp.mixedVideo.exists();

            }

        } catch (Exception e) {
            // The exception is only printed, and result is returned as it stood when the exception
            // was thrown.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the voice key with the greatest media duration; on a tie the earlier key wins, and
     * it returns -1 if no duration is above zero.
     */
    private int getLongestVoice() {
        long longestDuration = 0;
        long duration;
        int longest = -1;

        for (Integer key : lipp.getOriginalVoiceKeys()) {
            duration = LippUtils.Media.getMediaFileDuration(lipp.getVoiceFile(key));
            if (duration > longestDuration) {
                longest = key;
                longestDuration = duration;
            }
        }

        return longest;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // A null listener is allowed, and the result is then dropped.
        if (listener != null)
            listener.onMixLippEnd(success);
    }
}
