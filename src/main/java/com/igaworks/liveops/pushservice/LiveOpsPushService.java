/*
 * Static entry point for the push feature. Every public forwarding method goes to one shared
 * PushServiceInterface instance created when the class loads, and that instance is also registered
 * as a CommonActivityListener under the key "LiveOps". The class also owns the style codes and
 * preference names shared with the receiver and the notification builders. It stores the
 * notification icon name that those builders look up before each post.
 */
package com.igaworks.liveops.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.interfaces.CommonActivityListener;

public class LiveOpsPushService {
	
	/**
	 * Shared by all static calls. It is created in the static block, so framework() normally finds
	 * it already set.
	 */
	static PushServiceInterface impl = null;
	
	/**
	 * Style codes carried in the "style" extra that LiveOpsReceiver switches on; any other value
	 * posts nothing.
	 */
	public static final int NORMAL_STYLE     	 = 0;
	public static final int BIG_TEXT_STYLE       = 1;
	public static final int BIG_PICTURE_STYLE    = 2;	
	
	public static final String LIVEOPS_SP = "Igaworks_Liveops_SharePrefs";
	/**
	 * Preference file that holds the notification icon name read and written below.
	 */
	public static final String LIVEOPS_COMMON_SP = "Igaworks_Liveops_Common_SharePrefs";
	public static final String LIVEOPS_CK = "Igaworks_Liveops_SharePrefs_ck";
	public static final String LIVEOPS_SCK = "Igaworks_Liveops_SharePrefs_sck";
	public static final String LIVEOPS_PUSH_RECEIVE_TIME = "Igaworks_Liveops_SharePrefs_receive_time";
	public static final String LIVEOPS_NOTIFICATION_ICON_NAME = "Igaworks_Liveops_SharePrefs_noti_ic_name";
	
	static {
		// The cast below requires the PushServiceImpl instance to implement CommonActivityListener
		// as well, or initializing this class throws.
		if(impl == null)
			impl = new PushServiceImpl();
		
		CommonFrameworkImpl.addActivityListener("LiveOps", (CommonActivityListener)impl);
	}	
	
	/**
	 * Recreates the instance if it is null, so callers never receive null.
	 */
	public static PushServiceInterface framework() {
        if (impl == null)
            impl = new PushServiceImpl();
        
        return impl;
    }
	
	/**
	 * Calling any of these static methods first runs the static block, so the listener
	 * registration happens before the first forwarded call.
	 */
	public static void initialize(Context context){
		framework().initialize(context);
	}
	
	public static void initialize(Context context, String senderIDs){
		framework().initialize(context, senderIDs);
	}
	
	public static void resume(Context context){
		framework().resume(context);
	}

	public static String getRegistrationId(Context context){
		return framework().getRegistrationId(context);
	}
    
	public static void enableService(Context context, Boolean enable){
		framework().enableService(context, enable);
	}
	
	public static void setNormalClientPushEvent(final Context ctx, final long second, String msg, int eventId, final boolean alwaysIsShown){
		framework().setNormalClientPushEvent(ctx, second, msg, eventId, alwaysIsShown);
	}
	
	public static void setBigTextClientPushEvent(final Context ctx, final long second, final String contentText, String bigContentTitle, final String bigText, final String summaryText, final int eventId, final boolean alwaysIsShown){
		framework().setBigTextClientPushEvent(ctx, second, contentText, bigContentTitle, bigText, summaryText, eventId, alwaysIsShown);
	}
	
	public static void setBigPictureClientPushEvent(final Context ctx, final long second, final String contentText, final String bigContentTitle, final String summaryText, final String bigPictureUrl, final int eventId, final boolean alwaysIsShown){
		framework().setBigPictureClientPushEvent(ctx, second, contentText, bigContentTitle, summaryText, bigPictureUrl, eventId, alwaysIsShown);
	}
	
	public static void cancelClientPushEvent(Context ctx, int eventId){
		framework().cancelClientPushEvent(ctx, eventId);
	}
	
	public static void onNewIntent(Context ctx, Intent intent){
		framework().onNewIntent(ctx, intent);
	}
	
	public static void setLiveOpsNotificationCallback(LiveOpsNotificationCallback cb){
		framework().setLiveOpsNotificationCallback(cb);
	}
	/**
	* 
	* @return Notification Icon Name
	*/
	public static String getNotificationIconName(Context context){
		// Returns "" when nothing was stored, which resolves to no drawable and the app-icon
		// fallback.
		SharedPreferences liveops_common_prefs = context.getSharedPreferences(LIVEOPS_COMMON_SP, Context.MODE_PRIVATE);
		String notiIconName = liveops_common_prefs.getString(LIVEOPS_NOTIFICATION_ICON_NAME, "");
		
		return notiIconName;
		
	}
	/**
	* Stores the notification icon name in the background.
	* @param notificationIconName drawable resource name of the notification icon
	*/	
	public static void setNotificationIconName(final Context context, final String notificationIconName){
		
		// The write runs on a new thread with commit(), so this method returns before the value is
		// saved. A getNotificationIconName call made right afterwards may still return the old
		// name or "".
		Thread th = new Thread(new Runnable(){

			@Override
			public void run() {
				SharedPreferences liveops_common_prefs = context.getSharedPreferences(LIVEOPS_COMMON_SP, Context.MODE_PRIVATE);
				SharedPreferences.Editor liveops_editor = liveops_common_prefs.edit();

				liveops_editor.putString(LIVEOPS_NOTIFICATION_ICON_NAME, notificationIconName);
				liveops_editor.commit();
				
			}
			
		});
		th.start();
	}
}
