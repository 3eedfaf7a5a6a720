/*
 * Serializable base for effect parameter models. Each subclass passes one of the integer type
 * codes to this constructor, and getType hands that code back so a caller can tell which kind of
 * effect an instance holds.
 */
package com.qualavel.android.dsp;

import java.io.Serializable;

/**
 * Abstract class for DSP data models
 * 
 */
public abstract class FMODDSP implements Serializable {
    private static final long serialVersionUID = 394403931583195047L; 
    
    /**
     * Ten distinct codes, 1 to 10, each used by exactly one subclass in this package.
     */
    public static final int FMOD_DSP_TYPE_COMPRESSION = 1;
    public static final int FMOD_DSP_TYPE_ECHO = 2;
    public static final int FMOD_DSP_TYPE_FLANGE = 3;
    public static final int FMOD_DSP_TYPE_LOWPASS = 4;
    public static final int FMOD_DSP_TYPE_HIGHPASS = 5;
    public static final int FMOD_DSP_TYPE_PITCH = 6;
    public static final int FMOD_DSP_TYPE_REVERBERATION = 7;
    public static final int FMOD_DSP_TYPE_DISTORTION = 8;
    public static final int FMOD_DSP_TYPE_TEMPO = 9;
    public static final int FMOD_DSP_TYPE_CHORUS = 10;
    
    protected int type;
    
    public FMODDSP(int type) {
        this.type = type;
    }
    
    public int getType() {
        return type;
    }

}
