/*
 * Builds the JSON body for a push registration and sends it to the push service's upsert endpoint
 * on a background LiveOpsHTTPSThread, with the result going to the caller's listener. One shared
 * instance is created on first use and reused after that.
 */
package com.igaworks.liveops.common;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class PushServiceRequestManager extends LiveOpsNetConfiguration{

	private static PushServiceRequestManager pm;
	
	private PushServiceRequestManager(){
		
	}
	
	public static PushServiceRequestManager getPushRequestManager(){
		if(pm == null)
			pm = new PushServiceRequestManager();
		
		return pm;
	}
	
	private void createRequestThread(
			final Context context, final int ssl_port, final String json, final ILiveOpsHTTPSCallback listener, final String url) {
		try {
			Thread thread = new LiveOpsHTTPSThread(context, url, json, listener, ssl_port);

			// As a daemon, the request does not keep the process's JVM alive, and
			// upsertRegistration returns before the response arrives.
			thread.setDaemon(true);
			thread.start();
					
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("VENDOR_LiveOps",
					"PushReqManager Thread Error:" + e.getMessage());
		}
	}
	
	public void upsertRegistration(Context context, String appKey, String puid, String tag, String registrationId, ILiveOpsHTTPSCallback listener){
		JSONObject obj = new JSONObject();
		
		
		try{
			obj.put("appKey", appKey);
			obj.put("tag", tag);
			// A null argument removes its key, so a null puid, for example, is left out of the
			// body rather than sent as null.
			obj.put("puid", puid);
			obj.put("registrationId", registrationId);

			
		}catch(Exception de){
			Log.e("VENDOR_LiveOps >> PushReqManager", "PushReqManager >> JSONObject: Input parameters error!" + de.toString());
		}
		
		createRequestThread(context, PUSH_SERVICE_PORT, obj.toString(), listener, PUSH_createRegistration);
	}
}
