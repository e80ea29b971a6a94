/*
 * Stand-in for the common framework of the maker's other SDK, which can't be had here. It keeps
 * the listeners it is given; the host (here the tests) calls them as that framework would.
 */
package com.igaworks.impl;

import com.igaworks.interfaces.CommonActivityListener;
import com.igaworks.interfaces.ICommonLiveOpsCallbackListener;

import java.util.HashMap;
import java.util.Map;

public class CommonFrameworkImpl {

	public static final Map<String, CommonActivityListener> activityListeners = new HashMap<String, CommonActivityListener>();
	public static ICommonLiveOpsCallbackListener liveOpsCallbackListener;

	public static void addActivityListener(String name, CommonActivityListener listener) {
		activityListeners.put(name, listener);
	}

	public void setCommonLiveOpsCallbackListener(ICommonLiveOpsCallbackListener listener) {
		liveOpsCallbackListener = listener;
	}
}
