/*
 * An AsyncTask that runs one request on its worker thread and hands the body string to
 * onPostExecute or get; only params[0] is used, as the URL.
 */
package com.torrorel.service;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * Sends an HTTP GET request using Basic authentication taken from the URL's user info
 * and returns the response body.
 */
public class HttpRequestEx extends AsyncTask<String, Integer, String> {
	private static final String TAG = "HttpRequestEx";
	
	/*
	 * Runs the request asynchronously; returns the body on HTTP 200, otherwise null
	 */
	@Override
	protected String doInBackground(String... params) 
	{
		String strResponse = null;
		
	    // Without a password the user info, such as "user", becomes "user:", so the Basic value
	    // always has the user:password form. "user:pass" encodes to "dXNlcjpwYXNz".
	    HttpUriRequest request = new HttpGet(params[0]);
	    // getUserInfo gives the part of the URL before '@', decoded from percent escapes.
	    String creds = request.getURI().getUserInfo();

	    // A URL without user info is sent without an Authorization header.
	    if (creds != null) {
	        // User info that already holds a colon, such as "user:" or "a:b:c", is sent as it
	        // stands.
	        if (!creds.contains(":")) {
	            creds = creds + ":"; // append ":" if required
	        }

	        // NO_WRAP keeps the Base64 text on one line, as a header value needs.
	        String credsb64 = Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
	        request.addHeader("Authorization", "Basic " + credsb64);
	    }
	    
	    HttpClient httpClient = new DefaultHttpClient();

	    HttpResponse response = null;
	    try {
	        response = httpClient.execute(request);
	        // Any other status returns null, as does an exception thrown before the body is read;
	        // an exception thrown while reading returns the lines read so far, since strResponse
	        // is already non-null.
	        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        	String line = "";
	        	// Starting from "" makes an empty 200 body come back as an empty string rather
	        	// than null.
	        	strResponse = "";
	        	DataInputStream in = new DataInputStream(response.getEntity().getContent());
	        	// The body is decoded as UTF-8, whatever charset the response declares.
	        	BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	        	// Each line gets "\n" appended, so a non-empty body always ends with a newline and
	        	// "\r\n" line endings come back as "\n".
	        	while ((line = rd.readLine()) != null) {
	        		strResponse += line;
	        		strResponse += "\n";
	        	}
	        	rd.close();
	        	
	       }
	    } catch (ClientProtocolException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return strResponse;
	}
}
