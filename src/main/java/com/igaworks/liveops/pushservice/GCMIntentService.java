/*
 * Handles GCM callbacks from the base intent service. Registration changes are reported to the
 * LiveOps backend and recorded through GCMRegistrar. Messages become notifications: onMessage
 * stores the ck/sub_ck tracking values, then generateNotification reads the title, text, image,
 * deep-link and option extras and calls makeNotification. That builds a plain notification below
 * API 16, a big-text one without an image, or starts DownloadImageFromUrl, which posts a
 * big-picture notification or falls back to big text on URL or network errors. Every notification
 * uses id 0, so each replaces the last.
 */
package com.igaworks.liveops.pushservice;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.igaworks.core.DeviceIDManger;
import com.igaworks.liveops.common.BackendRequestManager;
import com.igaworks.liveops.common.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.common.LiveOpsLogger;
import com.igaworks.liveops.gcm.GCMBaseIntentService;
import com.igaworks.liveops.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "LiveOpsGCMIntentService";

	public GCMIntentService() {
		// The sender ID is read from the LiveOps framework when the service is constructed and
		// passed to the base class constructor.
		super(LiveOpsPushService.framework().getGcmSenderId());
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
    	DeviceIDManger deviceIDMgr = DeviceIDManger.getInstance(context);
    	final String puid = deviceIDMgr.getAESPuid(context);
        		
		BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
        // The registration ID is sent with the puid from getAESPuid. The on-server flag becomes
        // true only when the callback reports no exception, so a failed upload leaves the device
        // marked as not registered on the server.
        bm.updateRegistration(context, puid, registrationId, new ILiveOpsHTTPSCallback() {
			@Override
			public void callback(String responseString, Exception excpt) {
						
				if(excpt ==  null){ 
					GCMRegistrar.setRegisteredOnServer(context, true);
					Log.i(TAG, "This device has just been registered on LiveOps Server: regId = " + registrationId);
				}else{
					GCMRegistrar.setRegisteredOnServer(context, false);
				}
			}
 		});
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
			
		DeviceIDManger deviceIDMgr = DeviceIDManger.getInstance(context);
    	final String puid = deviceIDMgr.getAESPuid(context);
        
		BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
        // An empty registration ID is sent to clear the entry. The callback ignores excpt, so the
        // flag is cleared whether or not the request succeeded.
        bm.updateRegistration(context, puid, "", new ILiveOpsHTTPSCallback() {
			@Override
			public void callback(String responseString, Exception excpt) {
				GCMRegistrar.setRegisteredOnServer(context, false);
 				Log.i(TAG, "Device unregistered: regId = " + registrationId);
			}
 		});
		
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		 
		try {
			 
			Bundle bundle = intent.getExtras(); 
			
			// A message without extras throws here; the catch below only logs it, so nothing is
			// tracked or shown.
			String ck = bundle.getString("ck");
			String sub_ck = bundle.getString("sub_ck");
			
			Date date = new Date();
			// The receive time is passed as epoch milliseconds. Tracking is stored before any
			// notification work, so a later failure in that work does not lose it.
			LiveOpsPushService.framework().setTrackingInfo(context, ck, sub_ck, date.getTime());
			
			generateNotification(context, bundle);

		} catch (Exception e) {
			e.printStackTrace(); 
			Log.e("LiveOps", "GCMIntentService >> onMessage() : error!");
		}
		
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		 
		Log.i(TAG, "Received deleted messages notification");
		// For a total of 3 the text reads "From GCM: server deleted 3 pending messages!".
		String message = "From GCM: server deleted " + total  + " pending messages!";
		 
		generateNotification(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		 
		Log.i(TAG, "Received error: " + errorId);
		
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		
		Log.i(TAG, "Received recoverable error: " + errorId);
		// This only logs; whether to retry is decided by the base class's return value.
		return super.onRecoverableError(context, errorId);
	}
  
	 
	/**
	 * Missing string extras become "", and each option flag stays true unless its extra is
	 * present. Boolean.parseBoolean treats anything but "true" (any case) as false, so a genVibe
	 * of "no" or "1" turns vibration off.
	 */
	private void generateNotification(Context context, Bundle bundle) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;

		int iconId = 0;
		String title = "";
		String msg = "";
		String img = "";
		
		boolean genWhileRun = true;
		boolean genVibe = true;
		boolean genSound = true;
		
		String deepLinkUrl = "";
		String deepLinkStr = null;
		
		if (bundle != null) {
			
			title = bundle.getString("title");
			if (title == null)
				title = "";
			
			msg = bundle.getString("msg");
			if (msg == null)
				msg = "";
			
			img = bundle.getString("img");
			if (img == null)
				img = "";
			
			
			String genWhileRunStr = bundle.getString("genWhileRun");
			if (genWhileRunStr != null)
				genWhileRun = Boolean.parseBoolean(genWhileRunStr);
			 
			String genVibeStr = bundle.getString("genVibe");
			String genSoundStr = bundle.getString("genSound");
			if (genVibeStr != null)
				genVibe = Boolean.parseBoolean(genVibeStr);
			if (genSoundStr != null)
				genSound = Boolean.parseBoolean(genSoundStr);
			
			
			deepLinkUrl = bundle.getString("deepLinkUrl");
			if(deepLinkUrl == null)
				deepLinkUrl = "";
			
			deepLinkStr = bundle.getString("deepLink");
			if(deepLinkStr == null)
				deepLinkStr = "";
			
			 
		}

		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
 
			// Use the custom notification icon if the app provides one, else the app icon.
			String notificationName  = LiveOpsPushService.getNotificationIconName(context);	
			
			// getIdentifier returns 0 when no drawable has that name, which sends the code to the
			// app icon fallback.
			iconId = context.getResources().getIdentifier(notificationName, "drawable", context.getPackageName());
						
			if(iconId>0){
				LiveOpsLogger.logging(context, "LiveOps", "Custom notification icon.", Log.VERBOSE, true);
			}else{
				iconId = ai.icon;
			}
			 
		} catch (PackageManager.NameNotFoundException e) {
			ai = null;
			e.printStackTrace();
		}

		// An empty title is replaced by the app label, or stays empty if the package info lookup
		// failed.
		if (title.equals(""))
			title = (String) (ai != null ? pm.getApplicationLabel(ai) : "");

		// genWhileRun true posts whatever the app's state; false posts only when the app's package
		// is not on the top running task.
		if (genWhileRun) {
			 
			makeNotification(context, title, msg, iconId, img, deepLinkUrl, deepLinkStr, genSound, genVibe);
			 
		} else {

			boolean isOnForeground = false;
			ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Newer platforms list only the app's own tasks, so an empty list means background.
			List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
			isOnForeground = !tasks.isEmpty() && context.getPackageName().equalsIgnoreCase(tasks.get(0).topActivity.getPackageName());

			// With genWhileRun false, a message that arrives while the app is on top is dropped,
			// not queued.
			if (!isOnForeground) {

				 
				makeNotification(context, title, msg, iconId, img, deepLinkUrl, deepLinkStr, genSound, genVibe);
				 

			}

		}
	 
	}

	 

	@SuppressWarnings("deprecation")
	private void makeNotification(final Context context, final String title, final String msg, final int iconId, final String img, final String deepLinkUrl, final String deepLinkStr, final boolean genSound, final boolean genVibe) {
		 
		try{
			// Below API 16 the image and big-text style are skipped and a plain notification is
			// posted.
			if (Build.VERSION.SDK_INT < 16) {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	 			NotificationCompat.Builder mNotificationCompat = new NotificationCompat.Builder(context).setContentTitle(Html.fromHtml(title)).setContentText(Html.fromHtml(msg)).setSmallIcon(iconId).setAutoCancel(true);
	
				Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				// Deep-link extras are attached only when non-empty, so the launched activity sees
				// no key at all when no link was sent.
				if(!deepLinkStr.equals(""))
					notificationIntent.putExtra("com.igaworks.liveops.deepLink", deepLinkStr);
				if(!deepLinkUrl.equals(""))
					notificationIntent.putExtra("com.igaworks.liveops.deepLinkUrl", deepLinkUrl);
				// CLEAR_TOP with SINGLE_TOP reuses a launcher activity already on top of its task
				// and delivers the intent to it instead of starting a second copy.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
				// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
				// the same launch intent, so only the newest notification's deep link stays valid.
				PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				mNotificationCompat.setContentIntent(intent);
	
				Notification notification = mNotificationCompat.build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				if (genSound)
					notification.defaults |= Notification.DEFAULT_SOUND;  
				if (genVibe) 
					notification.defaults |= Notification.DEFAULT_VIBRATE;
	
				notificationManager.notify(0, notification);
				
				
			} else {
	
				if (img.equals("")) {
	  			
					createBigTextPushNotification(context, deepLinkUrl, deepLinkStr, title, iconId, msg, genSound, genVibe);
					
				} else {
					
					try {
						// The download runs on a daemon thread so it does not hold up this
						// callback; the notification is posted from that thread later. title is
						// passed both as the title and as the big-picture title, and eventId 0
						// keeps the shared notification id.
						Thread thread = new DownloadImageFromUrl(context, img, iconId, title, msg, title, 0, genSound, genVibe, deepLinkStr, deepLinkUrl);
						thread.setDaemon(true);
						thread.start();
					} catch (Exception e) {
						Log.e("IGAWORKS_LiveOps >> GCMIntentService >> BigPicturePushNotifcation", "ASPushService.BIG_PICTURE_STYLE >> Thread Error:" + e.getMessage());
						
						// If the thread cannot be created or started, the message is still shown,
						// only without the picture.
						createBigTextPushNotification(context, deepLinkUrl, deepLinkStr, title, iconId, msg, genSound, genVibe);
					}
				}
	
			}
		}catch(Exception e){
			// Failures while building or posting are only printed, so the message is then not
			// shown.
			e.printStackTrace();
		}

	 
	}
	
	
	/**
	 * Builds the expandable text notification used on API 16 and up when there is no image, and as
	 * the fallback whenever the image fetch fails; msg is HTML-parsed for both the collapsed and
	 * expanded text.
	 */
	private void createBigTextPushNotification(Context context, String deepLinkUrl, String deepLinkStr, String title, int iconId, String msg, boolean genSound, boolean genVibe){
		NotificationManager notificationManager = (NotificationManager) context. getSystemService(Context.NOTIFICATION_SERVICE);
		
 		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if(!deepLinkStr.equals(""))
			notificationIntent.putExtra("com.igaworks.liveops.deepLink", deepLinkStr);
		if(!deepLinkUrl.equals(""))
			notificationIntent.putExtra("com.igaworks.liveops.deepLinkUrl", deepLinkUrl);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setContentTitle(Html.fromHtml(title)).setSmallIcon(iconId).setContentText(Html.fromHtml(msg)).setAutoCancel(true).setContentIntent(intent);
		
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(msg));
		 
		mBuilder.setStyle(bigTextStyle);
		Notification notification = mBuilder.build();
		
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (genSound)
			notification.defaults |= Notification.DEFAULT_SOUND;  
		if (genVibe) 
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		
		notificationManager.notify(0, notification);
	}

	/**
	 * Worker thread that downloads one image and posts the big-picture notification; it holds
	 * every argument in fields because it runs after makeNotification has returned.
	 */
	class DownloadImageFromUrl extends Thread {

		private Context context_;
		private String url_;
		private int iconId_;
		private String title_;
		private String contentText_;
		private String bigPictureTitle_;
		private int eventId_;
		private boolean genSound;
		private boolean genVibe;
		private String deepLinkStr = "";
		private String deepLinkUrl = "";

		public DownloadImageFromUrl(Context context, String url, int iconId, String title, String contentText, String bigPictureTitle, int eventId, boolean genSound, boolean genVibe, String deepLinkStr, String deepLinkUrl) { 
			 
			context_ = context;
			url_ = url;
			iconId_ = iconId;
			title_ = title;
			contentText_ = contentText;
			bigPictureTitle_ = bigPictureTitle;
			
			eventId_ = eventId;
			
			this.genSound = genSound;
			this.genVibe = genVibe;
			
			this.deepLinkStr = deepLinkStr;
			this.deepLinkUrl = deepLinkUrl;
		}

		public void run() {

			Bitmap bitmap = null;

			try {
				URL imageUrl = new URL(url_);
				
                HttpGet httpRequest = new HttpGet(imageUrl.toURI());
                
                HttpParams httpParameters = new BasicHttpParams();
                // Connect and read timeouts are both 5000 ms; a timeout surfaces as an IOException
                // and lands in the text fallback below.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                HttpConnectionParams.setSoTimeout(httpParameters, 5000);
               
                HttpClient httpclient = new DefaultHttpClient(httpParameters); 
                HttpResponse response = httpclient.execute(httpRequest);

                HttpEntity entity = response.getEntity();
                // The whole body is buffered in memory before the connection manager is shut down,
                // which is why reading the stream afterwards still works.
                BufferedHttpEntity b_entity = new BufferedHttpEntity(entity );
                httpclient.getConnectionManager().shutdown();
                InputStream input = b_entity .getContent();
				
				bitmap = BitmapFactory.decodeStream(input);
				input.close();
				
			} catch (MalformedURLException e){
				// URL, network and URI errors each post the text notification and return before
				// any picture notification is built.
				createBigTextPushNotification(context_, deepLinkUrl, deepLinkStr, title_, iconId_, contentText_, genSound, genVibe);
				
				return;
			} catch (IOException e){
				createBigTextPushNotification(context_, deepLinkUrl, deepLinkStr, title_, iconId_, contentText_, genSound, genVibe);
			
				return;
			}catch (URISyntaxException e){
				createBigTextPushNotification(context_, deepLinkUrl, deepLinkStr, title_, iconId_, contentText_, genSound, genVibe);
								
				return;
			}

			NotificationManager notificationManager = (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context_).setSmallIcon(iconId_).setContentTitle(Html.fromHtml(title_)).setContentText(Html.fromHtml(contentText_)).setAutoCancel(true);

			NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
			bigPicStyle.bigPicture(bitmap);
			
			// The caller passes title_ as bigPictureTitle_; the non-empty branch parses HTML,
			// while the empty branch passes the raw, empty title.
			if (!bigPictureTitle_.equals(""))
				bigPicStyle.setBigContentTitle(Html.fromHtml(bigPictureTitle_));
			else
				bigPicStyle.setBigContentTitle(title_);
			
			bigPicStyle.setSummaryText(Html.fromHtml(contentText_));
			mBuilder.setStyle(bigPicStyle);
			
			Intent notificationIntent = context_.getPackageManager().getLaunchIntentForPackage(context_.getPackageName());
			if(!deepLinkStr.equals(""))
				notificationIntent.putExtra("com.igaworks.liveops.deepLink", deepLinkStr);
			if(!deepLinkUrl.equals(""))
				notificationIntent.putExtra("com.igaworks.liveops.deepLinkUrl", deepLinkUrl);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// eventId_ is both the request code and the notification id; the caller passes 0,
			// matching the other notification paths.
			PendingIntent intent = PendingIntent.getActivity(context_, eventId_, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(intent);
			
			
			
			Notification notification = mBuilder.build();
			
			
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			if (genSound)
				notification.defaults |= Notification.DEFAULT_SOUND;  
			if (genVibe) 
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			
			notificationManager.notify(eventId_, notification);
		}
	}

	 
	/**
	 * Posts the deleted-messages notice with the older Notification constructor and
	 * setLatestEventInfo. The icon is always the app icon, and the title falls back to "(unknown)"
	 * if the package info lookup fails.
	 */
	private void generateNotification(Context context, String message) {
		 
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		int iconId = 0;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
			
			iconId = ai.icon;
			 
		} catch (PackageManager.NameNotFoundException e) {
			ai = null;
			e.printStackTrace();
		}
		
		
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
		
		Notification notification = new Notification(iconId, message, when);
		String title = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
 		
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Flags 0, unlike the other paths, keeps an existing matching pending intent instead of
		// replacing it.
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
 		
		notification.setLatestEventInfo(context, title, message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Play default notification sound
		notification.defaults |= Notification.DEFAULT_SOUND;

		// Vibrate
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// Sound and vibration are always on here, and id 0 replaces whatever notification this
		// service posted last.
		notificationManager.notify(0, notification);
	 
	}
}
