package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK's Kit (outside code that can't be had here): a service that
 * Fabric.with starts.
 */
public abstract class Kit {

    /**
     * Called once by Fabric.with.
     */
    protected abstract void onStart();
}
