/*
 * Stand-in for the common framework of the maker's other SDK, which can't be had here: the
 * session and activity events it passes to its listeners.
 */
package com.igaworks.interfaces;

import android.content.Context;

import com.igaworks.core.RequestParameter;

public interface CommonActivityListener {
	public void onStartSession(Context context, RequestParameter parameter, boolean sessionContinue);

	public void onActivityCalled(Context context, String group, String activityName, RequestParameter parameter);
}
