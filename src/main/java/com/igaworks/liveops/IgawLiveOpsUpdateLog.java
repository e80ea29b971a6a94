/*
 * Holds the SDK version string that both initialize overloads log.
 */
package com.igaworks.liveops;

public class IgawLiveOpsUpdateLog {

	protected static String VERSION = "1.1.4a";

	public static String getVersion() {
		return VERSION;
	}

}
