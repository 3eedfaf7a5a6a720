package com.parse;

import android.content.Intent;

/**
 * The device's part of push registration: Google's GCM answers the SDK's register request with a
 * REGISTRATION intent; this hands it to the SDK's registrar as its GcmBroadcastReceiver would.
 */
public final class GcmReply {

    private GcmReply() {
    }

    public static void deliver(Intent registration) {
        GcmRegistrar.getInstance().handleRegistrationIntentAsync(registration);
    }
}
