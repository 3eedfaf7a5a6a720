package org.welnorel.android;

/**
 * Stand-in for the ffmpeg wrapper library's Clip (outside code that can't be had here): a media
 * file and what FfmpegController.getInfo found in it.
 */
public class Clip {

    private static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg"};

    public String path;
    /** Offset to start reading at, as ffmpeg's -ss takes it; null for none */
    public String startTime;
    public String audioCodec;
    /** In kb/s */
    public int audioBitrate;
    /** Rotation of the video, in degrees */
    public int videoRotate;

    public Clip(String path) {
        this.path = path;
    }

    public boolean isImage() {
        String lowerPath = path.toLowerCase();
        for (String extension : IMAGE_EXTENSIONS) {
            if (lowerPath.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
