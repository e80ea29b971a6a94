/*
 * Supplies the fully qualified class name that the GCMBroadcastReceiver base class asks for
 * through getGCMIntentServiceClassName.
 */
package com.igaworks.liveops.pushservice;

import android.content.Context;

import com.igaworks.liveops.gcm.GCMBroadcastReceiver;

public class LiveOpsGCMBroadcastReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.igaworks.liveops.pushservice.GCMIntentService";
	}
}
