package com.igaworks.liveops.pushservice;

import org.json.JSONObject;

/**
 * Receives the JSON deep link of the push that opened the app (null when it had none).
 */
public interface LiveOpsNotificationCallback {
	public void onPushReceived(JSONObject deepLink);
}
