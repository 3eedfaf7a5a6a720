/*
 * Effect that copies the input file unchanged to the output path, timing the copy and logging the
 * elapsed milliseconds under the "FMODEffect" tag.
 */
package com.qualavel.android.effect;

import android.util.Log;

import com.qualavel.android.FMODAPI;
import com.qualavel.android.FMODUtils;

import java.io.File;
import java.util.Date;

public class CopyEffect extends BaseEffect {

    public CopyEffect(String label) {
        super(TYPE_COPY, label);
    }

    public CopyEffect() {
        type = TYPE_COPY;
    }


    private static final long serialVersionUID = 2189765133850266491L;

    @Override
    public String applyEffect(String inputFilePath, String outputFilePath) {
        long start = new Date().getTime();

        // Stays empty when the copy fails, so callers checking for RESULT_PROCESS_OK treat a
        // failed copy as failure.
        String result = "";
        File fi = new File(inputFilePath);
        File fo = new File(outputFilePath);
        if(FMODUtils.copyFile(fi, fo)) {
            result = FMODAPI.RESULT_PROCESS_OK;
        }

        long end = new Date().getTime();
        Log.d("FMODEffect", "Process Time [" + getBaseEffectName() + "] : " + (end-start));

        return result;
    }

}
