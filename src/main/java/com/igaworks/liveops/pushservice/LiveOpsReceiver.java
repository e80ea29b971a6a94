/*
 * Receives the broadcast for a scheduled client push event and turns its extras into a
 * notification. onReceive decides whether to show it, based on the alwaysIsShown extra and whether
 * the app is in front. makeNotifcation picks the layout from the style extra and calls the
 * matching builder in LiveOpsClientPushCommonUtilities. Picture notifications first download and
 * scale the image on a daemon DownloadImageFromUrl thread, and a download or decode failure falls
 * back to an expanded-text notification so the event is still shown.
 */
package com.igaworks.liveops.pushservice;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.igaworks.liveops.common.LiveOpsLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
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

public class LiveOpsReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			LiveOpsLogger.logging(context, "IgawLiveOps", "LiveOpsReceiver: onReceive", Log.VERBOSE);
			
			// A missing extra means false, and the notification is then suppressed while the app
			// is in the foreground.
			boolean alwaysIsShown = intent.getBooleanExtra("alwaysIsShown", false);
			boolean isOnForeground = false;
			
			ActivityManager am = (ActivityManager)	context.getSystemService(Context.ACTIVITY_SERVICE);
			// Foreground means the top activity of the most recent running task belongs to this
			// package. Newer platforms list only the app's own tasks, so an empty list means background.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			isOnForeground = !tasks.isEmpty() && context.getPackageName().equalsIgnoreCase(tasks.get(0).topActivity.getPackageName());
			
			if(alwaysIsShown){
				makeNotifcation(context, intent);
			} else {
				if(!isOnForeground){
					makeNotifcation(context, intent);
				}				
			}
		}catch(Exception e ){
			// An exception anywhere above is printed and logged here rather than thrown out of the
			// receiver.
			e.printStackTrace();
			Log.e("LiveOps", "LiveOpsReceiver >> onReceive() error!");
		}	
	}
	
	/**
	 * Uses eventId 0 and NORMAL_STYLE when those extras are absent. A style value outside the
	 * three codes matches no case, and nothing is posted.
	 */
	private void makeNotifcation(Context context, Intent intent){
		int eventId = intent.getIntExtra("eventId", 0);		
		
		int notificationStyle = intent.getIntExtra("style", LiveOpsPushService.NORMAL_STYLE);
		
		String contentText = intent.getStringExtra("contentText");
		String bigContentTitle = "";
		String bigText = "";
		String summaryText = "";
		String bigPictureUrl = "";
		
		
		switch (notificationStyle) {
		case LiveOpsPushService.NORMAL_STYLE:
			LiveOpsClientPushCommonUtilities.generateBasicNotification(context, contentText, eventId);
			break;
		case LiveOpsPushService.BIG_TEXT_STYLE:
			bigContentTitle = intent.getStringExtra("bigContentTitle");
			bigText = intent.getStringExtra("bigText");
			summaryText = intent.getStringExtra("summaryText");
			LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context, contentText, bigContentTitle, bigText, summaryText, eventId);
			break;
		case LiveOpsPushService.BIG_PICTURE_STYLE:			
			bigContentTitle = intent.getStringExtra("bigContentTitle");
			summaryText = intent.getStringExtra("summaryText");
			bigPictureUrl = intent.getStringExtra("bigPictureUrl");
			
			try{
				// The download runs off the receiver's thread, and as a daemon thread it does not
				// hold up VM shutdown.
				Thread thread = new DownloadImageFromUrl(context, bigPictureUrl, contentText, bigContentTitle, summaryText, eventId);
				thread.setDaemon(true);
				thread.start();
			}catch(Exception e){
				Log.e("IGAWORKS_LiveOps >> LiveOpsReceiver", "LiveOpsPushService.BIG_PICTURE_STYLE >> Thread Error:" + e.getMessage());
				// If the thread cannot be created or started, contentText doubles as the expanded
				// text and no summary is shown.
				LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context, contentText, bigContentTitle, contentText, "", eventId);
			}
			break;
		}
	}
	
	
	/**
	 * Downloads the picture, scales it to 256 pixels high and posts the big-picture notification.
	 * It also keeps everything the fallback text notification needs.
	 */
	class DownloadImageFromUrl extends Thread{
		
		private Context context_;
		private String url_;
		private String contentText_;
		private String bigContentTitle_;
		private String summaryText_;
		private int eventId_;
		
		public DownloadImageFromUrl(Context context, String url, String contentText, String bigContentTitle,  
				String summaryText, int eventId) {
			context_ = context;
			url_ = url;
			contentText_		= contentText;
			bigContentTitle_    = bigContentTitle;
			summaryText_		= summaryText;
			eventId_	= eventId;
		}
		
		
		public void run() {
			Bitmap bigPicture = null;
			try {
				
				URL imageUrl = new URL(url_);
				
				HttpGet httpRequest = new HttpGet(imageUrl.toURI());

				HttpParams httpParameters = new BasicHttpParams();
				// Both connecting and waiting for data give up after 5000 ms, which ends in the
				// IOException fallback.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpResponse response = httpclient.execute(httpRequest);

				HttpEntity entity = response.getEntity();
				// Buffering reads the whole body into memory first, so the stream stays readable
				// after the connection manager is shut down on the next line.
				BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
				httpclient.getConnectionManager().shutdown();
				InputStream input = b_entity.getContent();

				Bitmap bitmap = BitmapFactory.decodeStream(input);
				input.close();
				if (bitmap == null) {
					// Response could not be decoded as an image
					LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context_, contentText_, bigContentTitle_, summaryText_, "", eventId_);
					return;
				}
				int realHeight = bitmap.getHeight();
				int realWidth = bitmap.getWidth();
				
				int targetHeight = 256;
				// Both axes use the height ratio, so the aspect ratio is kept. A 1024x512 image
				// gives 0.5 and becomes 512x256, while a 128-pixel-high image is enlarged by 2.0.
				float yScale = ((float) targetHeight) / realHeight;
				
				Matrix matrix = new Matrix();
				    
				matrix.postScale(yScale, yScale);
				    // Create a bitmap that has all the pixels and bitmap transformation info
				    // described above
				    
				bigPicture = Bitmap.createBitmap(bitmap, 0, 0, realWidth, realHeight, matrix, true);
				    
				LiveOpsClientPushCommonUtilities.generateBigPictureStyleNotification(context_, contentText_, bigPicture, bigContentTitle_, summaryText_, eventId_);
				
			} catch (MalformedURLException e) {
				// In these fallbacks summaryText becomes the expanded text and the summary line is
				// left empty.
				LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context_, contentText_, bigContentTitle_, summaryText_, "", eventId_);
			} catch (IOException e) {
				LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context_, contentText_, bigContentTitle_, summaryText_, "", eventId_);
			} catch (URISyntaxException e) {
				LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context_, contentText_, bigContentTitle_, summaryText_, "", eventId_);
			}
		}	
	}
}
