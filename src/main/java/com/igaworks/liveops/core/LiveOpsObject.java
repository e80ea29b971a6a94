/*
 * Represents one row of a named backend collection on the client: its attributes are kept in a
 * JSONObject alongside the objectId the server assigns. save sends a create when the object has no
 * objectId and an update otherwise, and delete sends a one-entry batch. Each request reads the app
 * key from manifest meta-data, builds a JSON body, logs it through LiveOpsLogger and hands it to
 * BackendRequestManager. The reply handler then turns the server reply or error into a
 * LiveOpsException, or null, for the caller's done. The caller's callback is stored in a field, so
 * a reply goes to whichever callback was set last.
 */
package com.igaworks.liveops.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.igaworks.liveops.common.BackendRequestManager;
import com.igaworks.liveops.common.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.common.LiveOpsLogger;
import com.igaworks.liveops.common.LiveOpsNetConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveOpsObject {

    /**
     * An empty or null id routes save to create, and a successful create or setResponse fills it
     * in.
     */
    private String objectId = "";
	/**
	 * Sent as the "id" field of every request, and create rejects an empty name.
	 */
	private String className = "";
	/**
	 * Each request starts this object afresh, so no key from an earlier call reaches a later body.
	 */
	private JSONObject jsonObj_req = new JSONObject();
	/**
	 * Sent whole as "attrs", and setResponse replaces it with the server's JSON.
	 */
	private JSONObject jsonAttrs = new JSONObject();
	/**
	 * Set by save and read later by the create and update reply handlers.
	 */
	private SaveCallback saveCb;
	private DeleteCollectionRowCallback deleteCollectionRowCb;
	
	public LiveOpsObject(String className){
		this.className = className;		
	}
	
	public LiveOpsObject(){
		this.className = "";
	}
	
	/**
	 * org.json rejects NaN and infinite numbers with a JSONException, which is only logged, so the
	 * key is not stored. A null value removes the key.
	 */
	public void put(String key, Object val){
		try {
			this.jsonAttrs.put(key, val);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("VENDOR_LiveOps >> LiveOpsObject >> put", "Invalid input value!");
		}
	}

	/**
	 * Each getter throws JSONException when the key is missing or its value cannot be read as the
	 * requested type.
	 */
	public String getString(String key) throws JSONException{
		return this.jsonAttrs.getString(key);		
	}
	
	public int getInt(String key) throws JSONException {		
		return this.jsonAttrs.getInt(key);	
	}

	public long getLong(String key) throws JSONException {		
		return this.jsonAttrs.getLong(key);
	}

	public double getDouble(String key) throws JSONException {
		return this.jsonAttrs.getDouble(key);	
	}

	public boolean getBoolean(String key) throws JSONException {
		return this.jsonAttrs.getBoolean(key);		
	}
	
	public JSONObject getJSONObject(String key) throws JSONException {
		return this.jsonAttrs.getJSONObject(key);	
	}
	public Object get(String key) throws JSONException {
		return this.jsonAttrs.get(key);		
	}
	
	public String getObjectId(){
		return this.objectId;
	}
	
	public void setObjectId(String objectId){
		this.objectId = objectId;
	}

	public void setClassName(String name){
		this.className = name;
	}
	
	public String getClassName(){
		return this.className;
	}
	
	/**
	 * getString runs first, so a reply without objectId throws before either field changes, and
	 * both keep their old values. Otherwise the whole reply, objectId included, becomes the
	 * attributes.
	 */
	public void setResponse(Context context, JSONObject responseMessages)
	{
		try {
			String objectId = responseMessages.getString("objectId");
			this.setObjectId(objectId);
			this.jsonAttrs = responseMessages;
		} catch (Exception e) {
			Log.e("LiveOpsObject", "! Exception Raised: " + e.getMessage());
		}
		
	}
	
	public void delete(final Context ctx, final DeleteCollectionRowCallback callback)
	{
		String appKey = "";
		
		try {
			// adbrix_app_key wins over igaworks_app_key when both are present, and String.valueOf
			// turns a numeric meta-data value into text.
			ApplicationInfo ai = ctx.getPackageManager()
					.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			
			Bundle bundle = ai.metaData;

			if (bundle == null) {
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}

			if (bundle.containsKey("adbrix_app_key")) {
				appKey = String.valueOf(bundle.get("adbrix_app_key"));
			} else if (bundle.containsKey("igaworks_app_key")) {
				appKey = String.valueOf(bundle.get("igaworks_app_key"));
			} else {
				appKey = "";
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any lookup failure leaves delete as a RuntimeException to the caller, and the
			// callback is not called.
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}	

		// Reached when a key exists but holds an empty string, in which case the method returns
		// without calling the callback.
		if(appKey.equals("")){
			Log.e("LiveOps Object >> delete", "LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			return;
		}		
		
		
		// Only null stops the request here, so an empty id goes on into the request body.
		if(objectId == null){
			LiveOpsException exception =  new LiveOpsException("Object ID is null");
			callback.done(exception);
			return;
		}
		
		try{
			// Stored before the body is built so the catch blocks below can report through it.
			deleteCollectionRowCb = callback;
			
			String json = "";
			// For class "score" and id "a1", the body becomes
			// {"appKey":key,"requests":[{"method":"DELETE","objectId":"a1","id":"score"}]}.
			JSONObject childJSON = new JSONObject();
			childJSON.put("method", "DELETE");
			childJSON.put("objectId", objectId);
			childJSON.put("id",  className);
			
			
			JSONArray request = new JSONArray();
			request.put(childJSON);
			
			jsonObj_req = new JSONObject();
			jsonObj_req.put("appKey", appKey);
			jsonObj_req.put("requests", request);
			
			json = jsonObj_req.toString();
			
			LiveOpsLogger.logging(ctx, "VENDOR_LiveOps >> LiveOpsObject >> Request", json, LiveOpsLogger.LOG_D);

			BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
			
			bm.delCollectionRow(ctx, json,	new ILiveOpsHTTPSCallback() {
				
				@Override
				public void callback(String responseString, Exception excpt) {
					try {
						if(excpt == null){
							JSONObject response = new JSONObject(responseString);
							
							// A reply without a "code" key calls no callback. Code 0 reports
							// success, and code 1, for example, reports "Message from server:
							// CANT_FIND_DOCUMENT".
							if(response.has("code")){
								int codeResult = response.getInt("code");
								if(codeResult == LiveOpsNetConfiguration.SUCCESS)
									deleteCollectionRowCb.done(null);
								else{
									LiveOpsException exception =  new LiveOpsException("Message from server: " + LiveOpsNetConfiguration.getServerErrorMsg(codeResult));
									deleteCollectionRowCb.done(exception);
								}
							}
						}else{
							LiveOpsException exception =  new LiveOpsException("Get nothing from server!!!");
							// A LiveOpsException from the transport is passed on as it is, and any
							// other exception is replaced by the generic message.
							if (excpt instanceof LiveOpsException)
								exception = (LiveOpsException) excpt;
							deleteCollectionRowCb.done(exception);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						LiveOpsException exception =  new LiveOpsException("DeleteRow Response ERROR: CONVERT_to_LiveOpsObject_FAILURE");
						deleteCollectionRowCb.done(exception);
					}
				}
			});
			

		}catch(JSONException e2){
			LiveOpsException exception =  new LiveOpsException("DeleteRow REQ: JSON Error");
			e2.printStackTrace();
			deleteCollectionRowCb.done(exception);
		}catch(Exception e){
			e.printStackTrace();
			LiveOpsException exception =  new LiveOpsException("DeleteRow Request failed!!!");
			if (e instanceof LiveOpsException)
				exception = (LiveOpsException) e;
			deleteCollectionRowCb.done(exception);
		}
		
	}

	/**
	 * Reached only through save when objectId is set. It sends appKey, id, objectId and attrs in
	 * one object, and a failing manifest lookup throws into save's catch.
	 */
	private void update(final Context ctx)
	{
		String appKey = "";
		
		try {
			ApplicationInfo ai = ctx.getPackageManager()
					.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			
			Bundle bundle = ai.metaData;

			if (bundle == null) {
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}

			if (bundle.containsKey("adbrix_app_key")) {
				appKey = String.valueOf(bundle.get("adbrix_app_key"));
			} else if (bundle.containsKey("igaworks_app_key")) {
				appKey = String.valueOf(bundle.get("igaworks_app_key"));
			} else {
				appKey = "";
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}	

		if(appKey.equals("")){
			Log.e("LiveOps Object >> update", "LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			return;
		}		
		
		if(objectId==null || objectId.equals("")){
			LiveOpsException exception = new LiveOpsException("updateRow REQ ERROR: Object ID is null");
			saveCb.done(exception);
			return;
		}
		
		try{
			String json = "";

			jsonObj_req = new JSONObject();
			jsonObj_req.put("appKey", appKey);
			jsonObj_req.put("id", className);
			jsonObj_req.put("objectId", objectId);
			jsonObj_req.put("attrs", jsonAttrs);
			// toString serializes jsonAttrs now, so put calls made after this point do not change
			// the body already built.
			json = jsonObj_req.toString();
			
			LiveOpsLogger.logging(ctx, "VENDOR_LiveOps >> LiveOpsObject >> Request", json, LiveOpsLogger.LOG_D);

			BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
			bm.updateCollectionRow(ctx, json, new ILiveOpsHTTPSCallback() {
				
				@Override
				public void callback(String responseString, Exception excpt) {
					try {
						if(excpt == null){
							JSONObject response = new JSONObject(responseString);
							
							// Reply codes are handled as in delete: 0 gives done(null), any other
							// code gives a LiveOpsException naming it, and a missing code gives no
							// callback.
							if(response.has("code")){
								int codeResult = response.getInt("code");
								if(codeResult == LiveOpsNetConfiguration.SUCCESS)
									saveCb.done(null);
								else{
									LiveOpsException exception = new LiveOpsException("Message from server: " + LiveOpsNetConfiguration.getServerErrorMsg(codeResult));
									saveCb.done(exception);
								}
							}
						}else{
							LiveOpsException exception =  new LiveOpsException("Get nothing from server!!!");
							if (excpt instanceof LiveOpsException)
								exception = (LiveOpsException) excpt;
							saveCb.done(exception);							
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						LiveOpsException exception = new LiveOpsException("updateRow ERROR: CONVERT2LiveOpsObject_FAILURE");
						saveCb.done(exception);
					}
					
				}
			});
			
		}catch (JSONException e1) {
			e1.printStackTrace();
			LiveOpsException exception = new LiveOpsException("UpdateRow: JSON Error");
			saveCb.done(exception);
		}catch(Exception e){
			e.printStackTrace();
			LiveOpsException exception = new LiveOpsException("UpdateRow Request failed!!!");
			if (e instanceof LiveOpsException)
				exception = (LiveOpsException) e;
			saveCb.done(exception);
		}

	}	
	/**
	 * The callback is stored first so that create or update can report through it. A new object
	 * saves by create, and once the reply supplies an id, the next save updates that row.
	 */
	public void save(final Context ctx, SaveCallback callback)
	{
		try{
			saveCb = callback;

			if(objectId != null && !objectId.equals(""))
				update(ctx);
			else
				create(ctx);
			
		}catch(Exception e){
			// Catches the RuntimeException that create and update throw on a bad manifest, so save
			// reports it through the callback as "Save ERROR", whereas delete throws it to the
			// caller.
			e.printStackTrace();
			LiveOpsException exception = new LiveOpsException("Save ERROR");
			saveCb.done(exception);			
		}

	}
	
	private void create(final Context ctx){
		
		String appKey = "";
		try {
			ApplicationInfo ai = ctx.getPackageManager()
					.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			
			Bundle bundle = ai.metaData;

			if (bundle == null) {
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}

			if (bundle.containsKey("adbrix_app_key")) {
				appKey = String.valueOf(bundle.get("adbrix_app_key"));
			} else if (bundle.containsKey("igaworks_app_key")) {
				appKey = String.valueOf(bundle.get("igaworks_app_key"));
			} else {
				appKey = "";
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}	

		if(appKey.equals("")){
			Log.e("LiveOps Object >> create", "LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			return;
		}
		
		try{
			String json = "";

			// An empty class name fails before any request is sent, and objectId is cleared so a
			// later save still takes the create path.
			if("".equals(this.className)){
				this.setObjectId("");
				LiveOpsException exception =  new LiveOpsException("Save ERROR: ClassName is null");
				saveCb.done(exception);
				return;
			}
			
			try {
				jsonObj_req = new JSONObject();
				jsonObj_req.put("appKey", appKey);
				jsonObj_req.put("id", className);
				jsonObj_req.put("attrs", jsonAttrs);
			} catch (JSONException e1) {
				e1.printStackTrace();
				LiveOpsException exception = new LiveOpsException("Save ERROR: JSON Error");
				saveCb.done(exception);
				return;
			}
			
			json = jsonObj_req.toString();
			
			LiveOpsLogger.logging(ctx, "VENDOR_LiveOps >> LiveOpsObject >> Request", json, LiveOpsLogger.LOG_D);

			BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
			bm.createRowCollection(ctx, json, new ILiveOpsHTTPSCallback(){
				@Override
				public void callback(String responseString, Exception excpt) {

					LiveOpsLogger.logging(ctx, "VENDOR_LiveOps >> LiveOpsObject >> Response", responseString, LiveOpsLogger.LOG_D);

					try{
						String objectID_ = "";						
						
						if(excpt == null){
							
							JSONObject response = new JSONObject(responseString);
							JSONObject createdRow = new JSONObject();
							
							// When the reply lacks createdRow or its objectId, the id stays empty
							// yet done(null) is still called, so the next save creates again.
							if(response.has("createdRow")){
								createdRow = response.getJSONObject("createdRow");
							}
							
							if(createdRow.has("objectId")){
								objectID_ = createdRow.getString("objectId");
							}
							setObjectId(objectID_);
							saveCb.done(null);
						}else{
							// Clearing the id on failure keeps the next save on the create path.
							setObjectId("");
							LiveOpsException exception =  new LiveOpsException("Get nothing from server!!!");
							if (excpt instanceof LiveOpsException)
								exception = (LiveOpsException) excpt;
							saveCb.done(exception);							
						}
						
					}catch(JSONException e){
						e.printStackTrace();
						LiveOpsException exception =  new LiveOpsException("Save ERROR: JSON Error");
						saveCb.done(exception);
					}
				}
			});
			
			
		}catch (Exception e) {
			// Any other failure before the request is sent also clears the id and reports through
			// the callback.
			e.printStackTrace();
			this.setObjectId("");
			LiveOpsException exception =  new LiveOpsException("Save ERROR");
			if (e instanceof LiveOpsException)
				exception = (LiveOpsException) e;
			saveCb.done(exception);
		}		
	}
	
	
}
