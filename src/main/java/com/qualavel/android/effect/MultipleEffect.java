/*
 * Effect that hands a list of DSPGroupEffect objects to FMODAPI.processDSPGroups, which gets the
 * same input path for all of them and writes a single output. With an empty or absent list it
 * copies the input instead. The elapsed time and the result string are logged.
 */
package com.qualavel.android.effect;

import android.util.Log;

import com.qualavel.android.FMODAPI;
import com.qualavel.android.FMODUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * 混合音效，包含一个或多个单个音效，对同一个输入文件进行处理
 */

public class MultipleEffect extends BaseEffect {


    public MultipleEffect(String label, ArrayList<DSPGroupEffect> dspGroupEffects) {
        super(TYPE_MULTIPLE, label);
        this.dspGroupEffects = dspGroupEffects;
    }


    public MultipleEffect() {
        type = TYPE_MULTIPLE;
    }

    private static final long serialVersionUID = 2577869589388604095L;

    //    单个音效列表
    public ArrayList<DSPGroupEffect> dspGroupEffects;


    @Override
    public String applyEffect(String inputFilePath, String outputFilePath) {
        long start = new Date().getTime();

        // Left empty if the fallback copy fails.
        String result = "";
        if (dspGroupEffects != null && dspGroupEffects.size() > 0) {
            // The list becomes an array of exactly its size, keeping the list's order, for the
            // FMODAPI call.
            result = FMODAPI.processDSPGroups(inputFilePath, outputFilePath, dspGroupEffects.toArray(new DSPGroupEffect[dspGroupEffects.size()]));
        } else {
            File fi = new File(inputFilePath);
            File fo = new File(outputFilePath);
            if (FMODUtils.copyFile(fi, fo)) {
                result = FMODAPI.RESULT_PROCESS_OK;
            }
        }


        long end = new Date().getTime();
        Log.d("FMODEffect", "Process[" + getBaseEffectName() + "] | Time[" + (end - start) + "] | Result[" + result + "]");

        return result;
    }


}
