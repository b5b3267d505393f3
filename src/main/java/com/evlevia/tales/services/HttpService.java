/*
 * Static helpers that send a GET, a form-encoded POST, a gzip-decoding POST and a bare POST
 * through the shared CustomHttpClient, returning the response body as a String. Each method
 * catches all exceptions itself, so callers receive a value instead of an exception. The first
 * three return an empty string on failure, and the last returns null.
 */
package com.evlevia.tales.services;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class HttpService {

	/**
	 * Reassigned from CustomHttpClient at the start of the first three methods; doMultipartPost
	 * uses a local variable instead.
	 */
	private static HttpClient httpClient = null;

	//Method to do the HttpGet Calls
	public static String doHttpGet(String url) {
		String httpResponse = "";

		httpClient = CustomHttpClient.getHttpClient();

		try {
			HttpGet httpRequest = new HttpGet(url);

			HttpResponse response = httpClient.execute(httpRequest);
			HttpEntity entity = response.getEntity();

			// Reads the whole body as text whatever the HTTP status, so an error page comes back
			// like a normal body.
			httpResponse = EntityUtils.toString(entity);

		} catch (Exception ex) {
			httpResponse = "";
		}

		return httpResponse;
	}

	//Method to do the HttpPost Calls
	public static String doHttpPost(String url,
	        List<NameValuePair> nameValuePairs) {

		httpClient = CustomHttpClient.getHttpClient();

		String response = "";

		try {
			HttpPost httpRequest = new HttpPost(url);
			UrlEncodedFormEntity reqEntity;

			// Form-encodes the pairs: a=1 and b=x y become the body a=1&b=x+y.
			reqEntity = new UrlEncodedFormEntity(nameValuePairs);
			httpRequest.setEntity(reqEntity);

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			HttpEntity entity = httpResponse.getEntity();

			response = EntityUtils.toString(entity);
		} catch (Exception ex) {
			response = "";
		}

		return response;
	}

	//Method to do the HttpPost with gzip content Calls this function only when server content is zipped with gzip
	public static String doHttpPostUnzip(String url,
	        List<NameValuePair> nameValuePairs) {

		httpClient = CustomHttpClient.getHttpClient();

		String response = "";
		InputStream is = null;

		try {
			HttpPost httpRequest = new HttpPost(url);
			UrlEncodedFormEntity reqEntity;

			reqEntity = new UrlEncodedFormEntity(nameValuePairs);
			httpRequest.setEntity(reqEntity);

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			is = httpResponse.getEntity().getContent();

			// The body is expected to be gzip data; the raw stream is wrapped in buffering, then
			// gunzip, then a character reader.
			GZIPInputStream zis = new GZIPInputStream(new BufferedInputStream(
			        is));
			InputStreamReader reader = new InputStreamReader(zis);
			BufferedReader in = new BufferedReader(reader);

			String readed;
			StringBuffer sb = new StringBuffer("");
			// readLine drops line breaks, so a body with the two lines "a" and "b" comes back as
			// "ab".
			while ((readed = in.readLine()) != null) {
				sb.append(readed);
			}
			// Closing the outermost reader also closes the wrapped gzip and network streams.
			in.close();
			response = sb.toString();
		} catch (Exception e) {
			// A response that is not gzip also ends here and gives an empty string; closing the
			// stream hands its connection back to the shared client.
			System.out.println(e.toString());
			try {
				if (is != null) is.close();
			} catch (Exception ignored) {
			}

			response = "";
		}

		return response;
	}
	
	public static String doMultipartPost(String url, String imgPath, String fileName) {
		// Starts as null, so any exception makes this method return null rather than the empty
		// string the other methods use.
		String result = null;
	    try {  
	    	HttpClient client = CustomHttpClient.getHttpClient();
	    	final HttpPost request = new HttpPost(url);
	    	
	    	File file = new File(imgPath);

	     	HttpResponse response = client.execute(request);

	     	result = EntityUtils.toString(response.getEntity());

	    } catch (Exception e) {
	         
	    }
	    return result;
	}
}
