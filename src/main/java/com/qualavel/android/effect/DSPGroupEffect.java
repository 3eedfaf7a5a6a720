/*
 * Effect that runs an ordered list of FMODDSP units over one input file in a single
 * FMODAPI.processDSPs call; with no units it falls back to a plain file copy. Units can be passed
 * to the constructor or appended one at a time with add, and getDSPsArray hands them to the native
 * call as an array in list order.
 */
package com.qualavel.android.effect;

import android.util.Log;

import com.qualavel.android.FMODAPI;
import com.qualavel.android.FMODUtils;
import com.qualavel.android.dsp.FMODDSP;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * 单个音效  每个单个音效 包含一个或多个dsp
 */

public class DSPGroupEffect extends BaseEffect {


    public DSPGroupEffect(String label, ArrayList<FMODDSP> dsps) {
        super(TYPE_DSPGROUP, label);
        this.dsps = dsps;
    }


    public DSPGroupEffect() {
        type = TYPE_DSPGROUP;
    }


    private static final long serialVersionUID = 2577869589388604095L;

    //    dsp列表
    public ArrayList<FMODDSP> dsps;


    @Override
    public String applyEffect(String inputFilePath, String outputFilePath) {
        long start = new Date().getTime();

        String result = "";
        // An empty or absent list means no processing, so the input is copied, and the empty
        // result becomes RESULT_PROCESS_OK only when the copy succeeds.
        if (dsps != null && dsps.size() > 0) {
            result = FMODAPI.processDSPs(inputFilePath, outputFilePath, getDSPsArray());
        } else {
            File fi = new File(inputFilePath);
            File fo = new File(outputFilePath);
            if (FMODUtils.copyFile(fi, fo)) {
                result = FMODAPI.RESULT_PROCESS_OK;
            }
        }


        long end = new Date().getTime();
        Log.d("FMODEffect", "Process[" + getBaseEffectName() + "] | Time[" + (end - start) + "] Result[" + result + "]");


        return result;
    }


    public void add(FMODDSP dsp) {
        if (dsps == null)
            dsps = new ArrayList<FMODDSP>();
        dsps.add(dsp);
    }

    /**
     * 获得所有DSP列表
     *
     * @return 数组类型
     */
    public FMODDSP[] getDSPsArray() {
        return dsps.toArray(new FMODDSP[dsps.size()]);
    }

}
