package com.igaworks.liveops.core;

import java.util.List;

/**
 * Called with the rows LiveOpsQuery.findInBackground found, or with the error.
 */
public interface FindInBackgroundCallBack<T extends LiveOpsObject> {
	public void done(List<T> objects, LiveOpsException e);
}
