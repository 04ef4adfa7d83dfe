/*
 * Runs one HTTP request on its own thread and reports the outcome to a Cordova callback. The
 * request method and body come from the options object, the response body is read as UTF-8 text,
 * and the callback receives either an object with the text and status code or an error string.
 * Call start() rather than run() so the blocking network work stays off the caller's thread.
 */
package com.solroria.ros;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchTask extends Thread {
    private final static String TAG = "ros:fetch-task";
    private final String url;
    private final boolean ssl;
    private final JSONObject options;
    private final CallbackContext callbackContext;

    public FetchTask(String url, boolean ssl, JSONObject options, CallbackContext callbackContext) {
        this.url = url;
        this.ssl = ssl;
        this.options = options;
        this.callbackContext = callbackContext;
    }

    public void run()  {
            HttpURLConnection http = null;
            try {
                http = (HttpURLConnection) new URL(this.url).openConnection();

                String method = this.options.optString("method", "GET");

                http.setRequestMethod(method);
                http.setRequestProperty("Accept", "application/json");
                http.setRequestProperty("Content-Type", "application/json");
                http.setDoInput(true);
                http.setUseCaches(false);

                // Any method other than exactly GET sends a body, so a DELETE without a body
                // option still sends the default {}.
                if (!method.equals("GET")) {
                    http.setDoOutput(true);
                    String body = this.options.optString("body", "{}");

                    // The body is written and its stream closed before the response is requested;
                    // opening the output stream already connects, so the later connect() call
                    // changes nothing in that case.
                    try (OutputStream os = http.getOutputStream()) {
                        byte[] input = body.getBytes("utf-8");
                        os.write(input, 0, input.length);
                    }
                }

                http.connect();

                int statusCode = http.getResponseCode();
                // A non-2xx status is not treated as a failure. Its body is read from the error
                // stream and returned along with the status; with no body there is no error stream.
                InputStream inputStream = statusCode < 200 || statusCode >= 300 ? http.getErrorStream() : http.getInputStream();
                if (inputStream == null) {
                    inputStream = new ByteArrayInputStream(new byte[0]);
                }

                try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"))) {
                    StringBuilder builderResponse = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        // Lines are trimmed and joined with no separator, so a response made of
                        // the three lines '{', '  "a": 1' and '}' becomes '{"a": 1}'.
                        builderResponse.append(responseLine.trim());
                    }

                    Log.e(TAG, "Fetch response: " + builderResponse.toString());

                    JSONObject json = new JSONObject();
                    json.put("text", builderResponse.toString());
                    json.put("status", statusCode);
                    callbackContext.success(json);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to fetch", e);
                    callbackContext.error("FetchTask failed. " + e.getMessage() + "\nStacktrace: " + TextUtils.join("\n", e.getStackTrace()));
                }


            } catch (IOException e) {
                Log.e(TAG, "Failed to fetch", e);
                callbackContext.error("FetchTask failed. " + e.getMessage() + "\nStacktrace: " + TextUtils.join("\n", e.getStackTrace()));
            } finally {
                // Disconnecting in finally releases the connection on success and on error alike.
                if (http != null) {
                    http.disconnect();
                }
            }
    }
}
