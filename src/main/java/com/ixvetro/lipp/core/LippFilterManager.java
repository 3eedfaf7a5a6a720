/*
 * Builds the app's voice filters, each a LippFilter pairing a name and two drawable resource ids
 * with a chain of DSP effect objects. A single lazily created instance caches the list. getFilters
 * builds it once from DEFAULT_FILTERS_CONFIG through parseFiltersConfig, which asks
 * getFilterByName for each name and drops any name it does not match. Every later call returns
 * that same list object.
 */
package com.ixvetro.lipp.core;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LippFilter;
import com.qualavel.android.dsp.FMODDSP;
import com.qualavel.android.dsp.FMODDSPDistortion;
import com.qualavel.android.dsp.FMODDSPFlange;
import com.qualavel.android.dsp.FMODDSPHighPass;
import com.qualavel.android.dsp.FMODDSPLowPass;
import com.qualavel.android.dsp.FMODDSPPitch;
import com.qualavel.android.dsp.FMODDSPReverberation;
import com.qualavel.android.effect.DSPGroupEffect;
import com.qualavel.android.effect.MultipleEffect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LippFilterManager {
    /**
     * Each name is used as a switch label in getFilterByName and as the name given to the built
     * filter and its effects. Lookup matches these string values after upper-casing the input.
     */
    private static final String FILTER_CHIPMUNK = "CHIMPMUNK";
    private static final String FILTER_ALIEN = "ALIEN";
    private static final String FILTER_GHOST = "GHOST";
    private static final String FILTER_SEXY = "SEXY";
    private static final String FILTER_VIKING = "VIKING";
    private static final String FILTER_PRIEST = "PRIEST";
    private static final String FILTER_ASTRONAUT = "ASTRONAUT";

    /**
     * The order here is the order of the list getFilters returns. ALIEN, GHOST and SEXY are not in
     * it.
     */
    private static final String[] DEFAULT_FILTERS_CONFIG = {FILTER_CHIPMUNK, FILTER_VIKING, FILTER_PRIEST, FILTER_ASTRONAUT};

    /**
     * The one shared instance, created on the first getInstance call.
     */
    private static LippFilterManager manager;

    /**
     * Cached filter list. It stays null until getFilters first runs.
     */
    private ArrayList<LippFilter> lippFilters;

    public static LippFilterManager getInstance() {
        if (manager == null) {
            manager = new LippFilterManager();
        }
        return manager;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private LippFilterManager() {
    }

    private ArrayList<LippFilter> getDefaultFilters() {
        return parseFiltersConfig(Arrays.asList(DEFAULT_FILTERS_CONFIG));
    }

    /**
     * Builds the default list on the first call and returns the same list afterwards, so a change
     * one caller makes to it is seen by every later caller.
     */
    public ArrayList<LippFilter> getFilters() {
        if (lippFilters == null) {
            lippFilters = getDefaultFilters();
        }
        return lippFilters;
    }

    /**
     * Keeps the input order and skips names that getFilterByName does not match, so [VIKING, FOO,
     * PRIEST] yields two filters. An empty list gives an empty result, and a null name throws from
     * toUpperCase.
     */
    private static ArrayList<LippFilter> parseFiltersConfig(List<String> filtersConfig) {

        ArrayList<LippFilter> lippFilters = new ArrayList<LippFilter>();
        for (String filterName : filtersConfig) {
            LippFilter lippFilter = getFilterByName(filterName);
            if (lippFilter != null) {
                lippFilters.add(lippFilter);
            }
        }

        return lippFilters;
    }

    /**
     * Builds a new filter with fresh DSP objects on every call. Matching ignores case, so "viking"
     * and "Viking" both hit VIKING. An unknown name returns null.
     */
    private static LippFilter getFilterByName(String name) {

        LippFilter lippFilter = null;
        switch (name.toUpperCase()) {
            case FILTER_CHIPMUNK:
                // Each case collects its DSP objects in a list in the order they are added, wraps
                // them in a DSPGroupEffect named after the filter, and pairs that with two
                // drawable resource ids.
                ArrayList<FMODDSP> chipmunkDSPs = new ArrayList<FMODDSP>();
                chipmunkDSPs.add(new FMODDSPPitch(1.75f, 1024.0f));
                chipmunkDSPs.add(new FMODDSPHighPass(900.0f, 1.0f));
                DSPGroupEffect chipmunkDSPGroupEffect = new DSPGroupEffect(FILTER_CHIPMUNK, chipmunkDSPs);
                lippFilter = new LippFilter(FILTER_CHIPMUNK, R.drawable.chipmunk_anim, R.drawable.chipmunk_00, chipmunkDSPGroupEffect);
                break;

            case FILTER_ALIEN:
                // Unlike the other cases, ALIEN builds two DSP groups and puts both inside a
                // MultipleEffect. The first group has flange and pitch, and the second has the
                // same pitch alone.
                ArrayList<FMODDSP> alienDSPs1 = new ArrayList<FMODDSP>();
                alienDSPs1.add(new FMODDSPFlange(100.0f, 0.0f, 8.0f));
                alienDSPs1.add(new FMODDSPPitch(1.3f, 1024.0f));
                DSPGroupEffect alienDSPGroupEffect1 = new DSPGroupEffect(FILTER_ALIEN, alienDSPs1);

                ArrayList<FMODDSP> alienDSPs2 = new ArrayList<FMODDSP>();
                alienDSPs2.add(new FMODDSPPitch(1.3f, 1024.0f));
                DSPGroupEffect alienDSPGroupEffect2 = new DSPGroupEffect(FILTER_ALIEN, alienDSPs2);

                ArrayList<DSPGroupEffect> dspGroupEffects = new ArrayList<DSPGroupEffect>();
                dspGroupEffects.add(alienDSPGroupEffect1);
                dspGroupEffects.add(alienDSPGroupEffect2);

                MultipleEffect alienMultipleEffect = new MultipleEffect(FILTER_ALIEN, dspGroupEffects);
                lippFilter = new LippFilter(FILTER_ALIEN, R.drawable.alien_anim, R.drawable.alien_00, alienMultipleEffect);
                break;

            case FILTER_GHOST:
                ArrayList<FMODDSP> ghostDSPs = new ArrayList<FMODDSP>();
                ghostDSPs.add(new FMODDSPPitch(0.85f, 1024.0f));
                // GHOST and PRIEST use the same pitch value and differ only in their thirteen
                // positional reverberation arguments.
                ghostDSPs.add(new FMODDSPReverberation(2500.0f, 36.0f, 40.0f, 5000.0f, 50.0f, 100.0f, 100.0f, 22.0f, 0.0f, 4800.0f, 50.0f, 10.0f, -80.0f));
                DSPGroupEffect ghostDSPGroupEffect = new DSPGroupEffect(FILTER_GHOST, ghostDSPs);
                lippFilter = new LippFilter(FILTER_GHOST, R.drawable.ghost_anim, R.drawable.ghost_00, ghostDSPGroupEffect);
                break;

            case FILTER_SEXY:
                ArrayList<FMODDSP> sexyDSPs = new ArrayList<FMODDSP>();
                sexyDSPs.add(new FMODDSPPitch(0.95f, 1024.0f));
                DSPGroupEffect sexyDSPGroupEffect = new DSPGroupEffect(FILTER_SEXY, sexyDSPs);
                lippFilter = new LippFilter(FILTER_SEXY, R.drawable.wurst_anim, R.drawable.wurst_00, sexyDSPGroupEffect);
                break;

            case FILTER_VIKING:
                ArrayList<FMODDSP> vikingDSPs = new ArrayList<FMODDSP>();
                vikingDSPs.add(new FMODDSPPitch(0.75f, 1024.0f));
                DSPGroupEffect vikingDSPGroupEffect = new DSPGroupEffect(FILTER_VIKING, vikingDSPs);
                lippFilter = new LippFilter(FILTER_VIKING, R.drawable.viking_anim, R.drawable.viking_00, vikingDSPGroupEffect);
                break;

            case FILTER_PRIEST:
                ArrayList<FMODDSP> priestDSPs = new ArrayList<FMODDSP>();
                priestDSPs.add(new FMODDSPPitch(0.85f, 1024.0f));
                priestDSPs.add(new FMODDSPReverberation(4000.0f, 20.0f, 40.0f, 5000.0f, 75.0f, 60.0f, 0.0f, 20.0f, 0.0f, 5000.0f, 50.0f, -1.0f, 0.0f));
                DSPGroupEffect priestDSPGroupEffect = new DSPGroupEffect(FILTER_PRIEST, priestDSPs);
                lippFilter = new LippFilter(FILTER_PRIEST, R.drawable.priest_anim, R.drawable.priest_00, priestDSPGroupEffect);
                break;

            case FILTER_ASTRONAUT:
                ArrayList<FMODDSP> astronautDSPs = new ArrayList<FMODDSP>();
                // ASTRONAUT is the only filter with no pitch DSP. Its chain is distortion, then
                // low-pass, then high-pass.
                astronautDSPs.add(new FMODDSPDistortion(0.80f));
                astronautDSPs.add(new FMODDSPLowPass(2400.0f, 2.85f));
                astronautDSPs.add(new FMODDSPHighPass(620.0f, 3.0f));
                DSPGroupEffect astronautDSPGroupEffect = new DSPGroupEffect(FILTER_ASTRONAUT, astronautDSPs);
                lippFilter = new LippFilter(FILTER_ASTRONAUT, R.drawable.astronaut_anim, R.drawable.astronaut_00, astronautDSPGroupEffect);
                break;
        }

        // Stays null when no case matched.
        return lippFilter;
    }
}
