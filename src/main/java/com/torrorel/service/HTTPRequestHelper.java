/*
 * Runs one HTTP GET off the UI thread and parses the body as Java properties lines; callers wait
 * with execute(url).get(). URLParser splits the URL: urlInfo is requested, and userInfo is sent
 * Base64-encoded in a Basic Authorization header.
 */
package com.torrorel.service;

import android.os.AsyncTask;
import android.util.Base64;

import com.jalsalor.utils.URLParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class HTTPRequestHelper extends AsyncTask<String, Integer, Properties> {
	private static final String TAG = "HTTPRequestHelper";

	@Override
	protected Properties doInBackground(String... params) {
		Properties output = null;
		URLParser urlParser = new URLParser(params[0]);

		try {
			URL url = new URL(urlParser.urlInfo);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Authorization", "Basic "+ Base64.encodeToString(urlParser.userInfo.getBytes(), Base64.NO_WRAP));
			connection.setRequestMethod("GET");

			// getInputStream throws for an error status, so a failed connection or a 4xx/5xx reply
			// leaves output null.
			InputStream is = connection.getInputStream();
			output = new Properties();
			output.load(is);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return output;
	}
}
