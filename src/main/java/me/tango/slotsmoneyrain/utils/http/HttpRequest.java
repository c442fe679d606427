/*
 * Sends HTTP GET requests off the main thread and builds URL-encoded query strings. Each URL
 * passed to execute gets one GET whose response is discarded, while buildQuery joins a map's
 * entries into key=value pairs separated by ampersands.
 */
package me.tango.slotsmoneyrain.utils.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRequest extends AsyncTask<String, Integer, Void> {

    @Override
    protected Void doInBackground(String... urls) {
        int count = urls.length;
        for (int i = 0; i< count; i++) {
            // A fresh client is made for each URL and shut down after its request. The catch only
            // logs, so one failure doesn't stop the remaining URLs.
            HttpClient httpclient = new DefaultHttpClient();
            try {
                httpclient.execute(new HttpGet(urls[i]));
            } catch (Exception e) {
                Log.w("HttpRequest", e.getLocalizedMessage());
            }
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }

    public static String buildQuery(HashMap<String, String> params) {
        // Null params give null. A map whose values are all null gives an empty string.
        String query = null;
        if (params != null) {
            try {
                query = "";
                String key, value;
                for (int i = 0; i < params.keySet().size(); i++) {
                    key = (String) params.keySet().toArray()[i];
                    if (params.get(key) != null) {
                        // Only values are encoded, so {"a": "x y"} yields "a=x+y". Pair order
                        // follows the HashMap's key order.
                        value = URLEncoder.encode(params.get(key), "UTF-8");
                        if (!query.isEmpty()) {
                            query += "&";
                        }
                        query += key + "=" + value;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Log.v("SWaves API", "failed to build query");
            }
        }
        return query;
    }
}
