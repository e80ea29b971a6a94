/*
 * Sends collection and user requests to the backend over HTTPS, each on its own daemon thread,
 * with the outcome handed only to the listener passed in. The collection methods post the caller's
 * JSON string unchanged to a fixed endpoint apiece. The user methods first read the app key from
 * manifest meta-data and build the JSON body themselves. enableUserPushService, updateRegistration
 * and saveUser also attach the session id held by LiveOpsUser, while login, loginWithPuid and
 * updateConversion do not. Callers obtain the one shared instance from getBackendRequestManager.
 */
package com.igaworks.liveops.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.igaworks.liveops.core.LiveOpsUser;

import org.json.JSONObject;

public class BackendRequestManager extends LiveOpsNetConfiguration {
	/**
	 * Created lazily on the first getBackendRequestManager call and shared by every later caller.
	 */
	private static BackendRequestManager bm = null;
	
	private BackendRequestManager() {}
	
	public static BackendRequestManager getBackendRequestManager() {
		if(bm == null)
			bm = new BackendRequestManager();
		
		return bm;
	}
	
	/**
	 * Sends the request to the backend server on a daemon thread.
	 * 
	 * @param context
	 * @param ssl_port
	 * @param command
	 * @param listener
	 * @param url
	 */
	private void createRequestThread(Context context, int ssl_port, String command, ILiveOpsHTTPSCallback listener, String url){
		try{
			// Each call starts a fresh thread, so two requests issued back to back may complete
			// and call back in either order; daemon status keeps a pending request from holding
			// the JVM open.
			Thread thread = new LiveOpsHTTPSThread(context, url, command, listener, ssl_port);
			thread.setDaemon(true);
			thread.start();
		}catch(Exception e){
			// On failure listener is never invoked, so a caller waiting on it gets no signal at
			// all.
			e.printStackTrace();
			Log.e("IGAWORKS_LiveOps >> CollectionRequestManager", "CollectionRequestManager Thread Error:" + e.getMessage());
		}
	}
	
	/**
	 * builds Collection Schema
	 * 
	 * @param context
	 * @param data
	 * @param listener
	 */
	public void createCollection(Context context, String data, ILiveOpsHTTPSCallback listener) {
		
		// data must already be the complete JSON request body; no app key or session id is added
		// here and nothing is validated before sending.
		String apiUrl = "https://as.ad-brix.com/v1/collections/create";
		createRequestThread(context, BACKEND_PORT, data, listener, apiUrl);
	}
	
	
	/**
	 * remove Collection Schema
	 * 
	 * @param context
	 * @param data
	 * @param listener
	 */
	public void removeCollection(Context context, String data, ILiveOpsHTTPSCallback listener) {
		
		String apiUrl = "https://as.ad-brix.com/v1/collections/remove";
		createRequestThread(context, BACKEND_PORT, data, listener, apiUrl);
	}
	
	
	/**
	 * create data rows to Collection Schema.
	 * 
	 * @param context
	 * @param data
	 * @param listener
	 */
	public void createRowCollection(Context context, String data, ILiveOpsHTTPSCallback listener) {
		
		// Same pass-through as createCollection; only the endpoint differs.
		String apiUrl = "https://as.ad-brix.com/v1/collections/createRow";
		createRequestThread(context, BACKEND_PORT, data, listener, apiUrl);
	}
	
	
	/**
	 * count rows of Collection.
	 * 
	 * @param context
	 * @param data
	 * @param listener
	 */
	public void countCollection(Context context, String data, ILiveOpsHTTPSCallback listener) {
		
		String apiUrl = "https://as.ad-brix.com/v1/collections/count";
		createRequestThread(context, BACKEND_PORT, data, listener, apiUrl);
	}
	
	/**
	 * select rows from Colletion.
	 * 
	 * @param context
	 * @param data
	 * @param listener
	 */
	public void getCollectionRow(Context context, String data, ILiveOpsHTTPSCallback listener) {
		
		// Selection criteria, if any, must be inside data, since this method adds no fields of its
		// own.
		String apiUrl = "https://as.ad-brix.com/v1/collections/getRow";
		createRequestThread(context, BACKEND_PORT, data, listener, apiUrl);
	}
	
	/**
	 * delete rows from Colletion.
	 * 
	 * @param context
	 * @param data
	 * @param listener
	 */
	public void delCollectionRow(Context context, String data, ILiveOpsHTTPSCallback listener) {
		
		// Row deletion posts to the endpoint ending in batch rather than one named for deletion,
		// with data sent unchanged.
		String apiUrl = "https://as.ad-brix.com/v1/collections/batch";
		createRequestThread(context, BACKEND_PORT, data, listener, apiUrl);
	}
	
	
	/**
	 * update rows from Colletion 
	 * 
	 * @param context
	 * @param data
	 * @param listener
	 */
	public void updateCollectionRow(Context context, String data, ILiveOpsHTTPSCallback listener) {
		
		// Row updates post to the endpoint ending in save, the same verb saveUser uses for user
		// attributes.
		String apiUrl = "https://as.ad-brix.com/v1/collections/save";
		createRequestThread(context, BACKEND_PORT, data, listener, apiUrl);
	}
	
	/**
	 * User APIs
	 * 
	 */
	
	public void login(Context context, String puid, String userId, ILiveOpsHTTPSCallback listener) {
		
		JSONObject msg = new JSONObject();
		
		String appKey = "";
		
		try{
			
			// Any exception in this block, such as a missing package or absent meta-data bundle,
			// becomes a RuntimeException that propagates to the caller, unlike the JSON errors
			// further down, which are only logged.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			if(ai.metaData == null){
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}else{
				// The first key checked takes precedence over the second; String.valueOf turns a
				// numeric value like 12345 into "12345" and a null value into the text "null".
				if(ai.metaData.containsKey("adbrix_app_key")){
					appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
				}else if(ai.metaData.containsKey("igaworks_app_key")){
					appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
				}else{
					appKey = "";
					throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
				}
			}
			
		}catch (Exception e) {
			
			e.printStackTrace();
			
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}
		
		// True only when a key entry exists with an empty string value; then no request is sent
		// and listener is not called.
		if(appKey.equals("")){
			Log.e("IGAWORKS_LiveOps >> BackendRequestManager >> login", "Login exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
		}else{
			
			// A JSON failure is logged, but the request below is still sent, possibly with only
			// some fields; with org.json a null puid or userId leaves that field out of the body.
			try {
				msg.put("appKey", appKey);
				msg.put("puid", puid);
				msg.put("userId", userId);
				// deviceType is fixed to Android in both login calls.
				msg.put("deviceType", "Android");
			} catch(Exception e) {
				Log.e("Backend", "! Error on login: " + e.getMessage());
			}
			
			createRequestThread(context, BACKEND_PORT, msg.toString(), listener, "https://as.ad-brix.com/v1/users/login");
		}
	}
	
	/**
	 * Same manifest check and body as login, except the user is identified by puid alone, with no
	 * userId field.
	 */
	public void loginWithPuid(Context context, String puid, ILiveOpsHTTPSCallback listener) {
		
		JSONObject msg = new JSONObject();
		
		String appKey = "";
		
		try{
			//AndroidManifast read meta-data key
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			if(ai.metaData == null){
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}else{
				if(ai.metaData.containsKey("adbrix_app_key")){
					appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
				}else if(ai.metaData.containsKey("igaworks_app_key")){
					appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
				}else{
					appKey = "";
					throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
				}
			}
			
		}catch (Exception e) {
			
			e.printStackTrace();
			
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}
		
		// Exception handle
		if(appKey.equals("")){
			Log.e("IGAWORKS_LiveOps >> BackendRequestManager >> loginWithPuid", "loginWithPuid exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
		}else{
			
			try {
				// input application info
				msg.put("appKey", appKey);
				msg.put("puid", puid);
				msg.put("deviceType", "Android");
				
			} catch(Exception e) {
				
				Log.e("Backend", "! Error on loginWithPuid: " + e.getMessage());
			}
			
			// Sent even if building msg failed, as in login.
			createRequestThread(context, BACKEND_PORT, msg.toString(), listener, "https://as.ad-brix.com/v1/users/loginWithPuid");
			
		}
	}
	
	
	/**
	 * Turns push delivery on or off for this user on the backend, tying the change to the current
	 * session.
	 */
	public void enableUserPushService(Context context, String puid, Boolean enable, ILiveOpsHTTPSCallback listener) {
		
		JSONObject msg = new JSONObject();

		String appKey = "";
		
		try{
			//AndroidManifest read meta-data key
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if(ai.metaData == null){
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}else{
				if(ai.metaData.containsKey("adbrix_app_key")){
					appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
				}else if(ai.metaData.containsKey("igaworks_app_key")){
					appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
				}else{
					appKey = "";
					throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
				}
			}

		}catch (Exception e) {

			e.printStackTrace();

			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}

		// Exception handle
		if(appKey.equals("")){
			Log.e("IGAWORKS_LiveOps >> BackendRequestManager >> enableUserPushService", "enableUserPushService exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
		}else{
			
			// Unlike login, the send sits inside this try, so a JSON failure here means no request
			// is sent and listener is never called.
			try {
				
				// input application info
				msg.put("appKey", appKey);
				msg.put("puid", puid);
				// enable is a boxed Boolean; with org.json a null value removes the key, so the
				// body then carries no enable field.
				msg.put("enable", enable);
				// The session id is read from LiveOpsUser when this method runs; a later session
				// change does not alter a body already built.
				msg.put("sessionId", LiveOpsUser.getSessionId());
				
				createRequestThread(context, BACKEND_PORT, msg.toString(), listener, "https://as.ad-brix.com/v1/users/enablePushService");
				
				
			} catch(Exception e) {
				
				Log.e("Backend", "! Error on enableUserPushService: " + e.getMessage());
			}
		}
	}
	
	public void updateRegistration(Context context, String puid, String registrationId, ILiveOpsHTTPSCallback listener) {
		
		JSONObject msg = new JSONObject();
		
		String appKey = "";
		
		try{
			//AndroidManifast read meta-data key
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if(ai.metaData == null){
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}else{
				if(ai.metaData.containsKey("adbrix_app_key")){
					appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
				}else if(ai.metaData.containsKey("igaworks_app_key")){
					appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
				}else{
					appKey = "";
					throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
				}
			}

		}catch (Exception e) {

			e.printStackTrace();

			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}

		// Exception handle
		if(appKey.equals("")){
			Log.e("IGAWORKS_LiveOps >> BackendRequestManager >> updateRegistration", "updateRegistration exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
		}else{
			
			// As in enableUserPushService, a failure before the send skips the request entirely
			// rather than sending a partial body.
			try {
				
				// input application info
				msg.put("appKey", appKey);
				msg.put("puid", puid);
				msg.put("registrationId", registrationId);
				msg.put("sessionId", LiveOpsUser.getSessionId());
				 
				createRequestThread(context, BACKEND_PORT, msg.toString(), listener, "https://as.ad-brix.com/v1/users/updateRegistration");
				
				
			} catch(Exception e) {
				
				Log.e("Backend", "! Error on updateRegistration: " + e.getMessage());
			}
		}
	}
	
	public void saveUser(Context context, String puid, String key, Object value, ILiveOpsHTTPSCallback listener) {
		
		JSONObject msg;
		
		String appKey = "";
		
		try{
			//AndroidManifast read meta-data key
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if(ai.metaData == null){
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}else{
				if(ai.metaData.containsKey("adbrix_app_key")){
					appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
				}else if(ai.metaData.containsKey("igaworks_app_key")){
					appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
				}else{
					appKey = "";
					throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
				}
			}

		}catch (Exception e) {

			e.printStackTrace();

			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}

		// Exception handle
		if(appKey.equals("")){
			Log.e("IGAWORKS_LiveOps >> BackendRequestManager >> saveUser", "saveUser exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
		}else{
			
			try {
				
				JSONObject attrs = new JSONObject();
				// Only one attribute goes out per call: key and value form a single-entry attrs
				// object, so key "level" with value 5 gives {"level":5}. A null key makes put
				// throw, which is logged and nothing is sent.
				attrs.put(key, value);
				
				msg = new JSONObject();
				// input application info
				msg.put("appKey", appKey);
				msg.put("puid", puid);
				msg.put("attrs", attrs);
				msg.put("sessionId", LiveOpsUser.getSessionId());
				 
				createRequestThread(context, BACKEND_PORT, msg.toString(), listener, "https://as.ad-brix.com/v1/users/save");
				
				
			} catch(Exception e) {
				
				Log.e("Backend", "! Error on saveUser: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Takes the app key as a parameter instead of reading the manifest, so it never throws the
	 * RuntimeException the other user calls can; ck and sub_ck are sent as JSON numbers.
	 */
	public void updateConversion(Context context, String appKey, String puid, long ck, long sub_ck, ILiveOpsHTTPSCallback listener) {
		
		JSONObject msg;
		
		try {
			msg = new JSONObject();
			// input application info
			msg.put("appKey", appKey);
			msg.put("puid", puid);
			msg.put("ck", ck);
			msg.put("sub_ck", sub_ck);
			 
			createRequestThread(context, BACKEND_PORT, msg.toString(), listener, "https://as.ad-brix.com/v1/users/updateConversion");
			
			
		} catch(Exception e) {
			
			Log.e("Backend", "! Error on updateConversion: " + e.getMessage());
		}
	}
	
	
}
