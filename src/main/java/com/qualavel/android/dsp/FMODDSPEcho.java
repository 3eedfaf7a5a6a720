/*
 * Holds echo parameters under type code 2. The no-argument constructor keeps delay 500, feedback
 * 50 and both levels at 0; the other constructor sets all four.
 */
package com.qualavel.android.dsp;

/**
 * User data model for FMOD_DSP_ECHO effect parameters.
 * 
 */
public class FMODDSPEcho extends FMODDSP {
    private static final long serialVersionUID = -5423918737254596693L;
    
    public float delay = 500f;
    public float feedback = 50f;
    public float dryLevel = 0f;
    public float wetLevel = 0f;

    public FMODDSPEcho() {
        super(FMOD_DSP_TYPE_ECHO);
    }

    /**
     * Arguments follow field order: delay, feedback, dry level, then wet level.
     */
    public FMODDSPEcho(float delay, float feedback, float dryLevel, float wetLevel) {
        super(FMOD_DSP_TYPE_ECHO);
        this.delay = delay;
        this.feedback = feedback;
        this.dryLevel = dryLevel;
        this.wetLevel = wetLevel;
    }

    public float getDelay() {
        return delay;
    }

    public float getFeedback() {
        return feedback;
    }
    
    public float getDryLevel() {
        return dryLevel;
    }
    
    public float getWetLevel() {
        return wetLevel;
    }
}
