/*
 * Holds low-pass filter settings under type code 4: a cutoff defaulting to 5000 and a resonance
 * defaulting to 1.
 */
package com.qualavel.android.dsp;

/**
 * User data model for FMOD_DSP_LOWPASS effect parameters.
 * 
 */
public class FMODDSPLowPass extends FMODDSP {
    private static final long serialVersionUID = -1718756303873273650L;
    
    public float cutOff = 5000f;
    public float resonance = 1f;

    public FMODDSPLowPass() {
        super(FMOD_DSP_TYPE_LOWPASS);
    }

    /**
     * The freq argument is stored in cutOff and read back through getCutOff.
     */
    public FMODDSPLowPass(float freq, float resonance) {
        super(FMOD_DSP_TYPE_LOWPASS);
        this.cutOff = freq;
        this.resonance = resonance;
    }

    public float getCutOff() {
        return cutOff;
    }
    
    public float getResonance() {
        return resonance;
    }
}
