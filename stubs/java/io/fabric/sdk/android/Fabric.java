package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric SDK's Fabric (outside code that can't be had here): starts the given kits
 * and logs it.
 */
public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric singleton;

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                Log.i(TAG, "Starting " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
                kit.onStart();
            }
        }
        return singleton;
    }
}
