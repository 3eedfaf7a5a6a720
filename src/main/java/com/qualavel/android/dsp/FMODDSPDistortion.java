/*
 * Holds a single distortion level under type code 8, defaulting to 0.5 unless passed to the
 * constructor.
 */
package com.qualavel.android.dsp;

/**
 * User data model for FMOD_DSP_DISTORTION effect parameters.
 * 
 */
public class FMODDSPDistortion extends FMODDSP {
    private static final long serialVersionUID = -1718756303673273650L;
    
    public float level = 0.5f;

    public FMODDSPDistortion() {
        super(FMOD_DSP_TYPE_DISTORTION);
    }

    public FMODDSPDistortion(float level) {
        super(FMOD_DSP_TYPE_DISTORTION);
        this.level = level;
    }

    public float getLevel() {
        return level;
    }
}
