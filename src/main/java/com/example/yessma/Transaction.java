/*
 * Sends one purchase to the app's server as a URL-encoded form POST and reports the outcome on the
 * screen that started it. The server address and user id are read on the calling thread, and the
 * request runs on a new thread. The parsed JSON reply goes back to the UI thread, which shows a
 * toast, sets RESULT_OK only when the reply's success flag is true, and always finishes the
 * activity.
 */
package com.example.yessma;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class Transaction {

    private final Activity activity;

    public Transaction(Activity activity) {
        this.activity = activity;
    }

    // Records the purchase with the app's server, then closes the screen
    public void purchasedItem(String planId, String paymentId, String paymentGateway, String couponCode, String couponPercentage) {
        // A server.url system property overrides the built-in address, and the value must end in a
        // slash because "transaction" is appended to it directly.
        String serverUrl = System.getProperty("server.url", BuildConfig.SERVER_URL);
        String userId = MyApplication.getInstance().getSignedInUserId();
        new Thread(() -> {
            JSONObject answer = null;
            try {
                String form = "user_id=" + encode(userId)
                        + "&plan_id=" + encode(planId)
                        + "&payment_id=" + encode(paymentId)
                        + "&payment_gateway=" + encode(paymentGateway)
                        + "&coupon_code=" + encode(couponCode)
                        + "&coupon_percentage=" + encode(couponPercentage);
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "transaction").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = connection.getInputStream()) {
                    // The \A delimiter makes the whole body a single token. An empty body, an
                    // error status or a reply that is not JSON throws here, so answer stays null.
                    answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                }
            } catch (Exception e) {
                Log.e("Transaction", "Could not record the purchase", e);
            }
            // This effectively final copy exists because the UI lambda cannot capture answer,
            // which is reassigned above.
            JSONObject result = answer;
            activity.runOnUiThread(() -> {
                if (result == null) {
                    Toast.makeText(activity, R.string.payment_failed, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, result.optString("msg"), Toast.LENGTH_LONG).show();
                    if (result.optBoolean("success")) {
                        activity.setResult(Activity.RESULT_OK);
                    }
                }
                activity.finish();
            });
        }).start();
    }

    /**
     * A null value is sent as an empty field instead of failing the encode.
     */
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
