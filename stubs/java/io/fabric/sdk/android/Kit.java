/*
 * Stand-in for Fabric's io.fabric.sdk.android.Kit: the base of the kits that Fabric.with starts.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * A part that Fabric starts with the application's context.
 */
public abstract class Kit {
	/**
	 * Called once by Fabric.with for each kit it is given.
	 */
	protected abstract void onStart(Context context);
}
