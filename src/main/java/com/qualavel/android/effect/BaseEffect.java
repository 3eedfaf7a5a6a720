/*
 * Abstract base for audio effects that turn one input file into one output file. Each subclass
 * sets an integer type code and a label, and applyEffect returns a result string that callers
 * compare with FMODAPI.RESULT_PROCESS_OK.
 */
package com.qualavel.android.effect;

import java.io.Serializable;

/**
 * 音效：（如voice、rock、opera等）分为单个音效、顺序音效、混合音效三种
 */
public abstract class BaseEffect implements Serializable {
    public String label;


    public BaseEffect() {
    }

    public BaseEffect(int type, String label) {
        this.type = type;
        this.label = label;
    }

    private static final long serialVersionUID = -9103849078277545104L;

    //拷贝  不做处理
    public static final int TYPE_COPY = 1;

    //本地文件的两个音频混合   如录音和原声音频的混合
    public static final int TYPE_LOCALMUSIC = 2;

    //背景音乐和原声音频的混合
    public static final int TYPE_MUSIC = 5;
    public int type;

    public abstract String applyEffect(String inputFilePath, String outputFilePath);

    public String getBaseEffectName() {
        // For example, a CopyEffect labelled "raw" is named "CopyEffect_raw".
        return getClass().getSimpleName() + "_" + label;
    }

    //单个音效  每个单个音效 包含一个或多个dsp
    public static final int TYPE_DSPGROUP = 4;

    //混合音效   包含一个或多个单个音效
    public static final int TYPE_MULTIPLE = 3;


}
