/*
 * Effect that chains its effects in list order, each step reading the previous step's output.
 * Intermediate results go to timestamped WAV files next to the original input, and only the last
 * effect writes to the requested output path.
 */
package com.qualavel.android.effect;

import android.util.Log;

import com.qualavel.android.FMODAPI;
import com.qualavel.android.FMODUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * 顺序音效，每个sequence包含一个或多个音效，
 * 每个音效的输入是上一个音效的输出，
 * 整个sequence唯一的输出文件是最后一个音效的输出
 */
public class SequenceEffect extends BaseEffect implements Serializable {

    public SequenceEffect(String label, ArrayList<BaseEffect> effects) {
        this.label = label;
        this.effects = effects;
    }

    public SequenceEffect() {

    }

    private static final long serialVersionUID = -8882575913761498050L;

    public String label;

    public ArrayList<BaseEffect> effects;

    @Override
    public String applyEffect(String inputFilePath, String outputFilePath) {
        long start = new Date().getTime();

        String input = null;
        String output = null;
        // Stays null if effects is empty, since the loop then never runs.
        String result = null;
        for(int i=0; i<effects.size(); i++) {
            input = i == 0 ? inputFilePath : output;
            // Earlier steps get a name built from the input path, the step's effect name and the
            // current time.
            output = i == effects.size() - 1 ? outputFilePath : FMODUtils.getFilePathAs(new File(inputFilePath), "-" + effects.get(i).getBaseEffectName() + "-" + System.currentTimeMillis() + ".wav");
            result = effects.get(i).applyEffect(input, output);

            // delete intermediate file
            if (!input.equals(inputFilePath)) {
                new File(input).delete();
            }

            // On failure, the partial output is removed and the failing result is returned without
            // running the later steps.
            if(!FMODAPI.RESULT_PROCESS_OK.equals(result)) {
                new File(output).delete();
                break;
            }
        }

        long end = new Date().getTime();
        Log.d("FMODEffect", "Process Time [" + getBaseEffectName() + "] : " + (end-start));

        return result;
    }
}
