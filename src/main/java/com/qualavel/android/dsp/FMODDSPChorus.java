/*
 * Holds chorus parameters under type code 10. The no-argument constructor keeps the defaults 50,
 * 0.8 and 3; the other constructor replaces all three.
 */
package com.qualavel.android.dsp;

/**
 * User data model for FMOD_DSP_CHORUS effect parameters.
 * 
 */
public class FMODDSPChorus extends FMODDSP {
    private static final long serialVersionUID = -1718756303673273650L;
    
    public float mix = 50f;
    public float rate = 0.8f;
    public float depth = 3f;

    public FMODDSPChorus() {
        super(FMOD_DSP_TYPE_CHORUS);
    }

    /**
     * Arguments come in the order mix, rate, depth, unlike FMODDSPFlange, which takes depth before
     * rate.
     */
    public FMODDSPChorus(float mix, float rate, float depth) {
        super(FMOD_DSP_TYPE_CHORUS);
        this.mix = mix;
        this.rate = rate;
        this.depth = depth;
    }
    
    public float getMix() {
        return mix;
    }
 public float getRate() {
        return rate;
    }
 public float getDepth() {
         return depth;
     }

}
