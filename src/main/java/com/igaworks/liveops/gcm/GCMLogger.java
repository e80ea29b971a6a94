package com.igaworks.liveops.gcm;

import android.util.Log;

/**
 * Writes formatted GCM messages under one tag, each with the same prefix.
 */
class GCMLogger {

	private final String mTag;
	private final String mLogPrefix;

	GCMLogger(String tag, String logPrefix) {
		mTag = tag;
		mLogPrefix = logPrefix;
	}

	void log(int priority, String template, Object... args) {
		Log.println(priority, mTag, mLogPrefix + String.format(template, args));
	}
}
