/*
 * Builds and posts local notifications in three layouts: plain, expanded text and expanded
 * picture. Each method resolves the small icon from the name stored through LiveOpsPushService,
 * falling back to the app icon. It takes the app label as the title, makes a tap relaunch the
 * app's launch activity, and posts under the caller's event id with default sound and vibration.
 * LiveOpsReceiver calls these when a scheduled event fires, and uses the text variant as a
 * fallback when no picture can be had. Each post uses the event id as both the notification id and
 * the PendingIntent request code, so reusing an id replaces the earlier notification.
 */
package com.igaworks.liveops.pushservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

public final class LiveOpsClientPushCommonUtilities {
    /**
     * Shows a single-line notification with the app label as title and contentText as body, both
     * passed through Html.fromHtml so simple markup such as <b> is rendered.
     */
    public static void generateBasicNotification(Context context, String contentText, int eventId){
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        
        // Stays 0 if the package lookup fails, since getApplicationInfo runs before the icon is
        // resolved.
        int iconId = 0;
        
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
            
            String notificationName = LiveOpsPushService.getNotificationIconName(context);
            // getIdentifier returns 0 when no drawable has the stored name, including when nothing
            // was stored, which triggers the app-icon fallback below.
            iconId = context.getResources().getIdentifier(notificationName, "drawable", context.getPackageName());
            
            if(iconId <= 0){
            	iconId = ai.icon;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // On this path the title becomes an empty string and the icon id remains 0.
            ai = null;
            e.printStackTrace();
        }
        final String title = (String)(ai != null ? pm.getApplicationLabel(ai) : "");        
                
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        NotificationCompat.Builder mNotificationCompat = new NotificationCompat.Builder(context)
		.setContentTitle(Html.fromHtml(title))
		.setContentText(Html.fromHtml(contentText))
		.setSmallIcon(iconId)
		.setAutoCancel(true);	
		
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// SINGLE_TOP with CLEAR_TOP reuses an existing instance of the launch activity and removes
		// the activities above it, instead of stacking a new one on each tap.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Using eventId as the request code keeps one PendingIntent per event, and
		// FLAG_CANCEL_CURRENT drops any earlier one for the same id so the fresh intent is used.
		PendingIntent intent = PendingIntent.getActivity(context, eventId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		mNotificationCompat.setContentIntent(intent);
		Notification notification = mNotificationCompat.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		//Sound and vibration
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		// Posting with an id that is already shown replaces that notification rather than adding a
		// second one.
		notificationManager.notify(eventId, notification);
    }
    /**
     * Same setup as the basic notification plus an expanded view holding bigText. An empty
     * bigContentTitle falls back to the app label, and an empty summaryText leaves the summary
     * line out. Both strings are compared with equals, so they must be non-null.
     */
    public static void generateBigTextStyleNotification(Context context, String contentText, String bigContentTitle, String bigText, String summaryText, int eventId){
    	PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        
        int iconId = 0;
        
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
            
            String notificationName = LiveOpsPushService.getNotificationIconName(context);
            iconId = context.getResources().getIdentifier(notificationName, "drawable", context.getPackageName());
            
            if(iconId <= 0){
            	iconId = ai.icon;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
            e.printStackTrace();
        }
        final String title = (String)(ai != null ? pm.getApplicationLabel(ai) : "");        
                
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);		
		
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());		
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent intent = PendingIntent.getActivity(context, eventId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(iconId)
		.setContentTitle(Html.fromHtml(title))
		.setContentText(Html.fromHtml(contentText))
		.setAutoCancel(true)
		.setContentIntent(intent);
		
		// bigText is what the user sees in place of contentText when the notification is expanded.
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(bigText));
		
		if(!bigContentTitle.equals("")){
			bigTextStyle.setBigContentTitle(Html.fromHtml(bigContentTitle));	
		}else{
			bigTextStyle.setBigContentTitle(Html.fromHtml(title));
		}
		
		if(!summaryText.equals("")){
			bigTextStyle.setSummaryText(Html.fromHtml(summaryText));
		}
		mBuilder.setStyle(bigTextStyle);
		
		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		//Sound and vibration
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		notificationManager.notify(eventId, notification);
    }
    
    /**
     * The expanded view shows bigPicture, which the caller has already downloaded and scaled.
     * Unlike the text variant, an empty summaryText falls back to contentText, so the expanded
     * view still shows the body text.
     */
    public static void generateBigPictureStyleNotification(Context context, String contentText, Bitmap bigPicture, String bigContentTitle, String summaryText, int eventId){
    	PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        
        int iconId = 0;
        
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
            
            String notificationName = LiveOpsPushService.getNotificationIconName(context);
            iconId = context.getResources().getIdentifier(notificationName, "drawable", context.getPackageName());
            
            if(iconId <= 0){
            	iconId = ai.icon;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
            e.printStackTrace();
        }
        final String title = (String)(ai != null ? pm.getApplicationLabel(ai) : "");        
                
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(iconId)
		.setContentTitle(Html.fromHtml(title))
		.setContentText(Html.fromHtml(contentText))
		.setAutoCancel(true);
		
		NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
		bigPicStyle.bigPicture(bigPicture);		
		
		if(!bigContentTitle.equals("")){
			bigPicStyle.setBigContentTitle(Html.fromHtml(bigContentTitle));	
		}else{
			bigPicStyle.setBigContentTitle(Html.fromHtml(title));
		}
		
		if(summaryText.equals("")){
			bigPicStyle.setSummaryText(Html.fromHtml(contentText));
		}else{
			bigPicStyle.setSummaryText(Html.fromHtml(summaryText));
		}
		
		mBuilder.setStyle(bigPicStyle);
		
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		PendingIntent intent = PendingIntent.getActivity(context, eventId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		mBuilder.setContentIntent(intent);
		
		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		//Sound and vibration
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		notificationManager.notify(eventId, notification);
    }
}
