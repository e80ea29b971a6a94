/*
 * Runs one HTTPS POST of a JSON body on its own thread and reports the outcome to an
 * ILiveOpsHTTPSCallback. The constructor only stores the target URL, body, port, context and
 * listener, and run does all the network work with 5000 ms connect and read timeouts. A readable
 * body with a status below 300 is handed to the listener on the main looper. Every failure path
 * calls the listener directly on this worker thread, with a null string and an exception.
 */
package com.igaworks.liveops.common;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

final class LiveOpsHTTPSThread extends Thread{
	
	private String url = "";
	private String json;
	/**
	 * The constructor always replaces this default with the port it is given.
	 */
	private int ssl_port = LiveOpsNetConfiguration.BACKEND_PORT;
	/**
	 * Kept as a field so the Runnable posted to the main thread can read the body after run has
	 * stored it.
	 */
	private String httpResponseString = "";

	private ILiveOpsHTTPSCallback listener;
	private Context context;

	public LiveOpsHTTPSThread(Context context, String url_, String json,
			ILiveOpsHTTPSCallback listener, int ssl_port) {
		this.url = url_;
		this.json = json;
		this.listener = listener;
		this.context = context;
		this.ssl_port = ssl_port;
	}
	public void run() {
		try {
			// Only the success callback goes through this handler, so the listener runs on the
			// main thread or on the worker thread depending on the outcome.
			final Handler handler = new Handler(this.context.getMainLooper());
			
			final HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			
			DefaultHttpClient httpClient = new LiveOpsHttpClient(context, ssl_port, httpParams);
			
			HttpPost post = new HttpPost(this.url);
			
			StringEntity ent = new StringEntity(this.json, "UTF-8");
			ent.setContentType(new BasicHeader("Content-Type", "application/json"));
			
			post.setEntity(ent);
			post.setHeader("Content-type", "application/json");
			post.setHeader("Content-Encoding", "UTF-8");
			
			HttpResponse responsePOST = httpClient.execute(post);
			HttpEntity httpEntity = responsePOST.getEntity();
			
			if (httpEntity != null) {
				this.httpResponseString = EntityUtils.toString(httpEntity, "UTF-8");
				// The body is read, so the client's connection is closed now.
				httpClient.getConnectionManager().shutdown();
				// An error status is a failure even when it comes with a body.
				int status = responsePOST.getStatusLine().getStatusCode();
				// For example, a 404 that carries an error page throws here and reaches the outer
				// catch, so the listener never sees that body.
				if (status >= 300)
					throw new Exception("LiveOpsHTTPSThread Response >> HTTP status " + status);
				
				try {
					final Exception exc = null;
					
					// deliver the response on the main thread
					handler.post(new Runnable() {
						@Override
						public void run() {
							
							listener.callback(httpResponseString, exc);
						}
					});
				} catch (Exception excInternalHandler) {
					excInternalHandler.printStackTrace();
					listener.callback(null, excInternalHandler);
					Log.e("VENDOR_LiveOps >> LiveOpsHTTPSThread",
							"Internal Handler.post Error:"+ excInternalHandler.getMessage());
				}

			} else {
				Exception excpt = new Exception("LiveOpsHTTPSThread Response >> httpEntity == null");
				listener.callback(null, excpt);
				Log.e("VENDOR_LiveOps >> LiveOpsHTTPSThread",
						"LiveOpsHTTPSThread Response >> httpEntity == null");
			}

		} catch (Exception e) {
			// Timeouts, I/O errors and status codes of 300 or more all end here.
			this.listener.callback(null, e);
			Log.e("VENDOR_LiveOps >> LiveOpsHTTPSThread",
					"LiveOpsHTTPSThread Exception : " + e.getMessage());
		}

	}
}
