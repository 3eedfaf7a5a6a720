/*
 * Declares native audio operations (trim, fade out, mix, single-effect and grouped-effect
 * processing) that take file paths and return a String. It also has static init and release calls
 * around the FMOD runtime. Process-wide static state, the application context and a flag, is set
 * by init, cleared by release, and read through getContext and isInit. The private constructor
 * means no instance is ever made.
 */
package com.qualavel.android;

import android.content.Context;

import com.qualavel.android.dsp.FMODDSP;
import com.qualavel.android.effect.DSPGroupEffect;

import org.fmod.FMOD;

/**
 * Android wrapper for FMOD's C++ native API
 * 
 */
public class FMODAPI {

    private static Context context = null;

    private static boolean isInit = false;

    public static final String RESULT_PROCESS_OK = "OK";

    static {
        // Runs once, on first use of the class, so any call below triggers the loads. fmod and
        // stlport_shared are loaded ahead of FMODAPI, and the native methods resolve against these
        // libraries.
        System.loadLibrary("fmod");
        System.loadLibrary("stlport_shared");
        System.loadLibrary("FMODAPI");
    }

    public static native String trim(String inputFilePath,
            String outputFilePath, long startTime, long endTime);

    public static native String fadeOut(String inputFilePath,
            String outputFilePath, long startTime, long endTime);

    public static native String mix(String[] input, float mixLevel,
            String outputPath);

    public static native String processDSPs(String inputFilePath,
            String outputFilePath, FMODDSP[] effects);

    public static native String processDSPGroups(String inputFilePath,
            String outputFilePath, DSPGroupEffect[] effects);

    /**
     * Init FMODAPI with an application context
     * 
     * @param appContext of the current application
     */
    public static void init(Context appContext) {
        context = appContext;

        // Initialize FMOD system
        FMOD.init(context);
        // Set only after FMOD.init returns, so an exception there leaves the flag false.
        isInit = true;
    }

    /**
     * Release of the FMODAPI
     */
    public static void release() {
        context = null;

        // Release FMOD system
        FMOD.close();
        // Cleared only after FMOD.close returns; the context is already null by then.
        isInit = false;
    }

    public static boolean isInit() {
        return isInit;
    }

    public static Context getContext() {
        return context;
    }

    private FMODAPI() {
        // Nothing to do
    }

}
