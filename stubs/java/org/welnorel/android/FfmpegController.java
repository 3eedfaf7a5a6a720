package org.welnorel.android;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnorel.android.architecture.CpuArchHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the ffmpeg wrapper library's FfmpegController (outside code that can't be had
 * here): the device's ffmpeg binary is Debian's /usr/bin/ffmpeg, which runs each command line
 * that a Builder makes; getInfo reads a clip with ffprobe.
 */
public class FfmpegController {

    private static final String TAG = "FfmpegController";
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final String FFPROBE = "/usr/bin/ffprobe";

    private final File workDir;

    public FfmpegController(Context context) {
        workDir = context.getFilesDir();
    }

    /**
     * Runs ffmpeg with the builder's arguments, logs its output and returns its exit code.
     * The ffmpeg that the app was written for turns no input by its display matrix and gives the
     * output the rotation that the command sets ("-metadata:s:v rotate=N", N clockwise). Debian's
     * ffmpeg 5.1 turns inputs unless told -noautorotate, then keeps their matrix on a re-encoded
     * output, and sets a rotation only on a stream that it copies: inputs are read with
     * -noautorotate, and an output whose command sets a rotation is copied once more with it.
     */
    public int execCommandBuilder(Builder builder) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(FFMPEG);
        String rotate = null;
        for (int i = 0; i < builder.args.size(); i++) {
            String arg = builder.args.get(i);
            if ("-i".equals(arg)) {
                command.add("-noautorotate");
            } else if ("-metadata:s:v".equals(arg) && builder.args.get(i + 1).startsWith("rotate=")) {
                rotate = builder.args.get(i + 1).substring("rotate=".length());
            }
            command.add(arg);
        }
        int exitCode = run(command);
        if (exitCode == 0 && rotate != null) {
            File output = new File(builder.args.get(builder.args.size() - 1));
            File rotated = new File(output.getParentFile(), "rotated-" + output.getName());
            // ffmpeg 5.1 reads this tag counterclockwise
            exitCode = run(Arrays.asList(FFMPEG, "-y", "-i", output.getPath(), "-map", "0", "-c", "copy", "-metadata:s:v",
                    "rotate=" + (360 - Integer.parseInt(rotate) % 360) % 360, "-movflags", "+faststart", rotated.getPath()));
            if (exitCode == 0 && !rotated.renameTo(output)) {
                exitCode = 1;
            }
        }
        return exitCode;
    }

    private int run(List<String> command) throws IOException, InterruptedException {
        Log.d(TAG, "[" + CpuArchHelper.getCpuArch() + "] " + command);
        Process process = start(command);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            Log.d(TAG, line);
        }
        int exitCode = process.waitFor();
        Log.d(TAG, "exit code " + exitCode);
        return exitCode;
    }

    /**
     * Fills the clip's audio codec, audio bitrate and video rotation from ffprobe's report.
     */
    public void getInfo(Clip clip) throws IOException, InterruptedException, JSONException {
        List<String> command = new ArrayList<>();
        command.add(FFPROBE);
        command.add("-v");
        command.add("error");
        command.add("-print_format");
        command.add("json");
        command.add("-show_streams");
        command.add(clip.path);
        Process process = start(command);
        StringBuilder report = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            report.append(line).append('\n');
        }
        if (process.waitFor() != 0) {
            throw new IOException("ffprobe failed on " + clip.path + ": " + report);
        }

        JSONArray streams = new JSONObject(report.toString()).getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            String type = stream.optString("codec_type");
            if ("audio".equals(type)) {
                clip.audioCodec = stream.optString("codec_name", null);
                clip.audioBitrate = (int) (stream.optLong("bit_rate", 0) / 1000);
            } else if ("video".equals(type)) {
                JSONObject tags = stream.optJSONObject("tags");
                JSONArray sideData = stream.optJSONArray("side_data_list");
                if (tags != null && tags.has("rotate")) {
                    clip.videoRotate = tags.getInt("rotate");
                } else if (sideData != null) {
                    // The display matrix turns counterclockwise, the rotate tag clockwise
                    for (int j = 0; j < sideData.length(); j++) {
                        if (sideData.getJSONObject(j).has("rotation")) {
                            clip.videoRotate = (360 - sideData.getJSONObject(j).getInt("rotation")) % 360;
                        }
                    }
                }
            }
        }
    }

    private Process start(List<String> command) throws IOException {
        Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
        // ffmpeg asks on its input before overwriting a file without -y: it reads no answer
        process.getOutputStream().close();
        return process;
    }

    /**
     * The arguments of an ffmpeg command line, in the order they are added.
     */
    public static class Builder {

        private final List<String> args = new ArrayList<>();

        /**
         * -y: overwrite the output file
         */
        public Builder overrideOutput() {
            args.add("-y");
            return this;
        }

        /**
         * -key
         */
        public Builder option(String key) {
            args.add("-" + key);
            return this;
        }

        /**
         * -key value
         */
        public Builder option(String key, String value) {
            args.add("-" + key);
            args.add(value);
            return this;
        }

        /**
         * -i path
         */
        public Builder input(String path) {
            return option("i", path);
        }

        /**
         * -strict experimental
         */
        public Builder experimental() {
            return option("strict", "experimental");
        }

        /**
         * -an
         */
        public Builder noAudio() {
            return option("an");
        }

        /**
         * -vn
         */
        public Builder noVideo() {
            return option("vn");
        }

        public Builder output(String path) {
            args.add(path);
            return this;
        }

        /**
         * The output, as an MP4 whose index comes first so it plays while downloading.
         */
        public Builder outputOptimizedVideo(String path) {
            return option("movflags", "+faststart").output(path);
        }
    }
}
