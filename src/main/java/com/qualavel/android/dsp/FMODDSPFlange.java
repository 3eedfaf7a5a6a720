/*
 * Holds flange parameters under type code 3, defaulting to mix 50, depth 1 and rate 0.1.
 */
package com.qualavel.android.dsp;

/**
 * User data model for FMOD_DSP_FLANGE effect parameters.
 * 
 */
public class FMODDSPFlange extends FMODDSP {
    private static final long serialVersionUID = 2810153653622572716L;
    
    public float mix = 50f;
    public float depth = 1f;
    public float rate = 0.1f;

    public FMODDSPFlange() {
        super(FMOD_DSP_TYPE_FLANGE);
    }

    /**
     * Takes depth before rate, the reverse of FMODDSPChorus, so swapping the two arguments
     * silently changes the effect.
     */
    public FMODDSPFlange(float mix, float depth, float rate) {
        super(FMOD_DSP_TYPE_FLANGE);
        this.mix = mix;
        this.depth = depth;
        this.rate = rate;
    }

    public float getMix() {
        return mix;
    }

    public float getDepth() {
        return depth;
    }
    
    public float getRate() {
        return rate;
    }
}
