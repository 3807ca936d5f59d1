package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit): a service that Fabric.with starts.
 */
public abstract class Kit {
}
