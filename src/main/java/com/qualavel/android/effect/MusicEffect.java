/*
 * Effect that lays a stored background track under the input. The MP3 named by audio in the app's
 * files directory is faded out into a WAV sized to the input's duration, that WAV is mixed with
 * the input at 0.5, and the WAV is then deleted. Both file locations are derived from the Context
 * that FMODAPI.getContext supplies.
 */
package com.qualavel.android.effect;

import android.content.Context;
import android.util.Log;

import com.qualavel.android.FMODAPI;
import com.qualavel.android.FMODUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class MusicEffect extends BaseEffect implements Serializable {
    public MusicEffect(String label) {
        super(TYPE_MUSIC, label);
    }

    public MusicEffect() {
        type = TYPE_MUSIC;
    }

    private static final long serialVersionUID = 7840464090965048381L;

    /**
     * Length added after the input's duration, in the same units that getAudioDuration returns.
     */
    private static final long FADE_DURATION = 1500;

    public String audio;

    @Override
    public String applyEffect(String inputFilePath, String outputFilePath) {
        long start = new Date().getTime();

        Context context = FMODAPI.getContext();

        String result = null;
        int duration = FMODUtils.getAudioDuration(context, inputFilePath);

        // The last two arguments are the input's duration and that duration plus FADE_DURATION,
        // for example 10000 and 11500.
        result = FMODAPI.fadeOut(
                getLocalMP3AudioFile(context).getPath(),
                getLocalWAVTrimedFadedAudioFilePath(context),
                duration, duration + FADE_DURATION);
        if (FMODAPI.RESULT_PROCESS_OK.equals(result)) {
            String[] inputs = {inputFilePath, getLocalWAVTrimedFadedAudioFilePath(context)};
            result = FMODAPI.mix(inputs, 0.5f, outputFilePath);
            new File(getLocalWAVTrimedFadedAudioFilePath(context)).delete();
        }

        long end = new Date().getTime();
        Log.d("FMODEffect", "Process Time [" + getBaseEffectName() + "] : " + (end-start));

        return result;
    }

    public File getLocalMP3AudioFile(Context context) {
        File audioDir = new File(context.getFilesDir(), MusicEffect.class.getSimpleName() + "/");
        audioDir.mkdirs();
        return new File(audioDir, audio + ".mp3");
    }

    public String getLocalWAVTrimedFadedAudioFilePath(Context context) {
        return FMODUtils.getFilePathAs(getLocalMP3AudioFile(context), "-trimedfaded.wav");
    }
}
