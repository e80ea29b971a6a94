/*
 * Receives a request's outcome as a result string or an exception.
 */
package com.igaworks.liveops.common;

public interface ILiveOpsHTTPSCallback {
	public void callback(String result, Exception e);
}
