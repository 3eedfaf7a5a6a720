/*
 * Holds pitch-shift settings under type code 6: pitch defaults to 1 and FFT size to 1024.
 */
package com.qualavel.android.dsp;

/**
 * User data model for FMOD_DSP_PITCH effect parameters.
 * 
 */
public class FMODDSPPitch extends FMODDSP {
    private static final long serialVersionUID = 4141144527089557093L;
    
    public float pitch = 1f;
    /**
     * Kept as a float like the other parameters, although the default is a whole number.
     */
    public float fftSize = 1024f;

    public FMODDSPPitch() {
        super(FMOD_DSP_TYPE_PITCH);
    }

    public FMODDSPPitch(float pitch, float fftSize) {
        super(FMOD_DSP_TYPE_PITCH);
        this.pitch = pitch;
        this.fftSize = fftSize;
    }

    public float getPitch() {
        return pitch;
    }

    public float getFFTSize() {
        return fftSize;
    }
}
