package com.igaworks.liveops.core;

/**
 * Called when LiveOpsObject.save ends; e is null on success.
 */
public interface SaveCallback {
	public void done(LiveOpsException e);
}
