/*
 * Holds one editing session: a source video copied into private storage, voice recordings per
 * index, optional per-index filters, music, text, stickers, hashtags and playback speeds. Every
 * session file lives under a Lipp folder in the app's files directory with fixed names, so the
 * public constructor deletes the fixed files an earlier session left. Voice paths are registered
 * lazily by index, original as WAV and modified as AAC, and getVoiceFile prefers the modified one
 * when that index has a filter. reset clears edits but keeps the copied source video, while
 * deleteFiles also removes it.
 */
package com.ixvetro.lipp.core.model;

import android.content.Context;
import android.text.TextUtils;

import com.ixvetro.lipp.utils.LippUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class Lipp implements Serializable
{
    public static final int SPEED_TYPE_VIDEO_ONLY = 0;

    public static final int SPEED_TYPE_AUDIO_ONLY = 1;

    public static final int SPEED_TYPE_VIDEO_AUDIO = 2;

    public static final float SPEED_NORMAL = 1.0f;

    public static final float SPEED_LAPSE = 4.0f;

    public static final float SPEED_FAST = 2.0f;

    public static final float SPEED_SLOW = 0.5f;

    public static final float MUSIC_VOLUME_WITH_VOICE = 0.1f;

    public static final float MUSIC_VOLUME_WITHOUT_VOICE = 0.3f;

    public static final float MUSIC_VOLUME_MAX = 0.5f;

    public static final String EXTENSION_MP4 = ".mp4";

    public static final String EXTENSION_WAV = ".wav";

    public static final String EXTENSION_AAC = ".aac";

    public static final String EXTENSION_PNG = ".png";

    private static final long serialVersionUID = 80547168341819968L;

    private File baseDir;

    /**
     * Maps a voice index to its WAV path; an entry can exist before its file is written, because
     * getOriginalVoiceFile registers paths on demand.
     */
    private HashMap<Integer, File> originalVoices;

    private HashMap<Integer, File> modifiedVoices;

    private ArrayList<String> hashtags;

    private HashMap<Integer, LippFilter> filters;

    public Lippable lippable;

    public QualitableCloudObject.Quality quality;

    public File publicVideo;

    public File originalVideo;

    public File mixedVideo;

    public File layerImage;

    public LocalMusic localMusic;

    public String textTop;

    public String textBottom;

    public ArrayList<Integer> stickers;

    public long trackStartTime;

    public float voiceVolume = 1.0f;

    public float musicVolume = MUSIC_VOLUME_WITHOUT_VOICE;

    public float audioSpeed = SPEED_NORMAL;

    public float videoSpeed = SPEED_NORMAL;

    private Lipp()
    {

    }

    /**
     * Copies the lippable's local video for the chosen quality to the fixed originalVideo path
     * through LippUtils.
     */
    public void setLippable(Context context, Lippable lippable, QualitableCloudObject.Quality quality)
    {
        this.lippable = lippable;
        this.quality = quality;
        LippUtils.Media.copyFile(lippable.getLocalVideoForQuality(context, quality), this.originalVideo);
    }

    /**
     * Creates the folder if needed; the maps are still empty here, so deleteFiles only removes the
     * three fixed files. publicVideo stays null.
     */
    public Lipp(Context context)
    {
        baseDir = new File(context.getFilesDir(), Lipp.class.getSimpleName() + "/");
        baseDir.mkdirs();
        originalVoices = new HashMap<Integer, File>();
        modifiedVoices = new HashMap<Integer, File>();
        filters = new HashMap<Integer, LippFilter>();
        stickers = new ArrayList<Integer>();

        originalVideo = new File(baseDir, "original-video" + EXTENSION_MP4);
        mixedVideo = new File(baseDir, "mixed-video" + EXTENSION_MP4);
        layerImage = new File(baseDir, "layer" + EXTENSION_PNG);

        deleteFiles();
    }

    public void deleteFiles()
    {
        for (File originalVoice : originalVoices.values())
        {
            originalVoice.delete();
        }
        originalVoices.clear();

        for (File modifiedVoice : modifiedVoices.values())
        {
            modifiedVoice.delete();
        }
        modifiedVoices.clear();

        if (originalVideo != null)
        {
            originalVideo.delete();
        }

        if (mixedVideo != null)
        {
            mixedVideo.delete();
        }

        if (layerImage != null)
        {
            layerImage.delete();
        }
    }

    /**
     * Unlike deleteFiles, leaves originalVideo on disk, and returns every edit field to its
     * starting value, including music volume 0.3 and both speeds 1.0.
     */
    public void reset()
    {
        for (File originalVoice : originalVoices.values())
        {
            originalVoice.delete();
        }
        originalVoices.clear();

        for (File modifiedVoice : modifiedVoices.values())
        {
            modifiedVoice.delete();
        }
        modifiedVoices.clear();

        if (mixedVideo != null)
        {
            mixedVideo.delete();
        }

        if (layerImage != null)
        {
            layerImage.delete();
        }

        lippable = null;
        quality = null;
        publicVideo = null;
        localMusic = null;
        trackStartTime = 0;
        textTop = null;
        textBottom = null;
        stickers.clear();
        filters.clear();
        hashtags = null;
        voiceVolume = 1.0f;
        musicVolume = MUSIC_VOLUME_WITHOUT_VOICE;
        audioSpeed = SPEED_NORMAL;
        videoSpeed = SPEED_NORMAL;
    }

    /**
     * Takes the longest voice recording, so voices of 3000 and 4500 give 4500; with no voices it
     * uses the source video's duration. The -1 start only survives if every voice duration is
     * below it.
     */
    public long getLippDuration()
    {
        long duration = -1;
        if (originalVoices.size() > 0)
        {
            for (File originalVoice : originalVoices.values())
            {
                long voiceDuration = LippUtils.Media.getMediaFileDuration(originalVoice);
                duration = Math.max(voiceDuration, duration);
            }
        }
        else
        {
            duration = LippUtils.Media.getMediaFileDuration(originalVideo);
        }

        return duration;
    }

    /**
     * Null for an index with no voice; otherwise the modified path replaces the original only when
     * both a filter and a modified path exist for that index, whether or not that file has been
     * written.
     */
    public File getVoiceFile(int index)
    {
        File result = null;

        if (originalVoices.containsKey(index))
        {
            result = originalVoices.get(index);

            if (filters.containsKey(index) && modifiedVoices.containsKey(index))
            {
                result = modifiedVoices.get(index);
            }
        }

        return result;
    }

    public Set<Integer> getOriginalVoiceKeys()
    {
        return originalVoices.keySet();
    }

    /**
     * On first call for index 2 registers original-voice-2.wav without creating the file.
     */
    public File getOriginalVoiceFile(int index)
    {
        if (!originalVoices.containsKey(index))
        {
            originalVoices.put(index, new File(baseDir, "original-voice-" + index + EXTENSION_WAV));
        }

        return originalVoices.get(index);
    }

    /**
     * Any added voice lowers music volume to MUSIC_VOLUME_WITH_VOICE (0.1);
     * deleteOriginalVoiceFile restores 0.3 once the last voice is removed.
     */
    public void addOriginalVoiceFile(int index, File voiceFile)
    {
        LippUtils.Media.copyFile(voiceFile, getOriginalVoiceFile(index));
        musicVolume = MUSIC_VOLUME_WITH_VOICE;
    }

    /**
     * For an index never registered, the getter first adds a path and remove drops it again, so
     * the map ends as it was.
     */
    public void deleteOriginalVoiceFile(int index)
    {
        File voiceFile = getOriginalVoiceFile(index);
        voiceFile.delete();
        originalVoices.remove(index);

        if (originalVoices.isEmpty())
        {
            musicVolume = MUSIC_VOLUME_WITHOUT_VOICE;
        }
    }

    public File getModifiedVoiceFile(int index)
    {
        if (!modifiedVoices.containsKey(index))
        {
            modifiedVoices.put(index, new File(baseDir, "modified-voice-" + index + EXTENSION_AAC));
        }

        return modifiedVoices.get(index);
    }

    public void deleteModifiedVoiceFile(int index)
    {
        File voiceFile = getModifiedVoiceFile(index);
        voiceFile.delete();
        modifiedVoices.remove(index);
    }

    public boolean hasVoice()
    {
        return !originalVoices.isEmpty();
    }

    public boolean hasMusic()
    {
        return !(localMusic == null);
    }

    public boolean hasText()
    {
        return !TextUtils.isEmpty(textTop) || !TextUtils.isEmpty(textBottom);
    }

    public boolean hasStickers()
    {
        return !stickers.isEmpty();
    }

    public boolean hasFilter()
    {
        return !filters.isEmpty();
    }

    /**
     * Strips one leading #, so #fun and fun are the same tag while ##fun is kept as #fun; null or
     * empty input is ignored and duplicates are skipped.
     */
    public void addHashtag(String hashtag)
    {
        if (!TextUtils.isEmpty(hashtag))
        {
            if (hashtags == null)
            {
                hashtags = new ArrayList<String>();
            }

            if (hashtag.startsWith("#"))
            {
                hashtag = hashtag.substring(1);
            }

            if (!hashtags.contains(hashtag))
            {
                hashtags.add(hashtag);
            }
        }
    }

    /**
     * Applies the same # stripping before matching, so removing #fun removes the stored fun.
     */
    public void removeHashtag(String hashtag)
    {
        if (!TextUtils.isEmpty(hashtag))
        {
            if (hashtags == null)
            {
                hashtags = new ArrayList<String>();
            }

            if (hashtag.startsWith("#"))
            {
                hashtag = hashtag.substring(1);
            }

            if (hashtags.contains(hashtag))
            {
                hashtags.remove(hashtag);
            }
        }
    }

    public boolean hasHashtags()
    {
        return !(hashtags == null || hashtags.isEmpty());
    }

    public int getHashtagCount()
    {
        return hasHashtags() ? hashtags.size() : 0;
    }

    public ArrayList<String> getHashtags()
    {
        if (hashtags == null)
        {
            hashtags = new ArrayList<String>();
        }

        return hashtags;
    }

    public LippFilter getLippFilter(int index)
    {
        return filters.get(index);
    }

    public void removeLippFilter(int index)
    {
        filters.remove(index);
    }

    public void addLippFilter(int index, LippFilter lippFilter)
    {
        filters.put(index, lippFilter);
    }

    /**
     * Audio speed wins whenever it differs from normal: video 2.0 with audio 0.5 gives 0.5, video
     * 2.0 with audio 1.0 gives 2.0.
     */
    public float getSpeed()
    {
        float speed = videoSpeed;
        if (audioSpeed != SPEED_NORMAL)
        {
            speed = audioSpeed;
        }

        return speed;
    }

    /**
     * Equal speeds, including both normal, give VIDEO_AUDIO; otherwise a changed video speed gives
     * VIDEO_ONLY even if audio also changed (video 2.0, audio 0.5), and only a changed audio with
     * normal video gives AUDIO_ONLY. Floats are compared exactly.
     */
    public int getSpeedType()
    {
        int speedType = SPEED_TYPE_VIDEO_AUDIO;

        if (videoSpeed == audioSpeed)
        {
            speedType = SPEED_TYPE_VIDEO_AUDIO;
        }
        else if (videoSpeed != SPEED_NORMAL)
        {
            speedType = SPEED_TYPE_VIDEO_ONLY;
        }
        else if (audioSpeed != SPEED_NORMAL)
        {
            speedType = SPEED_TYPE_AUDIO_ONLY;
        }

        return speedType;
    }

    public int getStickerCount()
    {
        return hasStickers() ? stickers.size() : 0;
    }
}
