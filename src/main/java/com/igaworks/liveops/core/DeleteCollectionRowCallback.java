package com.igaworks.liveops.core;

/**
 * Called when LiveOpsObject.delete ends; e is null on success.
 */
public interface DeleteCollectionRowCallback {
	public void done(LiveOpsException e);
}
