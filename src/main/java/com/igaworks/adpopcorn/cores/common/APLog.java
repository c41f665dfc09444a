package com.igaworks.adpopcorn.cores.common;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log. The level is one of android.util.Log's priorities,
 * such as Log.VERBOSE.
 */
public class APLog {

	public void logging(String tag, String msg, int level) {
		Log.println(level, tag, msg);
	}
}
