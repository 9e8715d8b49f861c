/*
 * Hosts a web checkout page in a WebView and turns its redirects and the results of native payment
 * apps into either a recorded purchase or an error. onCreate reads the plan, coupon and redirect
 * details from the launching Intent, configures the WebView, its popup windows and a JavaScript
 * bridge, then calls startPayment, which appends the user's details and callback URLs to the
 * redirect URL and loads it. Each intercepted navigation, in the main view or a popup, is checked
 * by isCallbackUrl and then isDeepLink: callback URLs are judged by handleReturnUrl, and non-HTTP
 * links go to launchDeepLink, whose started app reports back in onActivityResult. A success passes
 * the stored plan fields to Transaction.purchasedItem, a failure shows a message and closes the
 * activity, and an unclear app result leaves the checkout page open.
 */
package com.example.yessma;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.util.IsRTL;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.nio.charset.StandardCharsets;

public class PaytmWebActivity extends AppCompatActivity {

    WebView webView;
    ProgressBar progressBar;
    MyApplication myApplication;

    String planId, planName, planPrice, planCurrency;
    String planGateway, couponCode, couponPercentage;
    String paytmRedirectUrl;

    private static final int UPI_REQUEST_CODE = 1003;
    private static final String CALLBACK_URL_PATH = "paytm-callback";

    /**
     * Wraps the base context with ViewPump so that its inflation interceptors apply to every view
     * this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coingate);
        IsRTL.ifSupported(this);

        myApplication = MyApplication.getInstance();
        Intent intent = getIntent();
        // These extras are only stored here and later passed unchanged to
        // Transaction.purchasedItem; a missing extra simply leaves the field null.
        planId = intent.getStringExtra("planId");
        planName = intent.getStringExtra("planName");
        planPrice = intent.getStringExtra("planPrice");
        planCurrency = intent.getStringExtra("planCurrency");
        planGateway = intent.getStringExtra("planGateway");
        couponCode = intent.getStringExtra("couponCode");
        couponPercentage = intent.getStringExtra("couponPercentage");
        // Base URL of the checkout page; startPayment needs it to be non-null, otherwise its
        // exception handler shows the token error dialog.
        paytmRedirectUrl = intent.getStringExtra("paytmRedirectUrl");

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.load);

        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are allowed so that gateway pages served from other domains can keep
        // their session cookies inside this WebView.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Compatibility mode lets some plain HTTP subresources load on HTTPS checkout pages
        // instead of being blocked.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Together with the next setting this makes window.open and target=_blank call
        // onCreateWindow below, rather than loading in place.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Inject Javascript interface so the page can open native payment apps via deep links
        webView.addJavascriptInterface(new PaytmJavaScriptInterface(), "checkoutUpiIntent");

        // Listen to progress state of the WebView
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The spinner started in startPayment is hidden only once a page reports full
                // progress, so a page that never reaches 100 keeps it on screen.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The popup gets its own JavaScript bridge instance and the same callback and
                // deep-link routing, so a checkout that opens in a new window still reaches
                // handleReturnUrl or launchDeepLink.
                WebView newWebView = new WebView(PaytmWebActivity.this);
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.getSettings().setDomStorageEnabled(true);
                newWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                newWebView.addJavascriptInterface(new PaytmJavaScriptInterface(), "checkoutUpiIntent");
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        if (isCallbackUrl(url)) {
                            handleReturnUrl(url);
                            return true;
                        }
                        if (isDeepLink(url)) {
                            launchDeepLink(url);
                            return true;
                        }
                        // Unlike the main view, the popup loads every remaining URL itself and
                        // returns true, so navigation stays inside this popup WebView.
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (isCallbackUrl(url)) {
                            handleReturnUrl(url);
                            return true;
                        }
                        if (isDeepLink(url)) {
                            launchDeepLink(url);
                            return true;
                        }
                        view.loadUrl(url);
                        return true;
                    }
                });

                // Handing the new WebView to the transport and sending the message tells the
                // opener page which view is the new window; returning true confirms the window was
                // created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // The callback check runs before the deep-link check, so a callback URL is never
                // sent to an external app.
                if (isCallbackUrl(url)) {
                    handleReturnUrl(url);
                    return true; // intercept
                }

                if (isDeepLink(url)) {
                    launchDeepLink(url);
                    return true;
                }

                // Returning false lets the WebView load ordinary http and https pages itself.
                return false; // continue loading in WebView
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isCallbackUrl(url)) {
                    handleReturnUrl(url);
                    return true;
                }
                if (isDeepLink(url)) {
                    launchDeepLink(url);
                    return true;
                }
                return false;
            }
        });

        // Called last, after the clients are set, so that the first load and its redirects are
        // already intercepted.
        startPayment();
    }

    /**
     * Checks if the URL is a return/callback URL (success, cancel or fail)
     */
    private boolean isCallbackUrl(String url) {
        if (url == null) return false;
        try {
            String path = url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
            String lowerUrl = url.toLowerCase();
            return path.contains("paytm-callback")
                    || path.contains(CALLBACK_URL_PATH)
                    || path.contains("paytm-cancel")
                    || path.contains("paytm-fail")
                    || path.contains("paytm/callback")
                    || path.contains("paytm/cancel")
                    || path.contains("paytm/fail")
                    || path.contains("paytm/failed")
                    || path.contains("paytm/success")
                    || path.contains("paytm/zcallback")
                    || path.contains("zwitch-callback")
                    || path.contains("zwitch_success")
                    || path.contains("cashfree/success")
                    || lowerUrl.contains("/payment/zswitch/")
                    || lowerUrl.contains("status=cancel")
                    || lowerUrl.contains("status=failed");
        } catch (Exception e) {
            // Any exception is treated as not a callback, so the URL then goes on to the deep-link
            // check.
            return false;
        }
    }

    /**
     * Checks if the URL uses a non-HTTP scheme such as upi://
     */
    private boolean isDeepLink(String url) {
        return !url.startsWith("http://") && !url.startsWith("https://");
    }

    /**
     * Launches non-HTTP payment scheme or intents natively
     */
    private void launchDeepLink(String url) {
        try {
            Intent intent;
            if (url.startsWith("intent://")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // The result comes back through onActivityResult under UPI_REQUEST_CODE.
            startActivityForResult(intent, UPI_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // Check if it's an intent with an explicit fallback
            if (url.startsWith("intent://")) {
                try {
                    Intent fallbackIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    String fallbackUrl = fallbackIntent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null && !fallbackUrl.isEmpty()) {
                        webView.loadUrl(fallbackUrl);
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            Toast.makeText(this, "No app found to handle this payment method. Please install the required app.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any other failure, such as a malformed intent URI, only shows a toast and leaves the
            // page as it is.
            Toast.makeText(this, "Could not launch payment app.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parse the callback URL and determine if payment succeeded, failed, or was cancelled
     */
    private void handleReturnUrl(String url) {
        if (url == null) {
            showError(getString(R.string.payment_failed));
            return;
        }

        // All keyword checks run on the lowercased URL, so "Status=SUCCESS" and "status=success"
        // are treated the same.
        String lowerUrl = url.toLowerCase();

        // Plain substring matches, so any occurrence of "fail" or "cancel" anywhere in the URL,
        // including the cancel callback path itself, counts as failure.
        boolean isFailure = lowerUrl.contains("fail")
                || lowerUrl.contains("cancel")
                || lowerUrl.contains("error")
                || lowerUrl.contains("drop")
                || lowerUrl.contains("reject")
                || lowerUrl.contains("denied")
                || lowerUrl.contains("abort")
                || lowerUrl.contains("status=400")
                || lowerUrl.contains("status=500")
                || lowerUrl.contains("/400/")
                || lowerUrl.contains("/500/");

        boolean isSuccess = lowerUrl.contains("/200/")
                || lowerUrl.contains("status=success")
                || lowerUrl.contains("txn_success")
                || lowerUrl.contains("status=paid")
                || lowerUrl.contains("status=ok")
                || lowerUrl.contains("txstatus=success")
                || lowerUrl.contains("order_status=paid")
                || lowerUrl.contains("payment_status=success")
                || lowerUrl.contains("payment_status=paid")
                || lowerUrl.contains("success=true")
                || (lowerUrl.contains("paytm-callback") && !isFailure && !lowerUrl.contains("status="));

        // A "/200/" segment is checked first and wins even when a failure word is also present;
        // for example ".../paytm-callback/200/T123?x=1" records the transaction id "T123".
        if (lowerUrl.contains("/200/")) {
            String[] parts = url.split("/200/", 2);
            // With split limit 2, the id is everything after the first "/200/"; the "UNKNOWN"
            // branch applies only if nothing follows it.
            String tid = parts.length > 1 ? parts[1] : "UNKNOWN";
            if (tid.contains("?")) {
                tid = tid.split("\\?")[0];
            }
            Transaction transaction = new Transaction(this);
            transaction.purchasedItem(planId, tid, planGateway, couponCode, couponPercentage);
        } else if (isSuccess && !isFailure) {
            // A time-based id is used unless one of the query parameters below holds a non-blank
            // value.
            String transactionId = "Paytm_" + System.currentTimeMillis();
            try {
                Uri callbackUri = Uri.parse(url);
                String tid = callbackUri.getQueryParameter("transaction_id");
                // Parameters are tried in a fixed order and the first non-blank one wins; for
                // example "...paytm-callback?status=success&txnid=A1" gives "A1".
                if (tid == null || tid.trim().isEmpty()) tid = callbackUri.getQueryParameter("payment_id");
                if (tid == null || tid.trim().isEmpty()) tid = callbackUri.getQueryParameter("txnid");
                if (tid == null || tid.trim().isEmpty()) tid = callbackUri.getQueryParameter("referenceId");
                if (tid == null || tid.trim().isEmpty()) tid = callbackUri.getQueryParameter("order_id");
                if (tid == null || tid.trim().isEmpty()) tid = callbackUri.getQueryParameter("cf_payment_id");
                if (tid != null && !tid.trim().isEmpty()) {
                    transactionId = tid;
                }
            } catch (Exception ignored) {
            }

            Transaction transaction = new Transaction(this);
            transaction.purchasedItem(planId, transactionId, planGateway, couponCode, couponPercentage);
        } else {
            // Every URL that is neither a "/200/" URL nor a clean success, including the null-free
            // cancel URL, ends here with the cancel message.
            showError(getString(R.string.payment_cancel));
        }
    }

    /**
     * Builds the checkout URL with the user's details and callback URLs and loads it in the WebView
     */
    private void startPayment() {
        try {
            String contactNo = myApplication.getUserPhone();
            if (contactNo == null || contactNo.trim().isEmpty()) {
                // Ensures the mob parameter is never empty.
                contactNo = "9999999999"; // Fallback for empty user phone
            }

            String b64Amount = "";
            try {
                // The price is sent Base64-encoded, for example "199" becomes "MTk5"; if planPrice
                // is null the exception is swallowed and an empty amount is sent.
                b64Amount = Base64.encodeToString(planPrice.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            } catch (Exception ignore) {}

            // Callback URLs the checkout page returns to; they are intercepted by isCallbackUrl
            String paytmUrl;
            String ampOrQuestion = paytmRedirectUrl.contains("?") ? "&" : "?";
            
            String callbackUrl = BuildConfig.SERVER_URL + "paytm-callback";
            String cancelUrl = BuildConfig.SERVER_URL + "paytm-cancel";
            
            // Return, callback and redirect all point to paytm-callback, and cancel and failure to
            // paytm-cancel; both paths are recognised by isCallbackUrl when the gateway redirects
            // back.
            paytmUrl = paytmRedirectUrl + ampOrQuestion
                    + "mob=" + Uri.encode(contactNo)
                    + "&name=" + Uri.encode(myApplication.getUserName())
                    + "&email=" + Uri.encode(myApplication.getUserEmail())
                    + "&amount=" + Uri.encode(b64Amount)
                    + "&return_url=" + Uri.encode(callbackUrl)
                    + "&callback_url=" + Uri.encode(callbackUrl)
                    + "&cancel_url=" + Uri.encode(cancelUrl)
                    + "&failure_url=" + Uri.encode(cancelUrl)
                    + "&redirect_url=" + Uri.encode(callbackUrl);

            webView.setVisibility(View.VISIBLE);
            // The progress bar stays visible until onProgressChanged reports 100.
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(paytmUrl);

        } catch (Exception e) {
            // Any exception while building the URL, such as a null paytmRedirectUrl, ends the flow
            // with an error dialog.
            showError(getString(R.string.payment_token_error));
        }
    }

    /**
     * Modal dialog whose only button closes the activity, so every error path ends the checkout.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.paytm))
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == UPI_REQUEST_CODE) {
            boolean isSuccess = false;
            boolean isFailed = false;
            String transactionId = "Paytm_" + System.currentTimeMillis();

            if (data != null) {
                // A "response" extra is preferred; the returned data URI string is used only when
                // that extra is missing or blank.
                String response = data.getStringExtra("response");
                if (response == null || response.trim().isEmpty()) {
                    response = data.getDataString();
                }

                if (response != null && !response.trim().isEmpty()) {
                    String lower = response.toLowerCase();
                    // Substring checks on the lowercased response, for example
                    // "txnId=U1&Status=SUCCESS&responseCode=00" is a success.
                    isSuccess = lower.contains("status=success")
                            || lower.contains("status=successful")
                            || lower.contains("responsecode=00")
                            || lower.contains("responsecode=0")
                            || lower.contains("status=00")
                            || lower.contains("txstatus=success");

                    isFailed = lower.contains("status=failure")
                            || lower.contains("status=failed")
                            || lower.contains("status=cancel");

                    try {
                        // A bare "key=value&..." response has no scheme or "?", so a prefix is
                        // added to let Uri parse it as a query string.
                        Uri respUri = Uri.parse(response.contains("://") || response.contains("?") ? response : "http://dummy?" + response);
                        // getQueryParameter is case-sensitive, so both spellings of txnId are
                        // tried before the other id keys.
                        String txnId = respUri.getQueryParameter("txnId");
                        if (txnId == null || txnId.trim().isEmpty()) {
                            txnId = respUri.getQueryParameter("txnid");
                        }
                        if (txnId == null || txnId.trim().isEmpty()) {
                            txnId = respUri.getQueryParameter("transaction_id");
                        }
                        if (txnId == null || txnId.trim().isEmpty()) {
                            txnId = respUri.getQueryParameter("ApprovalRefNo");
                        }
                        if (txnId == null || txnId.trim().isEmpty()) {
                            txnId = respUri.getQueryParameter("txnRef");
                        }
                        if (txnId != null && !txnId.trim().isEmpty()) {
                            transactionId = txnId;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Try keys in extras
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // Read only when there is no response string; "Status" is tried first,
                        // then "status", with "" when neither key is present.
                        String status = extras.getString("Status", extras.getString("status", ""));
                        if ("SUCCESS".equalsIgnoreCase(status) || "SUCCESSFUL".equalsIgnoreCase(status) || "00".equals(status)) {
                            isSuccess = true;
                            // Nested defaults pick the first present key of txnId, ApprovalRefNo
                            // and txnRef.
                            String tid = extras.getString("txnId", extras.getString("ApprovalRefNo", extras.getString("txnRef", "")));
                            if (tid != null && !tid.trim().isEmpty()) {
                                transactionId = tid;
                            }
                        } else if ("FAILURE".equalsIgnoreCase(status) || "FAILED".equalsIgnoreCase(status) || "CANCEL".equalsIgnoreCase(status)) {
                            isFailed = true;
                        }
                    }
                }
            }

            // A purchase is recorded only when success is seen and no failure marker is; a
            // response showing both counts as cancelled.
            if (isSuccess) {
                if (!isFailed) {
                    // Success
                    Transaction transaction = new Transaction(this);
                    transaction.purchasedItem(planId, transactionId, planGateway, couponCode, couponPercentage);
                } else {
                    // Failed
                    Toast.makeText(this, R.string.payment_cancel, Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                if (isFailed) {
                    Toast.makeText(this, R.string.payment_cancel, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // No clear result; resume the checkout page
                    if (webView != null) {
                        // With no clear result the activity stays open, so the user can retry or
                        // finish on the checkout page.
                        webView.onResume();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // Pauses the WebView while the activity is hidden, for example while a UPI app is in
            // front; onResume resumes it.
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's page history and leaves the activity only when there is
        // none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bridge exposed to pages as window.checkoutUpiIntent; each WebView gets its own instance.
     */
    private class PaytmJavaScriptInterface {
        @JavascriptInterface
        public synchronized boolean openUpiApp(String upiIntentUrl) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        launchDeepLink(upiIntentUrl);
                    }
                });
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
