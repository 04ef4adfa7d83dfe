package com.solroria.ros.caller;

import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one call-state change to the backend as a JSON POST. Failures are logged and never
 * retried.
 */
public class ReportCallTask extends Thread {

    private static final String TAG = "ros:report-call-task";

    private String state;
    private String phoneNumber;
    private CallerConfig callerConfig;

    public ReportCallTask(String state, String phoneNumber, CallerConfig callerConfig) {
        this.state = state;
        this.phoneNumber = phoneNumber;
        this.callerConfig = callerConfig;
    }

    @Override
    public void run() {
        // Without a backend URL there is nowhere to report, so the call is silently skipped.
        if (!callerConfig.isValid()) {
            return;
        }

        HttpURLConnection con = null;
        try {
            URL url = new URL(callerConfig.getBackendUrl());
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/json; utf-8");
            // The token is quoted inside the header value, e.g. Token token="abc".
            con.setRequestProperty("Authorization", "Token token=\"" + callerConfig.getToken() + "\"");
            con.setRequestProperty("X-App-Version", callerConfig.getAppVersion());
            con.setRequestProperty("X-App-Locale", callerConfig.getLocale());
            con.setRequestProperty("X-App-Security-Policy", callerConfig.getSecurityPolicy());

            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);

            JSONObject params = new JSONObject();
            params.put("restaurantId", callerConfig.getRestaurantId());
            params.put("phoneNumber", phoneNumber);
            params.put("state", callStateName(state));

            JSONObject body = new JSONObject();
            // The id is always "1", because each task sends exactly one request on its own
            // connection.
            body.put("id", "1");
            body.put("method", "ReportPhoneCallState");
            body.put("params", params);

            try (OutputStream os = con.getOutputStream()) {
                byte[] input = body.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            // Reading the response completes the exchange. A non-2xx status makes getInputStream()
            // throw IOException, which is logged below.
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), "utf-8"))) {
                StringBuilder response = new StringBuilder();
                String responseLine = null;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }
                Log.e(TAG, "Report phone call response: " + response.toString());
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Cannot create JSON", ex);
        } catch (IOException ex) {
            Log.e(TAG, "Failed to report phone call", ex);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Maps the TelephonyManager state extra to the backend's names; any other value, including
     * IDLE, becomes "Inactive".
     */
    private static String callStateName(String state) {
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            return "Ringing";
        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            return "Active";
        } else {
            return "Inactive";
        }
    }
}
