/*
 * Builds a push-tracking completion report and posts it over HTTPS on a background thread,
 * returning before any response arrives. completeTrackingSession reads the app key from manifest
 * meta-data and fills an inner JSON object with the key, ck, sub_ck, device id and user number.
 * That inner object is then wrapped as a string under "json" in the outer body. Callers get the
 * one shared instance from getInstance, and the listener they pass is handed to the request
 * thread.
 */
package com.igaworks.liveops.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.RequestParameter;
import com.igaworks.liveops.pushservice.LiveOpsPushService;

import org.json.JSONObject;

public class AdbrixRequestManager extends LiveOpsNetConfiguration {
	/**
	 * Created lazily on the first getInstance call and reused by every later caller.
	 */
	private static AdbrixRequestManager am = null;
	
	private AdbrixRequestManager() {}
	
	public static AdbrixRequestManager getInstance() {
		if(am == null)
			am = new AdbrixRequestManager();
		
		return am;
	}
	
	// Sends the request on a daemon thread.
	private void createRequestThread(Context context, int ssl_port, String command, ILiveOpsHTTPSCallback listener, String url){
		try{
			Thread thread = new LiveOpsHTTPSThread(context, url, command, listener, ssl_port);
			thread.setDaemon(true);
			thread.start();

		}catch(Exception e){
			e.printStackTrace();
			Log.e("IGAWORKS_LiveOps >> AdbrixReqManager", "AdbrixReqManager Thread Error:" + e.getMessage());
		}
	}
	
	public void completeTrackingSession(Context context, ILiveOpsHTTPSCallback listener) {
		JSONObject data = new JSONObject();
		JSONObject obj = new JSONObject();
		String appKey = "";
		
		try {
			
			// Any failure in this block, such as a missing package or an absent meta-data bundle,
			// is rethrown as a RuntimeException, so a bad manifest reaches the caller instead of
			// being logged.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			if(ai.metaData == null){
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}else{
				// The first key checked wins when both are present; String.valueOf turns a numeric
				// meta-data value such as 12345 into "12345".
				if(ai.metaData.containsKey("adbrix_app_key")){
					appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
				}else if(ai.metaData.containsKey("igaworks_app_key")){
					appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
				}else{
					appKey = "";
					throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
				}
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}
		
		// True only when a key entry exists with an empty string value; nothing is sent then.
		if(appKey.equals("")){
			Log.e("IGAWORKS_LiveOps >> AdbrixReqManager >> completeTrackingSession", "completeTrackingSession exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
		}else{
			
			// A failure while filling either object is only logged, and the request still goes out
			// with whatever fields were put before it.
			try {
				data.put("ak", appKey);
				data.put("ck", LiveOpsPushService.framework().getCk(context));
				data.put("sub_ck", LiveOpsPushService.framework().getSck(context));
				
				RequestParameter param = RequestParameter.getATRequestParameter(context);
				
				DeviceIDManger mgr = DeviceIDManger.getInstance(context);		        
		        data.put("puid", mgr.getAESPuid(context));
				data.put("adbrix_user_no", param.getADBrixUserNo());
		
				obj.put("ak", appKey);
				obj.put("json", data.toString());
				obj.put("isEncode", false);
		
			} catch (Exception e) {
				Log.e("IGAWORKS_LiveOps >> AdbrixReqManager >> JSONObject", "completeTrackingSession exception: " + e.toString());
			}
			
			Log.d("Tracking Msg", obj.toString());
			
			// Uses the fixed port 443 rather than the shared BACKEND_PORT used by the other
			// request manager.
			createRequestThread(context, 443, obj.toString(), listener, "https://api.ad-brix.com/v1/Message/PushTrackingComplete");
			
		}
		
	}
	
}
