package com.torrorel.service;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class HTTPRequestHelperWithAuth extends AsyncTask<String, Integer, Properties> {
    private static final String TAG = "HTTPRequestHelperWithAuth";
    
    @Override
    protected Properties doInBackground(String... params) {
        String authStr = null;
        String urlStr = null;
        Properties output = null;

        // credentials are everything before the last '@' of the URL
        String[] tokens = params[0].replace("http://", "").split("@");
        if (tokens.length > 1) {
            authStr = "";
            for (int i = 0; i < tokens.length - 1; i++) {
                // The == test is true only on the first pass, while authStr is still the literal
                // '' assigned above; later passes add an '@' before the token.
                if (authStr == "")
                    authStr += tokens[i];
                else
                    authStr += "@" + tokens[i];
            }
        }

        HttpUriRequest request;

        // Strips the credential text from the URL before it is requested.
        urlStr = authStr != null ? params[0].replace(authStr, "") : params[0];
        request = new HttpGet(urlStr);

        try {
            HttpClient client = new DefaultHttpClient();
            // A URL without credentials is sent without an Authorization header.
            if (authStr != null) {
                String auth = Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);
                request.addHeader("Authorization", "Basic " + auth);
            }
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            
            // Any status other than 200 leaves output null.
            if (status == 200) {
                DataInputStream istream = new DataInputStream(response.getEntity().getContent());
                output = new Properties();
                output.load(istream);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return output;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return output;
    }
}
