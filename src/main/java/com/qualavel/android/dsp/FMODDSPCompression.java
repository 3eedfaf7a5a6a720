/*
 * Holds compressor parameters under type code 1 as public fields, readable directly or through the
 * getters. The no-argument constructor keeps the defaults shown, and the six-argument one sets
 * every field.
 */
package com.qualavel.android.dsp;

/**
 * User data model for FMOD_DSP_COMPRESSION effect parameters.
 * 
 */
public class FMODDSPCompression extends FMODDSP {
    private static final long serialVersionUID = -1119150915265006221L;
    
    public float threshold = 0f;
    public float ratio = 2.5f;
    public float attack = 20f;
    public float release = 100f;
    public float gain = 0f;
    /**
     * The only non-float parameter; it defaults to false.
     */
    public boolean useSideChain = false;
    
    public FMODDSPCompression() {
        super(FMOD_DSP_TYPE_COMPRESSION);
    }

    /**
     * Arguments follow field order: threshold, ratio, attack, release, gain, then the side-chain
     * flag.
     */
    public FMODDSPCompression(float threshold, float ratio, float attack, float release, float gain, boolean useSideChain) {
        super(FMOD_DSP_TYPE_COMPRESSION);
        this.threshold = threshold;
        this.ratio = ratio;
        this.attack = attack;
        this.release = release;
        this.gain = gain;
        this.useSideChain = useSideChain;
    }

    public float getThreshold() {
        return threshold;
    }

    public float getRatio() {
        return ratio;
    }
    
    public float getAttack() {
        return attack;
    }
    
    public float getRelease() {
        return release;
    }
    
    public float getGain() {
        return gain;
    }
    
    public boolean getUseSideChain() {
        return useSideChain;
    }
}
