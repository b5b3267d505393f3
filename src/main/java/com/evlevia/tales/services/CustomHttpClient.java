/*
 * Lazily builds one shared Apache HttpClient and returns that same instance on every later call.
 * The client speaks HTTP/1.1, registers plain http on port 80 and https on port 443, and pools
 * connections through a thread-safe manager so several threads can use it at once.
 */
package com.evlevia.tales.services;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class CustomHttpClient {
	/** Single instance of our HttpClient */
	private static HttpClient customHttpClient;

	/**
	 * Get our single instance of our HttpClient object.
	 * 
	 * @return an HttpClient object with connection parameters set
	 */
	public static synchronized HttpClient getHttpClient() {
		// Because the method is synchronized, concurrent first calls still create only one client.
		if (customHttpClient != null)
			return customHttpClient;

		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		// timeouts in milliseconds
		ConnManagerParams.setTimeout(params, 1000L);
		// Connection timeout: 5000 ms to open a socket, while the wait for a pooled connection set
		// just above is 1000 ms.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		// Socket timeout: up to 10000 ms without data while reading before the request fails.
		HttpConnectionParams.setSoTimeout(params, 10000);

		SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", sf, 443));
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);

		customHttpClient = new DefaultHttpClient(conMgr, params);
		return customHttpClient;
	}
}
