/*
 * Holds a tempo factor under type code 9, defaulting to 1 unless passed to the constructor.
 */
package com.qualavel.android.dsp;

/**
 * User data model for FMOD_DSP_TEMPO effect parameters.
 * 
 */
public class FMODDSPTempo extends FMODDSP {
    private static final long serialVersionUID = -3700264741212908369L;
    
    public float tempo = 1f;

    public FMODDSPTempo() {
        super(FMOD_DSP_TYPE_TEMPO);
    }

    public FMODDSPTempo(float tempo) {
        super(FMOD_DSP_TYPE_TEMPO);
        this.tempo = tempo;
    }

    public float getTempo() {
        return tempo;
    }
}
