package com.valradex.kj.utils.log;

import android.util.Log;

/**
 * The app's log, written to android.util.Log at info level.
 */
public class IWLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
