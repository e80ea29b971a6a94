/*
 * Declares the push-service operations: GCM registration, storing and reading ck and sck tracking
 * values, enabling the service, scheduling and cancelling local notifications keyed by event ID,
 * and handling a tapped-notification intent.
 */
package com.igaworks.liveops.pushservice;

import android.content.Context;
import android.content.Intent;

public interface PushServiceInterface {
	public String getGcmSenderId();
	public void initialize(Context context);
	public void initialize(Context ctx, String senderIDs);
	/**
	 * receivedTimeMs is epoch milliseconds; the implementation reports the stored values on resume
	 * only within one day of it.
	 */
	public void setTrackingInfo(Context context, String ck, String sub_ck, long receivedTimeMs);
	public void resume(Context ctx);
	public String getRegistrationId(Context ctx);
	public String getCk(Context context);
	public String getSck(Context context);
	public void enableService(Context context, Boolean enable);
	
	public void cancelClientPushEvent(Context ctx, int eventId);
	/**
	 * second is a delay from now; eventId is the key used to replace or cancel the scheduled
	 * notification.
	 */
	public void setNormalClientPushEvent(Context ctx, long second, String contentText, int eventId, boolean alwaysIsShown);
	public void setBigTextClientPushEvent(Context ctx, long second, String contentText, String bigContentTitle, String bigText, String summaryText, int eventId, boolean alwaysIsShow);
	public void setBigPictureClientPushEvent(Context ctx, long second, String contentText, String bigContentTitle, String summaryText, String bigPictureUrl, int eventId, boolean alwaysIsShown);
	
	public void onNewIntent(Context ctx, Intent intent);

	public void setLiveOpsNotificationCallback(LiveOpsNotificationCallback cb);
}
