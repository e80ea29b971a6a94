/*
 * Registers the device for GCM push and with the backend, stores the ck and sck tracking values
 * and reports them on resume, schedules and cancels local notification alarms, and routes a
 * tapped-notification intent to a deep link or a callback. Registration state is kept by
 * GCMRegistrar. Tracking values live in one private SharedPreferences file that setTrackingInfo
 * fills and checkTrackingInfo reads and clears. The notification callback sits in a static field
 * shared by all instances. The constructor hooks the instance into the common framework so it
 * receives user-ID and referral events.
 */
package com.igaworks.liveops.pushservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.RequestParameter;
import com.igaworks.impl.CommonFrameworkFactory;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.interfaces.CommonActivityListener;
import com.igaworks.interfaces.ICommonLiveOpsCallbackListener;
import com.igaworks.liveops.common.AdbrixRequestManager;
import com.igaworks.liveops.common.BackendRequestManager;
import com.igaworks.liveops.common.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.common.LiveOpsLogger;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.gcm.GCMRegistrar;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServiceImpl implements PushServiceInterface, CommonActivityListener, ICommonLiveOpsCallbackListener{
	
	public static final String gcmSenderId = "910677924034";
	
	/**
	 * Field initialisers run before the constructor body, so this reference is already set when
	 * the constructor registers the listener.
	 */
	private CommonFrameworkImpl commonInterface = (CommonFrameworkImpl)CommonFrameworkFactory.getCommonFramework();
	
	private static final String TAG = "LiveOpsPushService";
	
	PushServiceImpl(){
		commonInterface.setCommonLiveOpsCallbackListener(this);
	}
	
	@Override
	@Deprecated
	public String getGcmSenderId() {
		return gcmSenderId;
	}

	@Override
	public void initialize(final Context context) {
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			
			// An empty string means the device has no GCM registration yet, so the first branch
			// starts one and the second only syncs an existing ID with the backend.
			String regId = GCMRegistrar.getRegistrationId(context);		
			
			if(regId.equals("")) {
				GCMRegistrar.register(context, gcmSenderId);
			}
			else {
				LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with GCM server alreadly! regId= "+regId, LiveOpsLogger.LOG_D);
				// The ID is held locally but the backend has not confirmed it, so it is sent again
				// with the device's puid on every initialize until a success sets the flag.
				if(GCMRegistrar.isRegisteredOnServer(context) == false){
					DeviceIDManger deviceIDMgr = DeviceIDManger.getInstance(context);
					final String puid = deviceIDMgr.getAESPuid(context);
					BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
					bm.updateRegistration(context, puid, regId, new ILiveOpsHTTPSCallback() {
						
						@Override
						public void callback(String responseString, Exception excpt) {
							// On failure the flag stays false, so the next initialize retries the
							// backend update.
							if(excpt == null){
								GCMRegistrar.setRegisteredOnServer(context, true);
								Log.i(TAG, "Successfully registered with LiveOps server: regId = "+regId);
							}
						}
					});
				}
				else
					LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with LiveOps server alreadly!", LiveOpsLogger.LOG_D);
			}
		} catch(Exception e) {
			// Any exception from the device or manifest checks or the registration calls is logged
			// here and not passed to the caller.
			Log.e("IgawLiveOpsSDK", "GCM Push message function is not supported by this device because your device does not have required Google Packages or something is wrong in Manifest File.");
			
		}
	}
	
	@Override
	public void initialize(final Context context, String senderIDs) {
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			
			String regId = GCMRegistrar.getRegistrationId(context);		
			
			if(regId.equals("")) {
				// The built-in sender ID always comes first, comma-joined with the caller's list;
				// with senderIDs "123" the call registers gcmSenderId + ",123".
				String senderIDList = gcmSenderId + "," + senderIDs;
				GCMRegistrar.register(context, senderIDList);
			}
			else {
				LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with GCM server alreadly! regId= "+regId, LiveOpsLogger.LOG_D);
				if(GCMRegistrar.isRegisteredOnServer(context) == false){
					DeviceIDManger deviceIDMgr = DeviceIDManger.getInstance(context);
					final String puid = deviceIDMgr.getAESPuid(context);
					BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
					bm.updateRegistration(context, puid, regId, new ILiveOpsHTTPSCallback() {
						
						@Override
						public void callback(String responseString, Exception excpt) {
							if(excpt == null){
								GCMRegistrar.setRegisteredOnServer(context, true);
								Log.i(TAG, "Successfully registered with LiveOps server: regId = "+regId);
							}
						}
					});
				}
				else
					LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with LiveOps server alreadly!", LiveOpsLogger.LOG_D);
			}
		} catch(Exception e) {
			Log.e("IgawLiveOpsSDK", "GCM Push message function is not supported by this device because your device does not have required Google Packages or something is wrong in Manifest File.");
			
		}
	}

	@Override
	public void setTrackingInfo(Context context, String ck, String sub_ck, long receivedTimeMs) {
		SharedPreferences liveops_prefs = context.getSharedPreferences("Igaworks_Liveops_SharePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor liveops_editor = liveops_prefs.edit();
		
		liveops_editor.putString("Igaworks_Liveops_SharePrefs_ck", ck);
		liveops_editor.putString("Igaworks_Liveops_SharePrefs_sck", sub_ck);
		liveops_editor.putLong("Igaworks_Liveops_SharePrefs_receive_time", receivedTimeMs);
		// commit writes synchronously, so the values are stored before this returns and a later
		// resume can read them.
		liveops_editor.commit();
	}

	@Override
	public void resume(Context context) {
		checkTrackingInfo(context);
	}
	
	@Override
	public String getRegistrationId(Context context){
		return GCMRegistrar.getRegistrationId(context);
	}

	@Override
	public String getCk(Context context) {
		SharedPreferences liveops_prefs = context.getSharedPreferences("Igaworks_Liveops_SharePrefs", Context.MODE_PRIVATE);
		String ck = liveops_prefs.getString("Igaworks_Liveops_SharePrefs_ck", "");
		return ck;
	}

	@Override
	public String getSck(Context context) {
		SharedPreferences liveops_prefs = context.getSharedPreferences("Igaworks_Liveops_SharePrefs", Context.MODE_PRIVATE);
		String sck = liveops_prefs.getString("Igaworks_Liveops_SharePrefs_sck", "");
		return sck;
	}
	
	private long getReceiveTime(Context context) {
		// A missing time reads as -1, which lies far in the past, so the one-day window in
		// checkTrackingInfo treats it as expired.
		long receiveTime = -1;
		
		SharedPreferences liveops_prefs = context.getSharedPreferences("Igaworks_Liveops_SharePrefs", Context.MODE_PRIVATE);
		receiveTime = liveops_prefs.getLong("Igaworks_Liveops_SharePrefs_receive_time", -1);
		
		return receiveTime;
	}
	
	private void resetLiveOpsPrefs(Context context) {
		SharedPreferences liveops_prefs = context.getSharedPreferences("Igaworks_Liveops_SharePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor liveops_editor = liveops_prefs.edit();
		// clear removes every key in this preferences file, not just the three tracking keys.
		liveops_editor.clear();
		liveops_editor.commit();		
	}
	
	private void checkTrackingInfo(final Context ctx) {
		String ck = getCk(ctx);
		String sck = getSck(ctx);
		long receiveTime = getReceiveTime(ctx);
		// tracking info is only reported within one day of receipt
		long delay = 86400000;
		Date now = new Date();
		
		// Reports only when both values are non-empty and at most one day has passed; with
		// receiveTime T a resume at T+86,400,000 still reports, one millisecond later it does not.
		if (!ck.equals("") && !sck.equals("") && now.getTime() <= (receiveTime+delay)) {			
			AdbrixRequestManager mgr = AdbrixRequestManager.getInstance();
			mgr.completeTrackingSession(ctx, new ILiveOpsHTTPSCallback() {
				@Override
				public void callback(String result, Exception excpt) {
					if(excpt == null && result != null){
						LiveOpsLogger.logging(ctx, "Tracking", result, LiveOpsLogger.LOG_D);
					}else{
						Log.e("checkTrackingInfo Error", String.valueOf(excpt));
					}
				}
			});
			// The values are cleared right after the request is issued, whatever its outcome, so
			// each stored set is reported at most once.
			resetLiveOpsPrefs(ctx);
		}
		
	}

	@Override
	public void enableService(final Context context_, final Boolean enable) {
		DeviceIDManger deviceIDMgr = DeviceIDManger.getInstance(context_);
		String puid = deviceIDMgr.getAESPuid(context_);
		
		BackendRequestManager mgr = BackendRequestManager.getBackendRequestManager();		
		mgr.enableUserPushService(context_, puid, enable, new ILiveOpsHTTPSCallback() {
			@Override
			public void callback(String responseString, Exception excpt) {
				if (excpt != null) {
					Log.e("PushService", "! Exception raised : " + excpt.getMessage());
				}
				// This debug line is written whether or not the request raised an exception.
				LiveOpsLogger.logging(context_, "PushService", "Push Service enabled: " + enable.toString() , LiveOpsLogger.LOG_D);
			}	
		});

	}

	@Override
	public void setNormalClientPushEvent(Context ctx, long second, String contentText, int eventId, boolean alwaysIsShown) {
		// Zero is accepted and schedules the alarm for the current time; only negative delays are
		// rejected.
		if (second < 0) {
			Log.e("IgawLiveOps","Wrong input parameters! Second parmeter must be positive integer.");
			return;
		}
		
		Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");
		alarmIntent.putExtra("alwaysIsShown", alwaysIsShown);
		alarmIntent.putExtra("contentText", contentText);
		alarmIntent.putExtra("eventId", eventId);
		alarmIntent.putExtra("style", LiveOpsPushService.NORMAL_STYLE);
		// PendingIntent identity ignores extras, so the action plus request code eventId form the
		// key; FLAG_CANCEL_CURRENT drops any earlier alarm with this eventId and stores the new
		// extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);		
		// From API 19 onward set() may be deferred by alarm batching, so setExact is used to keep
		// the requested time; second 90 fires at now + 90,000 ms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000L), pendingIntent);
		}
	}

	@Override
	public void setBigTextClientPushEvent(Context ctx, long second, String contentText, String bigContentTitle, String bigText, String summaryText,
			int eventId, boolean alwaysIsShown) {
		if (second < 0) {
			Log.e("IgawLiveOps","Wrong input parameters! Second parmeter must be positive integer.");
			return;
		}

		Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");
		alarmIntent.putExtra("alwaysIsShown", alwaysIsShown);
		alarmIntent.putExtra("contentText", contentText);
		alarmIntent.putExtra("eventId", eventId);
		alarmIntent.putExtra("bigContentTitle", bigContentTitle);
		alarmIntent.putExtra("bigText", bigText);
		alarmIntent.putExtra("summaryText", summaryText);
		alarmIntent.putExtra("style", LiveOpsPushService.BIG_TEXT_STYLE);
		// All three styles share one action, so a big-text event replaces a normal or big-picture
		// one that has the same eventId.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT); 
		
		AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000L), pendingIntent);
		}
	}

	@Override
	public void setBigPictureClientPushEvent(Context ctx, long second, String contentText, String bigContentTitle, String summaryText,
			String bigPictureUrl, int eventId, boolean alwaysIsShown) {
		if (second < 0) {
			Log.e("IgawLiveOps","Wrong input parameters! Second parmeter must be positive integer.");
			return;
		}

		Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");
		alarmIntent.putExtra("alwaysIsShown", alwaysIsShown);
		alarmIntent.putExtra("contentText", contentText);
		alarmIntent.putExtra("eventId", eventId);		
		alarmIntent.putExtra("bigContentTitle", bigContentTitle);
		alarmIntent.putExtra("summaryText", summaryText);
		alarmIntent.putExtra("bigPictureUrl", bigPictureUrl);
		alarmIntent.putExtra("style", LiveOpsPushService.BIG_PICTURE_STYLE);

		// Same keying as the other styles: the eventId slot is shared across normal, big-text and
		// big-picture alarms.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT); 
		
		AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000L), pendingIntent);
		}
	}
	
	@Override
	public void cancelClientPushEvent(Context ctx, int eventId)
	{
		Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");		
		// A bare intent with the same action and eventId matches the alarm set by any of the three
		// schedulers, since extras are not compared.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);		
		AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);	
		alarmManager.cancel(pendingIntent);
	}
	
	/**
	 * Static, so a callback set through one instance is seen by every instance; it must be set
	 * before onNewIntent or payloads are only logged.
	 */
	private static LiveOpsNotificationCallback notificationCb = null;
	
	@Override
	public void setLiveOpsNotificationCallback(LiveOpsNotificationCallback cb) {
		notificationCb = cb;
	}
	
	@Override
	public void onNewIntent(Context ctx, Intent intent) {
		final String deepLinkStr = intent.getStringExtra("com.igaworks.liveops.deepLink");
		final String deepLinkUrl = intent.getStringExtra("com.igaworks.liveops.deepLinkUrl");
		
		try{
			// A deep-link URL takes precedence; the JSON payload is only looked at when no URL is
			// present.
			if (deepLinkUrl == null || deepLinkUrl.equals("")) {
				if (deepLinkStr == null || deepLinkStr.equals("")) {
					if (notificationCb == null) {
						//nop
					}
					else {
						// No payload at all still notifies the callback, with null.
						notificationCb.onPushReceived(null);	
					}
					
				}
				else {
					try {
						JSONObject json = new JSONObject(deepLinkStr);
						if(notificationCb == null){
							Log.e("com.igaworks.liveops.pushservice.PushServiceImpl.onNewIntent", "IgawLiveOps.setLiveOpsNotificationCallback must be not null and called before onNewIntent() !");					
						}else{
							notificationCb.onPushReceived(json);
						}
					} catch (JSONException e) {
						// Malformed JSON is not dropped: the callback still runs, with null
						// instead of the payload.
						e.printStackTrace();
						if(notificationCb == null){
							Log.e("com.igaworks.liveops.pushservice.PushServiceImpl.onNewIntent", "IgawLiveOps.setLiveOpsNotificationCallback must be not null and called before onNewIntent() !");
						}else {
							notificationCb.onPushReceived(null);
						}
					}
				}
			}
			else {
				// Both branches start an equivalent ACTION_VIEW intent; this one covers schemes
				// other than http and https, such as app-specific schemes.
				if (!deepLinkUrl.startsWith("http://") && !deepLinkUrl.startsWith("https://")) {
					try {
						Uri uri = Uri.parse(deepLinkUrl);
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						ctx.startActivity(i);	
					}
					catch (Exception e) {
						Log.e("com.igaworks.liveops.PushServiceImpl", e.getMessage());
					}
				}
				else {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(deepLinkUrl));
						ctx.startActivity(i);
					}
					catch (Exception e) {
						Log.e("com.igaworks.liveops.PushServiceImpl", e.getMessage());
					}
				}
			}
		}
		catch (Exception e) {
			Log.e("com.igaworks.liveops.pushservice.PushServiceImpl.onNewIntent", e.getMessage());
		}
		
	}

	/**
	 * No work is done on session start or activity events; only user-ID and referral events are
	 * handled.
	 */
	@Override
	public void onStartSession(Context context, RequestParameter parameter, boolean sessionContinue) {
	}

	@Override
	public void onActivityCalled(Context context, String group, String activityName, RequestParameter parameter) {
	}

	@Override
	public void OnCommonSetUsn(Context ctx, String uid) {
		// The user ID reported by the common framework is forwarded as a login.
		LiveOpsUser.login(ctx, uid);
	}

	@Override
	public void onGetReferralResponse(Context context, String result) {
		// -1 marks a key that was not present or could not be read.
		long referralKey = -1;
		long subreferralKey = -1;
		String subreferralKeyStr = "";
		
		try {
			if(result == null){
				Log.e("LiveOps","LiveOpsTracer, responseResult null Error");
			}else{
				Log.d("LiveOps","LiveOpsTracer, getReferral response String : "+result);
				
				JSONObject jsonObject = new JSONObject(result);
				// Only a response with Result true and a non-null Data is used; Data is read as a
				// string and parsed again as a JSON object.
				if (jsonObject.getBoolean("Result") && !jsonObject.isNull("Data")) {
					String dataInfo = jsonObject.getString("Data");
					JSONObject dataObject = new JSONObject(dataInfo);
					// A missing referralKey throws, the outer catch handles it, and
					// updateConversion is skipped.
					referralKey = dataObject.getLong("referralKey");
					if(dataObject.has("subreferralKey")){
						subreferralKeyStr = dataObject.getString("subreferralKey");
						try {
							// A parse failure leaves -1; "7" gives 7, while "7a" or a value
							// outside int range gives -1.
							subreferralKey = Integer.parseInt(subreferralKeyStr);
						} catch (Exception e) {}
						Log.d("LiveOps","LiveOpsTracer, callbackReferrerADBrix > subreferralKey : "+subreferralKey);
					}
					
					LiveOpsUser.updateConversion(context, referralKey, subreferralKey);
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
