/*
 * Static logging under the app's package tag; errors go to Android's error log as the throwable's
 * string form.
 */
package cz.dornetix.tvprogram;

import android.util.Log;

public class DebugLog implements IDebugSwitch {
	static String logTag = "cz.dornetix.tvprogram";

	public static void logMessage(final String message) {
	}

	public static void logError(Throwable t) {
		Log.e(logTag, ""+t);
	}
}
