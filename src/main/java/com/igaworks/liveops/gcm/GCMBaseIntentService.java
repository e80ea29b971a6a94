/*
 * Runs on IntentService's worker thread and sorts each intent by action. A registration reply
 * either stores a new id and calls onRegistered, clears the id and calls onUnregistered, schedules
 * a retry through GCMRegistrar for SERVICE_NOT_AVAILABLE, or passes the error to onError. A
 * message goes to onMessage, or to onDeletedMessages with the parsed count for a deleted-messages
 * notice. A retry intent re-registers with the sender ids given to the constructor, and any other
 * action is ignored.
 */
package com.igaworks.liveops.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles the intents that GCMBroadcastReceiver hands on: registration replies, messages and
 * registration retries. Subclasses act on the outcome.
 */
public abstract class GCMBaseIntentService extends IntentService {

	private static final String TAG = "GCMBaseIntentService";

	/**
	 * Kept only to re-register when a retry intent arrives.
	 */
	private final String[] mSenderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		mSenderIds = senderIds;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onDeletedMessages(Context context, int total);

	protected abstract void onError(Context context, String errorId);

	/**
	 * Returning true retries the registration later.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	/**
	 * Points the intent at the named service class in this app and starts it; the class must be a
	 * service declared in the manifest for startService to reach it.
	 */
	static void runIntentInService(Context context, Intent intent, String className) {
		intent.setClassName(context, className);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			handleRegistration(context, intent);
		} else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			// GCM sends the count as a string: "7" gives onDeletedMessages(context, 7), while a
			// missing or non-numeric value makes parseInt throw and is only logged.
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				try {
					onDeletedMessages(context, Integer.parseInt(total));
				} catch (NumberFormatException e) {
					Log.e(TAG, "GCM returned invalid number of deleted messages: " + total);
				}
			} else {
				onMessage(context, intent);
			}
		} else if (GCMRegistrar.INTENT_FROM_GCM_LIBRARY_RETRY.equals(action)) {
			GCMRegistrar.register(context, mSenderIds);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		// Checks run in this order, so a registration id wins over an unregistered flag, and both
		// win over an error extra.
		if (registrationId != null) {
			// Stored before the callback, so onRegistered can already read it through
			// getRegistrationId.
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (intent.getStringExtra("unregistered") != null) {
			// clearRegistrationId returns the id it removed, so onUnregistered receives the one
			// just dropped.
			onUnregistered(context, GCMRegistrar.clearRegistrationId(context));
		} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
			// Only SERVICE_NOT_AVAILABLE counts as recoverable; the default onRecoverableError
			// returns true, so a retry is scheduled unless a subclass declines.
			if (onRecoverableError(context, error)) {
				GCMRegistrar.scheduleRetry(context);
			}
		} else {
			// Any other case, including a null error when none of the extras was present.
			onError(context, error);
		}
	}
}
