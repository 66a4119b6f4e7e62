// Stand-in for the Fabric SDK (not served here): starting kits only logs which ones were asked for.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
	private Fabric() {
	}

	public static Fabric with(Context context, Kit... kits) {
		for (Kit kit : kits) {
			Log.i("Fabric", "Started kit " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
		}
		return new Fabric();
	}
}
