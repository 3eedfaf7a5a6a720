/*
 * Holds high-pass filter settings under type code 5. It has the same fields and defaults as
 * FMODDSPLowPass, and only the type code tells them apart.
 */
package com.qualavel.android.dsp;

/**
 * User data model for FMOD_DSP_HIGHPASS effect parameters.
 * 
 */
public class FMODDSPHighPass extends FMODDSP {
    private static final long serialVersionUID = -1718757303873273650L;
    
    public float cutOff = 5000f;
    public float resonance = 1f;

    public FMODDSPHighPass() {
        super(FMOD_DSP_TYPE_HIGHPASS);
    }

    /**
     * The freq argument is stored in cutOff and read back through getCutOff.
     */
    public FMODDSPHighPass(float freq, float resonance) {
        super(FMOD_DSP_TYPE_HIGHPASS);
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
