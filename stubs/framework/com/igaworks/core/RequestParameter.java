/*
 * Stand-in for the common framework of the maker's other SDK, which can't be had here. The
 * tracking service assigns the user number; with no such service it stays 0 (not assigned).
 */
package com.igaworks.core;

import android.content.Context;

public class RequestParameter {

	private static RequestParameter instance;

	public static RequestParameter getATRequestParameter(Context context) {
		if (instance == null)
			instance = new RequestParameter();
		return instance;
	}

	public long getADBrixUserNo() {
		return 0;
	}
}
