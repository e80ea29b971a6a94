/*
 * Static entry point that forwards each call to the push service or the user layer inside its own
 * try/catch, printing and swallowing any Exception so a failure never reaches the host app. The
 * two initialize overloads set up push handling and then log the SDK version and whether the
 * staging or live server is configured. The local push schedulers and cancelClientPushEvent all
 * take an eventId, which is passed through unchanged to the push service.
 */
package com.igaworks.liveops;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.igaworks.liveops.common.LiveOpsLogger;
import com.igaworks.liveops.common.LiveOpsNetConfiguration;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.pushservice.LiveOpsNotificationCallback;
import com.igaworks.liveops.pushservice.LiveOpsPushService;

public class IgawLiveOps {

	public static final String LIVEOPS_DEEPLINK_JSON_KEY = "com.igaworks.liveops.deepLink";
	public static final String LIVEOPS_DEEPLINK_URL_KEY = "com.igaworks.liveops.deepLinkUrl";

	/**
	 * Version and server-mode logging still runs when push setup throws, because that exception is
	 * caught first.
	 */
	public static void initialize(Context context){
		try{
			LiveOpsPushService.initialize(context);
		}catch(Exception e){
			e.printStackTrace();
		}

		Log.d("IgawLiveOpsSDK","Version: " + IgawLiveOpsUpdateLog.getVersion());
		// Only reads the isDev flag to pick the log text; nothing here changes which server is
		// used.
		if(LiveOpsNetConfiguration.isDev){
			LiveOpsLogger.logging(context, "IgawLiveOpsSDK", "Connect to staging server!", LiveOpsLogger.LOG_I);
		}else{
			LiveOpsLogger.logging(context, "IgawLiveOpsSDK", "Connect to live server!", LiveOpsLogger.LOG_I);
		}
	}
	
	public static void initialize(Context context, String customer_senderIDs) {
		try{
			
			// Null or empty sender IDs fall back to the one-argument push setup and log a hint;
			// any other string goes to the sender-ID overload unchecked.
			if(customer_senderIDs == null || customer_senderIDs.equals("")){
				LiveOpsPushService.initialize(context);
				Log.i("LiveOps", "customer_senderIDs is empty. Pls use api initialize(Context context) ");
			}else{
				LiveOpsPushService.initialize(context, customer_senderIDs);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		Log.d("IgawLiveOpsSDK","Version: " + IgawLiveOpsUpdateLog.getVersion());
		if(LiveOpsNetConfiguration.isDev){
			LiveOpsLogger.logging(context, "IgawLiveOpsSDK", "Connect to staging server!", LiveOpsLogger.LOG_I);
		}else{
			LiveOpsLogger.logging(context, "IgawLiveOpsSDK", "Connect to live server!", LiveOpsLogger.LOG_I);
		}
	}
	
	/**
	 * Like every method in this class, any Exception from the push service is printed and dropped,
	 * so the caller gets no signal of failure.
	 */
	public static void resume(Context context){
		try{
			LiveOpsPushService.resume(context);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void setTargetingData(Context context, String key, Object value){
		try{
			// A null or empty key, or a null value, is dropped silently with no log.
			if(key != null && !key.equals("") && value != null)
				LiveOpsUser.setTargetingData(context, key, value);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * enable is boxed, so a null is passed on to the push service as is.
	 */
	public static void enableService(Context context, Boolean enable){
		try{
			LiveOpsPushService.enableService(context, enable);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void cancelClientPushEvent(Context ctx,int eventId) {
		try{
			LiveOpsPushService.cancelClientPushEvent(ctx, eventId);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void setNormalClientPushEvent(Context ctx, long second,
			String contentText, int eventId, boolean alwaysIsShown) {
		try{
			LiveOpsPushService.setNormalClientPushEvent(ctx, second, contentText, eventId, alwaysIsShown);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
	public static void setBigTextClientPushEvent(Context ctx, long second,
			String contentText, String bigContentTitle, String bigText,
			String summaryText, int eventId, boolean alwaysIsShown) {
		try{
			LiveOpsPushService.setBigTextClientPushEvent(ctx, second, contentText, bigContentTitle, bigText, summaryText, eventId, alwaysIsShown);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void setBigPictureClientPushEvent(Context ctx, long second,
			String contentText, String bigContentTitle, String summaryText,
			String bigPictureUrl, int eventId, boolean alwaysIsShown) {
		try{
			LiveOpsPushService.setBigPictureClientPushEvent(ctx, second, contentText, bigContentTitle, summaryText, bigPictureUrl, eventId, alwaysIsShown);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Deprecated
	public static void setLiveOpsNotificationCallback(LiveOpsNotificationCallback cb) {
		try{
			LiveOpsPushService.setLiveOpsNotificationCallback(cb);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Both the context and the intent go to the push service unchanged, with no null check here.
	 */
	public static void onNewIntent(Context ctx, Intent intent) {
		try{
			LiveOpsPushService.onNewIntent(ctx, intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void setNotificationIconName(Context context, String notificationIconName){
		try{
			LiveOpsPushService.setNotificationIconName(context, notificationIconName);
			// Logged only after the push service accepted the name without throwing; for example,
			// "ic_push" is reported as /res/drawable/ic_push.
			LiveOpsLogger.logging(context, "LiveOps", "Notification icon image is set to /res/drawable/" + notificationIconName, LiveOpsLogger.LOG_I);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
}
