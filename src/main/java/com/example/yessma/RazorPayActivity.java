/*
 * Runs a hosted checkout page inside a WebView and turns its outcome into a recorded purchase
 * through Transaction.purchasedItem. onCreate reads the plan and coupon extras, configures the
 * WebView and its two clients, then calls startPayment, which loads the checkout URL with the
 * user's details and a Base64 amount. Results arrive by three routes: a callback URL seen by the
 * WebViewClient (handleReturnUrl), the result of an external payment app started by launchDeepLink
 * (onActivityResult), or the page calling the JavaScript bridge. All routes read the plan fields
 * set in onCreate, and failure paths end in showError, whose dialog closes the activity.
 */
package com.example.yessma;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.util.IsRTL;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.nio.charset.StandardCharsets;

public class RazorPayActivity extends AppCompatActivity {

    /**
     * Tags launches made by launchDeepLink so that onActivityResult only acts on results coming
     * back from those external payment apps.
     */
    private static final int UPI_REQUEST_CODE = 1004;
    /**
     * The same text is also written literally in isCallbackUrl and in the return_url built by
     * startPayment, so changing this constant alone changes neither the recognised callbacks nor
     * the return address.
     */
    private static final String CALLBACK_URL_PATH = "razorpay-callback";

    WebView webView;
    /**
     * Filled once from Intent extras in onCreate; any of them is null when its extra is missing,
     * and planId, planGateway, couponCode and couponPercentage are passed unchanged to every
     * purchasedItem call.
     */
    String razorPayRedirectUrl, planId, planName, planPrice, planCurrency, planGateway, couponCode, couponPercentage;
    MyApplication myApplication;
    ProgressBar progressBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context here, before any view is inflated, so its inflation
        // interceptors apply to the whole screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the activity_coingate layout, which must provide the webView and load view ids
        // looked up below.
        setContentView(R.layout.activity_coingate);
        IsRTL.ifSupported(this);

        myApplication = MyApplication.getInstance();

        // Retrieve plan details from Intent
        Intent intent = getIntent();
        planId = intent.getStringExtra("planId");
        planName = intent.getStringExtra("planName");
        planPrice = intent.getStringExtra("planPrice");
        planCurrency = intent.getStringExtra("planCurrency");
        planGateway = intent.getStringExtra("planGateway");
        couponCode = intent.getStringExtra("couponCode");
        couponPercentage = intent.getStringExtra("couponPercentage");
        razorPayRedirectUrl = intent.getStringExtra("razorPayRedirectUrl");

        // Fallback to a default checkout redirect if none specified
        if (razorPayRedirectUrl == null || razorPayRedirectUrl.trim().isEmpty()) {
            // Used when the extra is absent or only whitespace, so startPayment always has a base
            // URL to append its query to.
            razorPayRedirectUrl = "https://checkout.example/razorpaypay.php";
        }

        // Initialize WebView and ProgressBar
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.load);

        // Allow WebView to set and receive third-party session cookies
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Configure WebView settings
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // Set custom mobile user agent
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");

        // Register JS interface
        webView.addJavascriptInterface(new RazorPayJavaScriptInterface(), "checkoutUpiIntent");

        // WebChromeClient to show loading progress and log console errors
        webView.setWebChromeClient(new WebChromeClient() {
            // Matches the WebChromeClient signature even without @Override; returning true marks
            // the message as handled after it is written to logcat with its line and source.
            public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
                android.util.Log.d("RazorPayActivity_JS", consoleMessage.message() + " -- Line " +
                        consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only a full 100 hides the progress bar; startPayment makes both views visible
                // before loading, so partial progress leaves the bar shown over the page.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });

        // WebViewClient to handle callback redirects and non-http deep links
        webView.setWebViewClient(new WebViewClient() {
            // Stopping the load keeps the callback page from rendering; since onPageFinished and
            // shouldOverrideUrlLoading test the same URL, handleReturnUrl can run more than once
            // for one redirect.
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (isCallbackUrl(url)) {
                    view.stopLoading();
                    handleReturnUrl(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isCallbackUrl(url)) {
                    handleReturnUrl(url);
                    return;
                }
            }

            // The callback test comes first so a callback address is never treated as a deep link;
            // any other non-http(s) URL is handed to an external app, and returning false lets the
            // WebView load ordinary pages itself.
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
                return false;
            }

            // String-based variant used by older WebView versions; it applies the same
            // callback-then-deep-link order as the request-based override.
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

        startPayment();
    }

    private boolean isCallbackUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            String clean = url;
            if (clean.contains("?")) {
                clean = clean.substring(0, clean.indexOf("?"));
            }
            return clean.contains("razorpay-callback") ||
                    clean.contains(CALLBACK_URL_PATH) ||
                    clean.contains("razorpay-success") ||
                    clean.contains("zwitch-callback") ||
                    clean.contains("paytm-callback") ||
                    clean.contains("cashfree/success");
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isDeepLink(String url) {
        return !url.startsWith("http://") && !url.startsWith("https://");
    }

    private void launchDeepLink(String url) {
        try {
            Intent intent;
            // Adding the browsable category and clearing component and selector makes the system
            // resolve the target from the intent's action and data instead of an explicit class
            // named inside the URL.
            if (url.startsWith("intent://")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // Started for a result so the payment app's reply returns to onActivityResult with
            // this request code.
            startActivityForResult(intent, UPI_REQUEST_CODE);
        } catch (android.content.ActivityNotFoundException e) {
            if (url.startsWith("intent://")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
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
            Toast.makeText(this, "Could not launch payment app.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Success is decided by lowercase substring tests on the whole URL; for example
     * ".../razorpay-callback?status=success&payment_id=pay_1" records a purchase, while a callback
     * with none of these markers shows the failure dialog.
     */
    private void handleReturnUrl(String url) {
        if (url == null) {
            showError(getString(R.string.payment_failed));
            return;
        }

        boolean isSuccess = false;
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.contains("/200/") || 
            lowerUrl.contains("status=success") || 
            lowerUrl.contains("status=successful") || 
            lowerUrl.contains("txstatus=success") || 
            lowerUrl.contains("status=true")) {
            isSuccess = true;
        }

        if (isSuccess) {
            // Transaction id precedence: a timestamp fallback, then the path text after "/200/",
            // then payment_id, then razorpay_payment_id; a path "/cb/200/abc" gives "abc", but
            // adding payment_id=pay_9 gives "pay_9".
            String transactionId = "Razorpay_" + System.currentTimeMillis();
            try {
                Uri uri = Uri.parse(url);
                String path = uri.getPath();
                if (path != null && path.contains("/200/")) {
                    transactionId = path.substring(path.indexOf("/200/") + 5);
                }
                String payId = uri.getQueryParameter("payment_id");
                if (payId == null || payId.trim().isEmpty()) {
                    payId = uri.getQueryParameter("razorpay_payment_id");
                }
                if (payId != null && !payId.trim().isEmpty()) {
                    transactionId = payId;
                }
            } catch (Exception ignored) {
                // Keep fallback transaction ID
            }
            Transaction transaction = new Transaction(this);
            transaction.purchasedItem(planId, transactionId, planGateway, couponCode, couponPercentage);
        } else {
            showError(getString(R.string.payment_failed));
        }
    }

    /**
     * Builds and loads the checkout URL; the phone number falls back to a fixed value when the
     * user has none stored.
     */
    private void startPayment() {
        try {
            String phone = myApplication.getUserPhone();
            if (phone == null || phone.trim().isEmpty()) {
                phone = "9999999999";
            }

            // Base64 encode the amount of plan
            String encodedAmount = "";
            try {
                // The amount is the Base64 of planPrice's UTF-8 bytes with no line wrap, so "499"
                // becomes "NDk5"; a null planPrice throws here and leaves the amount empty.
                encodedAmount = android.util.Base64.encodeToString(planPrice.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
            } catch (Exception ignored) {
                // keep it empty
            }

            // Build the checkout URL with user details, amount and return URL
            String finalUrl = razorPayRedirectUrl + "?mob=" + Uri.encode(phone) +
                    "&name=" + Uri.encode(myApplication.getUserName()) +
                    "&email=" + Uri.encode(myApplication.getUserEmail()) +
                    "&amount=" + Uri.encode(encodedAmount) +
                    "&return_url=" + Uri.encode("https://app.example/razorpay-callback");

            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(finalUrl);

        } catch (Exception e) {
            // Any failure while building or loading the URL ends in the token error dialog, which
            // closes the screen.
            showError(getString(R.string.payment_token_error));
        }
    }

    /**
     * The dialog's single button finishes the activity, so every error shown here ends the payment
     * screen once the user confirms.
     */
    private void showError(String errorMessage) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.razor_payment_error_1))
                .setMessage(errorMessage)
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
            boolean isFailure = false;
            String transactionId = "Razorpay_" + System.currentTimeMillis();

            if (data != null) {
                String response = data.getStringExtra("response");
                if (response == null || response.trim().isEmpty()) {
                    response = data.getDataString(); // Fallback for success/failure URIs
                }

                if (response != null && !response.trim().isEmpty()) {
                    String lowerResponse = response.toLowerCase();
                    if (lowerResponse.contains("status=success") || 
                        lowerResponse.contains("status=successful") || 
                        lowerResponse.contains("responsecode=00") || 
                        lowerResponse.contains("status=true")) {
                        isSuccess = true;
                        // Try parsing standard transaction IDs from query strings if present
                        try {
                            // The reply is split on "&" and then "=", keeping only exact key=value
                            // pairs; keys are lowercased but values are not, and the first txnid,
                            // approvalrefno or txnref key found wins.
                            String[] parts = response.split("&");
                            for (String part : parts) {
                                String[] keyValue = part.split("=");
                                if (keyValue.length == 2) {
                                    String key = keyValue[0].trim().toLowerCase();
                                    String val = keyValue[1].trim();
                                    if (key.equals("txnid") || key.equals("approvalrefno") || key.equals("txnref")) {
                                        transactionId = val;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                            // Keep fallback TXN ID
                        }
                    } else if (lowerResponse.contains("status=failure") || 
                               lowerResponse.contains("status=failed") || 
                               lowerResponse.contains("responsecode=zm") || 
                               lowerResponse.contains("responsecode=zg")) {
                        isFailure = true;
                    }
                }
            }

            if (isSuccess) {
                Transaction transaction = new Transaction(this);
                transaction.purchasedItem(planId, transactionId, planGateway, couponCode, couponPercentage);
            } else if (isFailure) {
                showError(getString(R.string.payment_failed));
            } else {
                // Status unknown; inform the user that verification is pending
                Toast.makeText(this, "Verifying payment status, please wait...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    /* JavaScript interface exposed to the checkout page for deep links and payment results */
    public class RazorPayJavaScriptInterface {
        /**
         * Bridge methods run on a WebView background thread, so each one posts its work through
         * runOnUiThread before touching the activity or starting another screen.
         */
        @JavascriptInterface
        public void openUpiIntent(final String url) {
            // Launches deeplinks such as upi://pay?... directly using launchDeepLink
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    launchDeepLink(url);
                }
            });
        }

        @JavascriptInterface
        public void onPaymentSuccess(final String paymentId, String orderId, String signature) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty or missing paymentId is replaced by a timestamp id; orderId and
                    // signature are accepted but not used.
                    String finalTxnId = (paymentId != null && !paymentId.trim().isEmpty()) ? paymentId : ("Razorpay_" + System.currentTimeMillis());
                    Transaction transaction = new Transaction(RazorPayActivity.this);
                    transaction.purchasedItem(planId, finalTxnId, planGateway, couponCode, couponPercentage);
                }
            });
        }

        @JavascriptInterface
        public void onPaymentFailure(final String errorMessage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or blank message from the page is replaced with the default
                    // payment_failed string.
                    showError(errorMessage != null && !errorMessage.trim().isEmpty() ? errorMessage : getString(R.string.payment_failed));
                }
            });
        }
    }
}
