/*
 * Provides static helpers that tie the current device, identified by an encrypted PUID from
 * DeviceIDManger, to a "_User" record on the backend through BackendRequestManager. The two login
 * methods are asynchronous and, when the reply carries a "user" object, store it in the shared
 * staticUser. setTargetingData and getSessionId read that field, so they only work after a login
 * reply has been handled. Server replies are only logged; no result is passed back to the caller.
 */
package com.igaworks.liveops.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.igaworks.core.DeviceIDManger;
import com.igaworks.liveops.common.BackendRequestManager;
import com.igaworks.liveops.common.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.common.LiveOpsLogger;
import com.igaworks.liveops.common.LiveOpsNetConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveOpsUser extends LiveOpsObject{
	
	private static final String TAG = "LiveOpsUser";
	/**
	 * Shared by every static method here. It stays null until a login reply is parsed, and each
	 * later successful login replaces it.
	 */
	private static LiveOpsUser staticUser;
	
	
	public LiveOpsUser(){
		// Uses the same class name as LiveOpsQuery.getQuery(), so queried users and this class
		// refer to the same backend collection.
		super("_User");		
	}
	
	/**
	 * Send conversion info for the current device.
	 * @param context
	 * @param ck      cookie value
	 * @param sub_ck  sub cookie value
	 */
	public static void updateConversion(Context context, long ck, long sub_ck){
		BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
		DeviceIDManger deviceIDMgr = DeviceIDManger.getInstance(context);
		String puid = deviceIDMgr.getAESPuid(context);
		
		String appKey = "";
		try
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData == null)
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			
			// When both keys are present, adbrix_app_key wins over igaworks_app_key.
			if(ai.metaData.containsKey("adbrix_app_key"))
			{
				appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
			}				
			else if(ai.metaData.containsKey("igaworks_app_key"))
			{
				appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
			}			
			else {
				appKey = "";
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			}
		}
		
		catch(Exception exp)
		{
			exp.printStackTrace();
			// A lookup failure or a missing key is thrown to the caller as a RuntimeException, so
			// no conversion request is sent.
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}			
		
		
		bm.updateConversion(context, appKey, puid, ck, sub_ck, new ILiveOpsHTTPSCallback() {

			@Override
			public void callback(String responseString, Exception e) {
				if(e != null) {
					Log.e(TAG,"! Failed to updateConversion: "+e.toString());
				}else {
					JSONObject result;
					try {
						result = new JSONObject(responseString);
						int resultcode = result.getInt("code");
						// Only the "code" field is checked. A reply without it raises a
						// JSONException, which is caught below and logged the same way as a
						// failure.
						if(resultcode == LiveOpsNetConfiguration.SUCCESS){
							Log.d(TAG, "! Successfully updated Conversion Info. " + responseString );
						}else{
							Log.e(TAG,"! Failed to updateConversion: "+ responseString );
						}
					} catch (JSONException e1) {
						Log.e(TAG,"! Failed to updateConversion: "+ e1.toString());
					}
				}
			}
			
		});
		
	}
	
	
	
	/**
	 * Log in current LiveOpsUser with game specific userID.
	 * @param context
	 * @param uid
	 */
	public static void login(Context context, String uid){
		BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
		DeviceIDManger deviceIDMgr = DeviceIDManger.getInstance(context);
		String puid = deviceIDMgr.getAESPuid(context);
		
		bm.login(context, puid, uid, new ILiveOpsHTTPSCallback() {

			@Override
			public void callback(String responseString, Exception excpt) {
				
				if(excpt != null) {
					Log.e(TAG, "Exception raised: " + excpt.getMessage());
				} else {
					
					try {
						JSONObject response = new JSONObject(responseString);
						
						JSONObject user = response.getJSONObject("user");
						
						// staticUser is replaced only after "user" is read. If that key is
						// missing, the earlier user is kept. If setResponse throws, the new,
						// partly filled user stays in place.
						staticUser = new LiveOpsUser();
						staticUser.setResponse(context, user);
						LiveOpsLogger.logging(context, TAG, "login succeded: "+staticUser.getString("objectId"), LiveOpsLogger.LOG_I);
						
					} catch (Exception e) {
						Log.e(TAG,"Exception raised while set staticUser: "+e.getMessage());
					}

				}

			}
			
		});
		
	}
	
	
	/**
	 * Log in current LiveOpsUser with the device's PUID.
	 * @param context
	 */
	public static void loginWithPUID(Context context){
		BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
		DeviceIDManger deviceIDMgr = DeviceIDManger.getInstance(context);
		String puid = deviceIDMgr.getAESPuid(context);
		
		bm.loginWithPuid(context, puid, new ILiveOpsHTTPSCallback() {

			@Override
			public void callback(String responseString, Exception excpt) {
				
				if(excpt != null) {
					Log.e(TAG, "Exception raised: " + excpt.getMessage());
				} else {
					
					try {
						JSONObject response = new JSONObject(responseString);
						
						JSONObject user = response.getJSONObject("user");
						
						staticUser = new LiveOpsUser();
						staticUser.setResponse(context, user);
						LiveOpsLogger.logging(context, TAG, "login succeded: "+staticUser.getString("objectId"), LiveOpsLogger.LOG_I);
						
					} catch (Exception e) {
						Log.e(TAG,"Exception raised while set staticUser: "+e.getMessage());
					}
					
				}
				
			}
			
		});
		
	}
	
	/**
	 * Save additional info to targeting user.
	 * Does nothing if no user is logged in, or if the same value object is already set for the key.
	 * params context, key, value are required values.
	 * @param context
	 * @param key Database column name
	 * @param value Value what you want to keep for the user.
	 */
	
	public static void setTargetingData(Context context, String key, Object value){

		// Calling this right after login() can be silently dropped, because the login reply may
		// not have set staticUser yet.
		if(staticUser == null) return;
			
		BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
		DeviceIDManger deviceIDMgr = DeviceIDManger.getInstance(context);
		String puid = deviceIDMgr.getAESPuid(context);
		
		ILiveOpsHTTPSCallback cb = new ILiveOpsHTTPSCallback() {
			
			@Override
			public void callback(String responseString, Exception e) {
				if(e != null){
					Log.e(TAG,"! Failed to set targeting data: "+ key + " " + value.toString());
				}else{
					Log.d(TAG, "Targeting data is successfully set: "+ key + " " + value.toString() );
				}
				
			}
		};
		
		try {

			// The check compares references, not equality. Passing the very same object again
			// skips the save, but an equal yet distinct object, such as a newly built String with
			// the same text, is stored and sent again.
			if(staticUser.get(key) != value){
				staticUser.put(key, value);
				// The local copy is updated before the request. If the save fails, only the
				// callback logs it, and the local value is not rolled back.
				bm.saveUser(context, puid, key, value, cb);
			}

		} catch (JSONException e) {
			
			// A JSONException while reading the key counts as "no value yet", so the value is
			// stored and saved as well.
			staticUser.put(key, value);
			bm.saveUser(context, puid, key, value, cb);

		}catch (Exception e) {
			Log.e(TAG,"Exception raised while set setTargetingData: "+e.getMessage());
		}
	}
	
	/**
	 * Get session id of the logged-in user.
	 * @return session id, or an empty string if there is none
	 */
	public static String getSessionId(){
		String sessionId = "";
		try{
			// With no logged-in user this throws. The exception is caught and logged, and the
			// method returns the empty string.
			sessionId = staticUser.getString("sessionId");
		}catch(Exception e){
			Log.d(TAG, "! Exeption raised: " + e.getMessage());
		}
		return sessionId;
	}
}
