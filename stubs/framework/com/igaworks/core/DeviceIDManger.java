/*
 * Stand-in for the common framework of the maker's other SDK, which can't be had here: it gives
 * this install's device id, made once and kept in the app's preferences.
 */
package com.igaworks.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceIDManger {

	private static DeviceIDManger instance;

	public static DeviceIDManger getInstance(Context context) {
		if (instance == null)
			instance = new DeviceIDManger();
		return instance;
	}

	public String getAESPuid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("igaworks_device_id", Context.MODE_PRIVATE);
		String puid = prefs.getString("puid", null);
		if (puid == null) {
			puid = UUID.randomUUID().toString();
			prefs.edit().putString("puid", puid).commit();
		}
		return puid;
	}
}
