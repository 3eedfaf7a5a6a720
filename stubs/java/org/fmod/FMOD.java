package org.fmod;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the FMOD audio engine's Java half (outside code that can't be had here). The native
 * stand-in (stubs/native) needs no setup, so this only keeps track of whether it is open.
 */
public class FMOD {

    private static final String TAG = "FMOD";

    private static boolean open = false;

    public static void init(Context context) {
        open = true;
        Log.i(TAG, "init for " + context.getPackageName());
    }

    public static void close() {
        if (open) {
            open = false;
            Log.i(TAG, "close");
        }
    }
}
