/*
 * Builds an Apache HttpClient that sends http to port 80 and https to the port given at
 * construction. The https socket factory trusts the certificates in a PKCS12 keystore loaded from
 * the app's raw resources, so the context passed in must be able to open that resource.
 * DefaultHttpClient creates the connection manager lazily, after this constructor has stored
 * context and sslPort, and any keystore failure surfaces then as an unchecked exception.
 */
package com.igaworks.liveops.common;

import android.content.Context;

import com.igaworks.liveops.R;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * An HTTP client whose https scheme, on the given port, trusts only the certificates in
 * R.raw.adbass_keystore; plain http stays on port 80.
 */
public class LiveOpsHttpClient extends DefaultHttpClient {

	/**
	 * Opens the bundled keystore; if it does not match the resource, load throws and client setup
	 * fails.
	 */
	private static final char[] KEYSTORE_PASSWORD = "liveops".toCharArray();

	private final Context context;
	private final int sslPort;

	public LiveOpsHttpClient(Context context, int sslPort, HttpParams params) {
		super(params);
		this.context = context;
		this.sslPort = sslPort;
	}

	/**
	 * DefaultHttpClient calls this the first time it needs a connection manager.
	 * SingleClientConnManager keeps one connection, so requests through one instance should not
	 * overlap.
	 */
	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", newSslSocketFactory(), sslPort));
		return new SingleClientConnManager(getParams(), registry);
	}

	private SSLSocketFactory newSslSocketFactory() {
		try {
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			InputStream in = context.getResources().openRawResource(R.raw.adbass_keystore);
			try {
				// The stream is closed in finally, so it is released whether or not load succeeds.
				trusted.load(in, KEYSTORE_PASSWORD);
			} finally {
				in.close();
			}
			return new SSLSocketFactory(trusted);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
