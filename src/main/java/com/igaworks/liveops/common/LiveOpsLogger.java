/*
 * Writes a message to the Android log at one of five levels. By default it logs only when the app
 * manifest's meta-data sets liveops_logger_mode to "test", and passing false for isTestMode skips
 * that check.
 */
package com.igaworks.liveops.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class LiveOpsLogger{
	public final static int LOG_E = 0;
	public final static int LOG_W = 1;
	public final static int LOG_I = 2;
	public final static int LOG_D = 3;
	public final static int LOG_V = 4;
	
	/**
	 * Overwritten by every gated call with the package's current application info.
	 */
	public static ApplicationInfo appInfo;
	
	public static void logging(Context context, String tag, String message, int log_level){
		logging(context, tag, message, log_level, true);
	}
	
	public static void logging(Context context, String tag, String message, int log_level, boolean isTestMode){
		if(isTestMode){
			boolean _isTest = false;
			String _loggerMode= null;
			
			try{			
				appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = appInfo.metaData;
				if (bundle != null) {
						_loggerMode = (String) appInfo.metaData.get("liveops_logger_mode");
				}
			}catch(PackageManager.NameNotFoundException e){
			}

			// A missing package, missing meta-data or any other value, such as "debug", leaves
			// _isTest false and suppresses the message.
			if(_loggerMode != null )
			{

				if(_loggerMode.equals("test"))
				{
					_isTest = true;
				}
			}
			
			// only log when the manifest enables test mode
			if(!_isTest)
				return;
		}	
		
		switch (log_level) {
		case LOG_E:
			Log.e(tag, message);
			break;
		case LOG_W:
			Log.w(tag, message);
			break;
		case LOG_I:
			Log.i(tag, message);
			break;
		case LOG_D:
			Log.d(tag, message);
			break;
		case LOG_V:
			Log.v(tag, message);
			break;
		// Levels outside 0 to 4 log nothing.
		default:
			break;
		}
	}
}
