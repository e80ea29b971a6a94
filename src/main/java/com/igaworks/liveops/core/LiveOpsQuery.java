package com.igaworks.liveops.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.igaworks.liveops.common.BackendRequestManager;
import com.igaworks.liveops.common.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.common.LiveOpsLogger;
import com.igaworks.liveops.common.LiveOpsNetConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a query against one server collection and runs it asynchronously. Conditions, limit, skip
 * and order stay on the instance and are read each time findInBackground or getInBackground runs,
 * so one query can be changed and run again.
 */
public class LiveOpsQuery <T extends LiveOpsObject>{

	private String className = "";
	private int limitNumber = 0;
	private int skipNumber = 0;
	private String orderByCol = "";
	private JSONObject whereObj;
	
	private Class<T> c;
	
	private FindInBackgroundCallBack<T> findInBG_cb;
	private GetInBackgroundCallback<T> callback;
	
	
	//Create LiveOpsQuery object with className.
	private LiveOpsQuery(Class<T> c, String name){
		this.c = c;
		className = name; 
		whereObj = new JSONObject();
	}
	
	/**
	 * Create LiveOpsQuery object with LiveOpsObject subclass.
	 */
	public static <T extends LiveOpsObject> LiveOpsQuery<T> getQuery(Class<T> c){

			// The simple name is sent as the collection id, so renaming a subclass changes which
			// collection it reads.
			String name = c.getSimpleName();
			return new LiveOpsQuery<T>(c, name);
	}
	
	/**
	 * Create LiveOpsQuery object with class name String value.
	 */
	public static LiveOpsQuery<LiveOpsObject> getQuery(String name){
		return new LiveOpsQuery<LiveOpsObject>(LiveOpsObject.class, name);
	}
	
	/**
	 * Create LiveOpsuserQuery object.
	 */
	public static LiveOpsQuery<LiveOpsUser> getQuery(){
		// "_User" matches the class name LiveOpsUser passes to its superclass.
		return new LiveOpsQuery<LiveOpsUser>(LiveOpsUser.class, "_User");
	}
	
	
	/**
	 * Create queried LiveOpsObject.
	 */
	@SuppressWarnings("unchecked")
	private T createInstance() throws InstantiationException, IllegalAccessException {

		// T needs an accessible no-argument constructor. If it has none, the exception reaches the
		// response handler's catch and the caller gets "JSON convert error!".
		return c.newInstance();
		
	}
	
	/**
	 * Set Order By condition with new descending order by column 
	 */
	public void orderDescending(String columnName){
		// A leading "-" marks descending order; for example "score" becomes "-score". Only one
		// order is kept, so each order call replaces the previous one.
		orderByCol = "-" + columnName;
	}
	
	/**
	 * Set Order By condition with createdAt and descending order
	 */
	public void orderDescendingByCreateTime(){
		orderByCol = "-createdAt";
	}
	
	
	/**
	 * Set Order By condition with updatedAt and descending order
	 */
	public void orderDescendingByUpdateTime(){
		orderByCol = "-updatedAt";
	}
	
	/**
	 * Set Order By condition with createdAt and ascending order
	 */
	public void orderAscendingByCreateTime(){
		orderByCol = "createdAt";
	}
	
	/**
	 * Set Order By condition with updatedAt and ascending order
	 */
	public void orderAscendingByUpdateTime(){
		orderByCol = "updatedAt";
	}
	
	/**
	 * Set Order By condition with new ascending order by column 
	 */	
	public void orderAscending(String columnName){
		orderByCol = columnName;
	}
	
	/**
	 * Set number of results to return at once.
	 * 
	 * @param numberOfResult maximum result number user wants to get.
	 */
	public void setLimit(int numberOfResult){
		// Only values above zero are sent; zero or a negative number leaves the limit to the
		// server.
		limitNumber = numberOfResult;
	}
	
	/**
	 * Set the number of LiveOpsObjects to skip before returning results.  
	 */
	public void setSkip(int numberOfSkip){
		// As with the limit, only values above zero are sent.
		skipNumber = numberOfSkip;
	}
	
	/**
	 * Add where condition, get the objects where the value for the given key equals the provided constraint.
	 * 
	 * @param columnName Column name.
	 * @param filterString String value to compare.
	 */
	public void whereEqualTo(String columnName, String filterString){
		try {
			// Conditions are keyed by column, so a later where call on the same column replaces
			// this one. For example whereGreaterThan("a", 1) then whereLessThan("a", 5) keeps only
			// {"$lt":5}.
			whereObj.put(columnName, filterString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add where condition, get the objects where the value for the given key equals the provided constraint.
	 * 
	 * @param columnName Column name.
	 * @param referenceObj Object value to compare.
	 */
	public void whereEqualTo(String columnName, Object referenceObj){
		try {
			whereObj.put(columnName, referenceObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add where condition, get the objects where the value for the given key does not equal the provided constraint.
	 * 
	 * @param columnName Column name.
	 * @param filterString String value to compare.
	 */
	public void whereNotEqualTo(String columnName, String filterString){
		JSONObject condition = new JSONObject();
		try {
			condition.put("$ne", filterString);
			whereObj.put(columnName, condition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add where condition, get the objects where the value for the given key does not equal the provided constraint.
	 * 
	 * @param columnName Column name.
	 * @param referenceObj Object value to compare.
	 */
	public void whereNotEqualTo(String columnName, Object referenceObj){
		JSONObject condition = new JSONObject();
		try {
			condition.put("$ne", referenceObj);
			whereObj.put(columnName, condition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add where condition, get the objects where a value for the given key contains a provided string.
	 * 
	 * @param columnName Column name.
	 * @param substring String value to compare.
	 */
	public void whereContains(String columnName, String substring){
		JSONObject condition = new JSONObject();
		try {
			// For example "ab" gives the pattern ^.*\Qab\E.*; the quoted text matches itself anywhere in the value.
			String str = "^.*"+Pattern.quote(substring)+".*";
			condition.put("$regex", str);
			whereObj.put(columnName, condition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add where condition, get the objects where a value for the given key exists.
	 * 
	 * @param columnName Column name.
	 */
	public void whereExists(String columnName){
		JSONObject condition = new JSONObject();
		try {
			condition.put("$exists", true);
			whereObj.put(columnName, condition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add where condition, get the objects where a value for the given key doesn't exist.
	 * 
	 * @param columnName Column name.
	 */
	public void whereDoesNotExist(String columnName){
		JSONObject condition = new JSONObject();
		try {
			condition.put("$exists", false);
			whereObj.put(columnName, condition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add where condition, get the objects where a value for the given key is greater than to a provided value.
	 * 
	 * @param columnName Column name.
	 * @param referenceObj Object value to compare.
	 */
	public void whereGreaterThan(String columnName, Object referenceObj){
		JSONObject condition = new JSONObject();
		try {
			condition.put("$gt", referenceObj);
			whereObj.put(columnName, condition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add where condition, get the objects where a value for the given key is greater than or equal to a provided value.
	 * 
	 * @param columnName Column name.
	 * @param referenceObj Object value to compare.
	 */
	public void whereGreaterThanOrEqualTo(String columnName, Object referenceObj){
		JSONObject condition = new JSONObject();
		try {
			condition.put("$gte", referenceObj);
			whereObj.put(columnName, condition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add where condition, get objects where a value for the given key is less than to a provided value.
	 * 
	 * @param columnName Column name.
	 * @param referenceObj Object value to compare.
	 */
	public void whereLessThan(String columnName, Object referenceObj){
		JSONObject condition = new JSONObject();
		try {
			condition.put("$lt", referenceObj);
			whereObj.put(columnName, condition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add where condition, get objects where a value for the given key is less than or equal to a provided value.
	 * 
	 * @param columnName Column name.
	 * @param referenceObj Object value to compare.
	 */
	public void whereLessThanOrEqualTo(String columnName, Object referenceObj){
		JSONObject condition = new JSONObject();
		try {
			condition.put("$lte", referenceObj);
			whereObj.put(columnName, condition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds objects asynchronously based on the constructed query.
	 * 
	 * @param findInBackground Call back to implement.
	 */
	public void findInBackground(Context ctx, FindInBackgroundCallBack<T> findInBackground) {

		String appKey = "";
		try
		{
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData == null)
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			
			// "adbrix_app_key" wins when both keys are present. A missing bundle or missing keys
			// end in a RuntimeException thrown to the caller, and no callback is called.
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
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}			


		// Reached only when the stored value is itself empty. The callback is then never called.
		if(appKey.equals("")){
			Log.e("LiveOps Query >> findInBackground","LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			return;
		}
		
		
		//Create request JSONObject.
		JSONObject jsonObj = new JSONObject();
		
		// The handler below keeps this run's callback, so running the query again before the reply
		// arrives does not redirect it.
		final FindInBackgroundCallBack<T> findInBG_cb = findInBackground;
		
		try {
			jsonObj.put("appKey", appKey);
			
			jsonObj.put("id", className);
			
			if (limitNumber > 0){
				jsonObj.put("limit", limitNumber);
			}

			if (skipNumber > 0){
				jsonObj.put("skip", skipNumber);
			}
			
			// orderByCol starts as "", so "order" is sent as an empty string when no order method
			// was called. Only orderAscending(null) leaves it out.
			if (orderByCol != null){
				jsonObj.put("order", orderByCol);
			}
			
			jsonObj.put("where", whereObj);

		} catch (JSONException e) {
			// The callback runs here on the calling thread, before any request is made.
			e.printStackTrace();
			LiveOpsException exp = new LiveOpsException("JSONObject exception !");
			findInBG_cb.done(null, exp);
			return;
		}
		
		
		String json = jsonObj.toString();
		
		try
		{
			BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
			bm.getCollectionRow(ctx, json, new ILiveOpsHTTPSCallback() {

				@Override
				public void callback(String result, Exception excpt) {
					JSONObject root;
					LiveOpsException exp;
					
					try {
						if(excpt == null){
							LiveOpsLogger.logging(ctx, "IGAWORKS_LiveOps >> LiveOpsQuery >> findInBackground", result, LiveOpsLogger.LOG_D);
								
								root = new JSONObject(result);
				
								// A response without "code" or "rows" is ignored.
								if (root.has("code")){
									// Code 0 means success. Any other code becomes a
									// LiveOpsException carrying the server's message, with no
									// result list.
									int code = root.getInt("code");
									if (code != LiveOpsNetConfiguration.SUCCESS){
										exp = new LiveOpsException("Message from server: " + LiveOpsNetConfiguration.getServerErrorMsg(code));
										findInBG_cb.done(null, exp);
										return;
									}
									
									else if (root.has("rows")){
										List<T> returnList = new ArrayList<T>();
										JSONArray rows = root.getJSONArray("rows");
										
										// An empty result is reported as an empty list, never
										// null.
										if(rows.length() == 0 ){
											findInBG_cb.done(returnList, null);
											return;
										}
										
										else{
								    	
								    		// Any failure while building a row, from bad JSON or
								    		// instantiation, drops the whole list and reports
								    		// "JSON convert error!" through the catch below.
								    		for (int i = 0; i < rows.length(); i++){
								    			
								    			T returnObj = createInstance();
								    			JSONObject temp = rows.getJSONObject(i);

										    	returnObj.setClassName(className);
										    	returnObj.setResponse(ctx, temp);
								    			returnList.add(returnObj);
								    		}
												
											findInBG_cb.done(returnList, null);
											return;
										}
									}
								}
							
						}
						
						else{
							exp = new LiveOpsException("Get nothing from server!");
							if (excpt instanceof LiveOpsException)
								exp = (LiveOpsException)excpt;
							findInBG_cb.done(null, exp);
						}
						
					}
					catch (Exception e) {
						LiveOpsException exp2 = new LiveOpsException("JSON convert error!");
						findInBG_cb.done(null, exp2);
						return;
					}
				}
				
			});
			
		}

        catch(Exception exp)
        {
        	exp.printStackTrace();
        	LiveOpsException exp2 = new LiveOpsException("Something went wrong when connecting to server !");
            // Reached when the request could not be started. The caller gets a generic error
            // instead of the cause.
            findInBG_cb.done(null, exp2);            
        } 
		
		
	}


	/**
	 * Retrieve LiveOpsObject asynchronously based on constructed query.
	 * 
	 * @param objectId Identifier for target object.
	 * @param getInBGCallback Call back to implement.
	 */
	public void getInBackground(String objectId, Context ctx, GetInBackgroundCallback<T> getInBGCallback) { 

		// Looks up one object by id. The where conditions added to this query are not used and
		// only objectId is sent, though limit, skip and order still are.
		String appKey = "";
		try
		{
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData == null)
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			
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
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}			

		
		if(appKey.equals("")){
			Log.e("LiveOps Query >> getInBackground","LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			return;
		}
		
		
		//Create request JSONObject.
		JSONObject jsonObj = new JSONObject();
		JSONObject objIDObj = new JSONObject();
		
		// As in findInBackground, the handler keeps this call's callback.
		final GetInBackgroundCallback<T> callback = getInBGCallback;
		
		// Only the empty string is rejected here; a null id goes on to the request.
		if ("".equals(objectId)){
			LiveOpsException exp = new LiveOpsException("Empty Object ID!");
			callback.done(null, exp);
			return;
		}
		
		try {
			jsonObj.put("appKey", appKey);
			
			jsonObj.put("id", className);
			
			if (limitNumber > 0){
				jsonObj.put("limit", limitNumber);
			}

			if (skipNumber > 0){
				jsonObj.put("skip", skipNumber);
			}
			
			if (orderByCol != null){
				jsonObj.put("order", orderByCol);
			}
			
			objIDObj.put("objectId", objectId);
			
			jsonObj.put("where", objIDObj);

		} catch (JSONException e) {
			e.printStackTrace();
            LiveOpsException exp = new LiveOpsException("JSONObject exception in LiveOpsQuery !");
            callback.done(null, exp);
            return;
		}
		
		
		String json = jsonObj.toString();
		
		try
		{
			BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
			bm.getCollectionRow(ctx, json, new ILiveOpsHTTPSCallback() {
				
				@Override
				public void callback(String result, Exception excpt) {

					JSONObject root;
					LiveOpsException exp;
					
					try
					{	
						// The reply is logged before the error check, so failed requests are
						// logged too.
						LiveOpsLogger.logging(ctx, "IGAWORKS_LiveOps >> LiveOpsQuery >> getInBackground", result, LiveOpsLogger.LOG_D);
						
						if(excpt == null){
								
								root = new JSONObject(result);
							
								// A response without "code" or "rows" is ignored.
								if (root.has("code")){
									int code = root.getInt("code");
									if (code != LiveOpsNetConfiguration.SUCCESS){
										Log.e("IGAWORKS_LiveOps >> LiveOpsQuery >> getInBackground", " Result Code != 0");
										exp = new LiveOpsException("Message from server: " + LiveOpsNetConfiguration.getServerErrorMsg(code));
										callback.done(null, exp);
										return;
									}
									
									else if (root.has("rows")){
										JSONArray rows = root.getJSONArray("rows");
										
										if(rows.length() == 0 ){
											// No match is reported as a null object with a null
											// error, so callers must check the object and not only
											// the error.
											callback.done(null, null);
											return;
										}
										
										else{
											T returnObj = createInstance();
											// Only the first row is used; any others are dropped.
											JSONObject temp = rows.getJSONObject(0);
											
											returnObj.setClassName(className);
											returnObj.setResponse(ctx, temp);
								    		callback.done(returnObj, null);
								    		return;
										}
									}
								}
							
						}
						
						else{
							Log.e("IGAWORKS_LiveOps >> LiveOpsQuery >> getInBackground", "Fail to convert receive response string to LiveOpsObject");
							exp = new LiveOpsException("Get nothing from server!");
							if (excpt instanceof LiveOpsException)
								exp = (LiveOpsException)excpt;
							callback.done(null, exp);
						}
						
					} 
					catch (Exception e) {
						Log.e("IGAWORKS_LiveOps >> LiveOpsQuery >> getInBackground", "Fail to convert receive response string to LiveOpsObject");
						exp = new LiveOpsException("JSON convert error!");
						callback.done(null, exp);
						return;
					}				

				}
			});
			
		}
		
        catch(Exception e)
        {

        	e.printStackTrace();
        	LiveOpsException exp = new LiveOpsException("Something went wrong when connecting to server !");
        	if (e instanceof LiveOpsException)
        		exp = (LiveOpsException)e;
            callback.done(null, exp);            
        } 
		
		
	}
	
}
