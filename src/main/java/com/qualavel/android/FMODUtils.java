/*
 * Static file helpers used around the audio processing: a channel-based file copy, a path rewrite
 * that swaps the extension, and a duration query through the platform MediaPlayer. The methods are
 * independent and keep no state.
 */
package com.qualavel.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FMODUtils {

    public static final String EXTENSION_WAV = ".wav";
    public static final String EXTENSION_MP3 = ".mp3";

    /**
     * Returns true only when the transferTo call completes. Any exception is printed and yields
     * false. FileOutputStream truncates an existing output file before the copy.
     */
    public static boolean copyFile(File input, File output) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(input);
            outStream = new FileOutputStream(output);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both the success and the failure path. Each stream is closed in its own try,
            // so one failing close does not skip the other.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static boolean copyFile(String inputPath, String outputPath) {
        return copyFile(new File(inputPath), new File(outputPath));
    }

    /**
     * Example: "/a/song.mp3" with ".wav" finds the old extension ".mp3" and returns "/a/song.wav".
     * A name with no dot returns the path unchanged.
     */
    public static String getFilePathAs(File input, String extension) {
        String retPath = input.getPath();
        String oldExtension = getFileExtension(input);
        if (!TextUtils.isEmpty(oldExtension)) {
            retPath = input.getPath().replaceAll(oldExtension + "$", extension);
        }

        return retPath;
    }

    // 원본 파일에서 확장자를 가져온다.
    private static String getFileExtension(File file) {
        String fileName = file.getName();
        int dot = fileName.lastIndexOf(".");
        // The extension keeps its dot and comes from the last dot: "a.tar.gz" gives ".gz", and "a"
        // gives "".
        return (dot == -1) ? "" : fileName.substring(dot);
    }

    public static int getAudioDuration(Context context, String audioFilePath) {
        int duration = 0;
        // MediaPlayer.create returns null when it cannot prepare the source, and the method then
        // returns 0. Otherwise the duration in milliseconds is read and the player is reset and
        // released.
        MediaPlayer mp = MediaPlayer.create(context, Uri.parse(audioFilePath));
        if (mp != null) {
            duration= mp.getDuration();
            mp.reset();
            mp.release();
        }
        
        return duration;
    }
}
