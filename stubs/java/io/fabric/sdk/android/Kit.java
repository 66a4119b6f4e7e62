// Stand-in for the Fabric SDK (not served here): a component Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
