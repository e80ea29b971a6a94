package com.igaworks.liveops.core;

/**
 * Called with the row LiveOpsQuery.getInBackground found (null when none), or with the error.
 */
public interface GetInBackgroundCallback<T extends LiveOpsObject> {
	public void done(T object, LiveOpsException e);
}
