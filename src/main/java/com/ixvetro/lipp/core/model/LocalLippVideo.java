/*
 * Wraps a video already on the device as a Lippable, storing a video path and an audio path; every
 * instance reports the id local and no thumbnail.
 */
package com.ixvetro.lipp.core.model;

import android.content.Context;

import java.io.File;

public class LocalLippVideo extends Lippable{

    private static final long serialVersionUID = -5793266699173224016L;

    public static final String ID = "local";

    private String videoPath;

    public LocalLippVideo(String videoPath, String audioPath){
        this.videoPath = videoPath;
        this.audioPath = audioPath;
    }

    private String audioPath;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean hasThumbnail() {
        return false;
    }

    @Override
    public String getThumbnail() {
        return null;
    }

    /**
     * Ignores context and quality and returns the stored path, whether or not the file exists.
     */
    @Override
    public File getLocalVideoForQuality(Context context, QualitableCloudObject.Quality quality) {
        return new File(videoPath);
    }

    public String getAudioPath() {
        return audioPath;
    }
}
