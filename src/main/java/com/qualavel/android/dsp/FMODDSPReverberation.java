/*
 * Holds thirteen reverb parameters under type code 7 as public fields, each with a getter. The
 * no-argument constructor keeps the defaults shown. The other constructor replaces every field, so
 * a caller who changes only one value must still pass all thirteen.
 */
package com.qualavel.android.dsp;

/**
 * User data model for FMOD_DSP_REVERB effect parameters.
 * 
 */
public class FMODDSPReverberation extends FMODDSP {
    private static final long serialVersionUID = -1992782199750905726L;
    
    public float decayTime = 1500f;
    public float earlyDelay = 20f;
    public float lateDelay = 40f;
    public float hfReference = 5000f;
    public float hfDecayRatio = 50f;
    public float diffusion = 100f;
    public float density = 100f;
    public float lowShelfFrequency = 250f;
    /**
     * Paired with lowShelfFrequency above and read through getLowShellGain; it defaults to 0.
     */
    public float lowShellGain = 0f;
    public float highCut = 20000f;
    public float earlyLateMix = 50f;
    /**
     * The only negative default in this class; dryLevel below stays at 0.
     */
    public float wetLevel = -6f;
    public float dryLevel = 0f;

    public FMODDSPReverberation() {
        super(FMOD_DSP_TYPE_REVERBERATION);
    }

    /**
     * Arguments come in field declaration order, from decayTime through earlyLateMix, then
     * wetLevel before dryLevel. This is the reverse of FMODDSPEcho, which takes the dry level
     * first.
     */
    public FMODDSPReverberation(float decayTime, float earlyDelay, float lateDelay, float hfReference, 
            float hfDecayRatio, float diffusion, float density, float lowShelfFrequency, 
            float lowShellGain, float highCut, float earlyLateMix, float wetLevel, float dryLevel) {
        super(FMOD_DSP_TYPE_REVERBERATION);
        
        this.decayTime = decayTime;
        this.earlyDelay = earlyDelay;
        this.lateDelay = lateDelay;
        this.hfReference = hfReference;
        this.hfDecayRatio = hfDecayRatio;
        this.diffusion = diffusion;
        this.density = density;
        this.lowShelfFrequency = lowShelfFrequency;
        this.lowShellGain = lowShellGain;
        this.highCut = highCut;
        this.earlyLateMix = earlyLateMix;
        this.wetLevel = wetLevel;
        this.dryLevel = dryLevel;
    }
    
    public float getDecayTime() {
        return decayTime;
    }
    
    public float getEarlyDelay() {
        return earlyDelay;
    }
    
    public float getLateDelay() {
        return lateDelay;
    }
    
    public float getHfReference() {
        return hfReference;
    }
    
    public float getHfDecayRatio() {
        return hfDecayRatio;
    }
    
    public float getDiffusion() {
        return diffusion;
    }
    
    public float getDensity() {
        return density;
    }
    
    public float getLowShelfFrequency() {
        return lowShelfFrequency;
    }
    
    public float getLowShellGain() {
        return lowShellGain;
    }
    
    public float getHighCut() {
        return highCut;
    }
    
    public float getEarlyLateMix() {
        return earlyLateMix;
    }
    
    public float getWetLevel() {
        return wetLevel;
    }
    
    public float getDryLevel() {
        return dryLevel;
    }
}
