/*
 * Effect that overlays a second audio file, named by audio, onto the input. The second file is
 * trimmed to the input's duration into a temporary WAV beside the input, mixed with the input at
 * volume 1.0, and the temporary file is then removed.
 */
package com.qualavel.android.effect;

import android.content.Context;
import android.util.Log;

import com.qualavel.android.FMODAPI;
import com.qualavel.android.FMODUtils;

import java.io.File;
import java.util.Date;

public class LocalMusicEffect extends BaseEffect {

    public LocalMusicEffect(String label, String audio) {
        super(TYPE_LOCALMUSIC, label);
        this.audio = audio;
    }

    public LocalMusicEffect() {
        type = TYPE_LOCALMUSIC;
    }

    private static final long serialVersionUID = 8903156216783287686L;

//    音频文件

    public String audio;

    @Override
    public String applyEffect(String inputFilePath, String outputFilePath) {
        long start = new Date().getTime();

        Context context = FMODAPI.getContext();

        String result = null;
        int duration = FMODUtils.getAudioDuration(context, inputFilePath);

        File woutput = new File(FMODUtils.getFilePathAs(new File(inputFilePath), "-" + getBaseEffectName() + ".wav"));
        result = FMODAPI.trim(audio, woutput.toString(), 0, duration);
        // Mixing is skipped when trimming fails, and the trim result is returned instead.
        if(FMODAPI.RESULT_PROCESS_OK.equals(result)) {
            String[] inputs = {inputFilePath, woutput.toString()};
            result = FMODAPI.mix(inputs, 1.0f, outputFilePath);
        }

        // Runs whether or not trim or mix succeeded, so no temporary file is left behind on
        // failure.
        woutput.delete();

        long end = new Date().getTime();
        Log.d("FMODEffect", "Process Time [" + getBaseEffectName() + "] : " + (end-start));

        return result;
    }


}
