/*
 * Works against Google's services framework package: it checks that the package and the app's GCM
 * receivers exist, sends the registration request and sets a retry alarm. The registration id,
 * whether the app's server knows it, and the retry receiver class name live in one private
 * preferences file, and each write uses commit. scheduleRetry addresses its intent to the class
 * stored by setRetryReceiverClassName, so that must have been called before a retry is scheduled.
 */
package com.igaworks.liveops.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Registers the app with GCM and keeps its registration state in the app's preferences.
 */
public final class GCMRegistrar {

	/**
	 * Registration requests go to this package, and checkDevice looks for it.
	 */
	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
	/**
	 * Action of GCM's replies carrying a registration id, an unregistered flag or an error;
	 * GCMBaseIntentService switches on these actions.
	 */
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	/**
	 * Action of the intent that the scheduleRetry alarm delivers.
	 */
	static final String INTENT_FROM_GCM_LIBRARY_RETRY = "com.google.android.gcm.intent.RETRY";

	private static final String PREFERENCES = "com.igaworks.liveops.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";
	private static final String PROPERTY_RETRY_RECEIVER = "retryReceiverClassName";
	/**
	 * Each retry waits the same 3000 ms after the call.
	 */
	private static final long RETRY_DELAY_MS = 3000;

	private GCMRegistrar() {
	}

	/**
	 * Throws UnsupportedOperationException when the device lacks Google's services framework.
	 */
	public static void checkDevice(Context context) {
		try {
			// A NameNotFoundException from this lookup is the only sign of absence that is
			// checked.
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * Throws IllegalStateException when no receiver of the app handles the GCM broadcasts.
	 */
	public static void checkManifest(Context context) {
		// Each of the two actions must have at least one receiver in this package; the first
		// action without one throws.
		for (String action : new String[] {INTENT_FROM_GCM_REGISTRATION_CALLBACK, INTENT_FROM_GCM_MESSAGE}) {
			Intent intent = new Intent(action).setPackage(context.getPackageName());
			if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
				throw new IllegalStateException("No receiver for action " + action);
			}
		}
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(INTENT_TO_GCM_REGISTRATION);
		intent.setPackage(GSF_PACKAGE);
		// A PendingIntent of this app, which the GCM registration service uses to identify the
		// requesting app.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		// Sender ids are joined with commas, so {"a", "b"} becomes "a,b".
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	public static String getRegistrationId(Context context) {
		// Returns an empty string, not null, when no id has been stored.
		return getPrefs(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		getPrefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/**
	 * Clears the stored registration id and returns the one it held.
	 */
	static String clearRegistrationId(Context context) {
		String oldRegId = getRegistrationId(context);
		// An empty string marks "no id", matching getRegistrationId's default.
		setRegistrationId(context, "");
		return oldRegId;
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPrefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPrefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRetryReceiverClassName(Context context, String className) {
		getPrefs(context).edit().putString(PROPERTY_RETRY_RECEIVER, className).commit();
	}

	/**
	 * Sets an alarm that hands a retry intent to the stored retry receiver.
	 */
	static void scheduleRetry(Context context) {
		Intent retryIntent = new Intent(INTENT_FROM_GCM_LIBRARY_RETRY);
		retryIntent.setClassName(context, getPrefs(context).getString(PROPERTY_RETRY_RECEIVER, ""));
		// Request code 0 and no flags: a later call with an equal intent gets the same
		// PendingIntent, so the new alarm replaces a still-pending one instead of adding another.
		PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts time since boot and does not wake a sleeping device.
		am.set(AlarmManager.ELAPSED_REALTIME, android.os.SystemClock.elapsedRealtime() + RETRY_DELAY_MS, retryPendingIntent);
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
