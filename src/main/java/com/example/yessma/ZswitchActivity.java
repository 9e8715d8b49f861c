/*
 * Runs a subscription checkout inside a WebView. onCreate reads the plan and coupon extras, sets
 * up the main WebView and any popup windows, and then startPayment loads the redirect URL with
 * user and plan details added as query parameters. Both the main and popup WebViews route
 * navigation the same way: callback URLs go to handleReturnUrl, and links that are not http(s) go
 * to launchDeepLink, which either shows a sheet of installed UPI apps or starts an external
 * intent. Results arrive either as a callback URL or through onActivityResult, and both can end in
 * completeTransaction, which an AtomicBoolean limits to one recorded purchase. When an external
 * app's answer is inconclusive, and on every resume, the page is asked through JavaScript to check
 * the payment status again.
 */
package com.example.yessma;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.util.IsRTL;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZswitchActivity extends AppCompatActivity {

    /**
     * Request code for every external launch: the targeted UPI app, the system chooser and plain
     * deep links. onActivityResult only handles results that carry it.
     */
    private static final int UPI_REQUEST_CODE = 1001;
    /**
     * Set by the first completeTransaction call. After that, handleReturnUrl returns at once, so
     * later callback URLs are ignored.
     */
    private final AtomicBoolean isTransactionCompleted = new AtomicBoolean(false);
    /**
     * Last path segment of the return URL for most gateways. isCallbackUrl matches the same text,
     * so the final redirect is intercepted.
     */
    private static final String CALLBACK_URL_PATH = "zwitch-callback";
    WebView webView;
    ProgressBar progressBar;
    MyApplication myApplication;
    /**
     * Base checkout URL. startPayment shows an error dialog and loads nothing when it is null or
     * blank.
     */
    String zswitchRedirectUrl;
    /**
     * Read from intent extras in onCreate and may be null. planGateway selects the return URL and
     * the error dialog title.
     */
    String planPrice, planId, planName, planCurrency, planGateway, couponCode, couponPercentage;
    /**
     * Kept so that a new chooser request can dismiss a sheet that is still showing before a new
     * one is built.
     */
    private BottomSheetDialog upiBottomSheetDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump before the activity attaches, so the library's
        // inflation hooks apply to this activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain R.id.webView and R.id.load, which are looked up below.
        setContentView(R.layout.activity_coingate);
        IsRTL.ifSupported(this);

        myApplication = MyApplication.getInstance();

        Intent intent = getIntent();
        planId = intent.getStringExtra("planId");
        planName = intent.getStringExtra("planName");
        planPrice = intent.getStringExtra("planPrice");
        planCurrency = intent.getStringExtra("planCurrency");
        planGateway = intent.getStringExtra("planGateway");
        couponCode = intent.getStringExtra("couponCode");
        couponPercentage = intent.getStringExtra("couponPercentage");
        zswitchRedirectUrl = intent.getStringExtra("zswitchRedirectUrl");

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.load);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true); 
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Together with the next setting, this makes the page's window.open calls reach
        // onCreateWindow below instead of being ignored.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Exposes ZswitchJavaScriptInterface to page scripts as window.checkoutUpiIntent, so the
        // page can pass a deep link to openUpiApp.
        webView.addJavascriptInterface(new ZswitchJavaScriptInterface(), "checkoutUpiIntent");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // onProgressChanged fires for every page load. At 100 percent the spinner is
                // hidden and the script is injected again, so each new page gets it.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);

                    // Define shareQRCode so the QR flow opens the UPI link directly
                    String js = "if (!navigator.share || typeof window.shareQRCode !== 'undefined') {" +
                                "  window.shareQRCode = function() {" +
                                "    var link = document.querySelector('a[href*=\"paytmmp\"]') || document.querySelector('a[href*=\"upi\"]');" +
                                "    if (link) { window.location.href = link.getAttribute('href'); }" +
                                "  };" +
                                "}";
                    // The script defines shareQRCode only when the browser has no navigator.share
                    // or the page already has a shareQRCode, which it replaces. The new function
                    // follows the first anchor whose href contains "paytmmp", or else "upi". That
                    // navigation passes through shouldOverrideUrlLoading and reaches
                    // launchDeepLink.
                    try {
                        // The callback is null, so the script's result is discarded. Any exception
                        // is swallowed so that a failed injection leaves the loaded page as it is.
                        view.evaluateJavascript(js, null);
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Each popup gets a new WebView with the same JavaScript, DOM storage and
                // mixed-content settings, plus its own bridge instance.
                WebView newWebView = new WebView(ZswitchActivity.this);
                WebSettings settings = newWebView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                newWebView.addJavascriptInterface(new ZswitchJavaScriptInterface(), "checkoutUpiIntent");
                // This popup client differs from the main one: ordinary http(s) links are loaded
                // into the popup with loadUrl and true is returned, instead of returning false.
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
                        view.loadUrl(url);
                        return true;
                    }

                    // Older platform versions call this String overload instead of the request
                    // one, so both overloads carry identical routing.
                    @SuppressWarnings("deprecation")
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
                // The WebViewTransport in resultMsg hands the new view to WebView. sendToTarget
                // completes the popup creation, and returning true reports that a window was
                // created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        // In the main view, callback and deep-link URLs are consumed. Returning false lets the
        // WebView load every other http(s) URL itself.
        webView.setWebViewClient(new WebViewClient() {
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

            @SuppressWarnings("deprecation")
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

        // Called last, so the clients and the bridge are installed before the first URL loads.
        startPayment();
    }

    private boolean isCallbackUrl(String url) {
        if (url == null) return false;
        
        try {
            // URLs under this path are never treated as callbacks
            if (url.contains("partner.example/paypal/")) {
                return false;
            }
            
            // Cutting at the first "?" keeps query values from matching, so only the scheme, host
            // and path are searched.
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            return url.contains("zwitch-callback") || url.contains("paytm-callback") || 
                   url.contains("zwitch_success") || url.contains("cashfree/success") || 
                   url.contains("paypal_success") || url.contains("paypal/success") ||
                   url.contains("payment-return") || url.contains("payment_return");
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isDeepLink(String url) {
        return !url.startsWith("http://") && !url.startsWith("https://");
    }

    private String formatUpiUrl(String url) {
        // Returns an empty string for null or blank input, without parsing.
        if (url == null || url.trim().isEmpty()) return "";
        
        try {
            Uri parsed = Uri.parse(url);
            String pa = parsed.getQueryParameter("pa"); // VPA
            String pn = parsed.getQueryParameter("pn"); // Name
            String am = parsed.getQueryParameter("am"); // Amount
            String tn = parsed.getQueryParameter("tn"); // Transaction Note
            String tr = parsed.getQueryParameter("tr"); // Transaction Ref ID
            String mc = parsed.getQueryParameter("mc"); // Merchant Code
            String cu = parsed.getQueryParameter("cu"); // Currency
            
            // The rebuilt link always carries a currency: INR when the source has none or an empty
            // one.
            if (cu == null || cu.isEmpty()) {
                cu = "INR"; // default currency
            }

            // When pa is missing or empty, or when parsing throws (Uri throws on getQueryParameter
            // for opaque URIs), control falls through to the string rewriting below.
            if (pa != null && !pa.isEmpty()) {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("upi").authority("pay");
                
                builder.appendQueryParameter("pa", pa);
                if (pn != null && !pn.isEmpty()) builder.appendQueryParameter("pn", pn);
                if (am != null && !am.isEmpty()) builder.appendQueryParameter("am", am);
                builder.appendQueryParameter("cu", cu);
                if (tn != null && !tn.isEmpty()) builder.appendQueryParameter("tn", tn);
                if (tr != null && !tr.isEmpty()) builder.appendQueryParameter("tr", tr);
                if (mc != null && !mc.isEmpty()) builder.appendQueryParameter("mc", mc);
                
                return builder.build().toString();
            }
        } catch (Exception e) {
            // ignore
        }

        // Fallback conversion for app-specific URI schemes
        String converted = url;
        if (converted.startsWith("paytmmp://") || converted.startsWith("paytm://")) {
            converted = converted.replace("paytmmp://cash_wallet?", "upi://pay?")
                                 .replace("paytmmp://pay?", "upi://pay?")
                                 .replace("paytm://pay?", "upi://pay?");
        } else if (converted.startsWith("phonepe://")) {
            converted = converted.replace("phonepe://pay?", "upi://pay?")
                                 .replace("phonepe://?", "upi://pay?");
        } else if (converted.startsWith("tez://")) {
            converted = converted.replace("tez://upi/pay?", "upi://pay?")
                                 .replace("tez://pay?", "upi://pay?");
        } else if (converted.startsWith("gpay://")) {
            converted = converted.replace("gpay://upi/pay?", "upi://pay?")
                                 .replace("gpay://pay?", "upi://pay?");
        }

        // Inject cu=INR if missing in final string
        if (!converted.contains("cu=")) {
            converted += (converted.contains("?") ? "&" : "?") + "cu=INR";
        }

        return converted;
    }

    /**
     * Shows the app chooser sheet. Each app it lists is launched with the rebuilt link, and the
     * raw url is kept for launchTargetUpiApp's special case.
     */
    private void showUpiChooserBottomSheet(String url) {
        // Returns without doing anything while the activity is finishing or destroyed, because the
        // dialog needs a live window.
        if (isFinishing() || isDestroyed()) return;

        final String compliantUrl = formatUpiUrl(url);
        PackageManager pm = getPackageManager();
        
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay"));
        List<ResolveInfo> paymentApps = pm.queryIntentActivities(intent, 0);

        final List<UpiAppInfo> installedUpiApps = new ArrayList<>();
        if (paymentApps != null && !paymentApps.isEmpty()) {
            for (ResolveInfo info : paymentApps) {
                // Entries without activityInfo are skipped. Labels and icons are loaded on the
                // calling thread before the sheet is built.
                if (info.activityInfo != null) {
                    String pkgName = info.activityInfo.packageName;
                    String appName = info.loadLabel(pm).toString();
                    Drawable icon = info.loadIcon(pm);
                    installedUpiApps.add(new UpiAppInfo(appName, icon, pkgName));
                }
            }
        }

        // With no resolvable app, the sheet is skipped and the system chooser opens directly.
        if (installedUpiApps.isEmpty()) {
            launchDirectChooser(compliantUrl);
            return;
        }

        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so dialog work always happens on the UI thread.
        runOnUiThread(() -> {
            if (upiBottomSheetDialog != null && upiBottomSheetDialog.isShowing()) {
                upiBottomSheetDialog.dismiss();
            }
            upiBottomSheetDialog = new BottomSheetDialog(this);
            View sheetView = getLayoutInflater().inflate(R.layout.dialog_upi_chooser, null);
            upiBottomSheetDialog.setContentView(sheetView);

            // Populate Payment Amount in header
            TextView tvSheetTitle = sheetView.findViewById(R.id.tvSheetTitle);
            if (planPrice != null && !planPrice.isEmpty()) {
                String curr = planCurrency != null ? planCurrency : "INR";
                // The title uses the pay_via string with the price, the currency (INR when null)
                // and an empty third argument, and the result is trimmed.
                tvSheetTitle.setText(getString(R.string.pay_via, planPrice, curr, "").trim());
            } else {
                tvSheetTitle.setText("Pay via UPI");
            }

            // Close Button
            ImageView imgCloseSheet = sheetView.findViewById(R.id.imgCloseSheet);
            imgCloseSheet.setOnClickListener(v -> upiBottomSheetDialog.dismiss());

            // List of installed UPI apps
            RecyclerView rvUpiApps = sheetView.findViewById(R.id.rvUpiApps);
            rvUpiApps.setLayoutManager(new LinearLayoutManager(this));
            // Tapping an app dismisses the sheet and launches that package with both the rebuilt
            // link and the raw url.
            UpiAppAdapter adapter = new UpiAppAdapter(installedUpiApps, app -> {
                if (upiBottomSheetDialog != null) upiBottomSheetDialog.dismiss();
                launchTargetUpiApp(app.packageName, compliantUrl, url);
            });
            rvUpiApps.setAdapter(adapter);

            // "More UPI Apps" button
            LinearLayout lytMoreUpi = sheetView.findViewById(R.id.lytMoreUpi);
            // The extra row dismisses the sheet and falls back to the system chooser with the
            // rebuilt link.
            lytMoreUpi.setOnClickListener(v -> {
                if (upiBottomSheetDialog != null) upiBottomSheetDialog.dismiss();
                launchDirectChooser(compliantUrl);
            });

            upiBottomSheetDialog.show();
        });
    }

    private void launchTargetUpiApp(String packageName, String compliantUrl, String originalUrl) {
        try {
            String targetUrl = compliantUrl;
            
            // Special Paytm override mapping
            if ("net.one97.paytm".equals(packageName)) {
                if (originalUrl != null && originalUrl.startsWith("paytmmp://")) {
                    targetUrl = originalUrl;
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            // setPackage limits resolution to that app. If the app has no matching activity,
            // startActivityForResult throws ActivityNotFoundException.
            intent.setPackage(packageName);
            
            // One package gets a single retry under an alternate package name. Any other
            // ActivityNotFoundException is rethrown to the outer catch, which opens the system
            // chooser.
            try {
                startActivityForResult(intent, UPI_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                // Retry with an alternate package for this app
                if ("com.google.android.apps.n2p".equals(packageName)) {
                    intent.setPackage("com.google.android.apps.nativetaxis");
                    startActivityForResult(intent, UPI_REQUEST_CODE);
                } else {
                    throw e;
                }
            }
        } catch (ActivityNotFoundException e) {
            // Package not found, launch system chooser
            launchDirectChooser(compliantUrl);
        } catch (Exception e) {
            // Other failures only show a toast, and the checkout page stays open.
            Toast.makeText(this, "Could not open selected app", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps the link in a system chooser so the user picks the handler. Its result still arrives
     * with UPI_REQUEST_CODE.
     */
    private void launchDirectChooser(String compliantUrl) {
        try {
            Intent genericIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(compliantUrl));
            Intent chooser = Intent.createChooser(genericIntent, "Select UPI App");
            startActivityForResult(chooser, UPI_REQUEST_CODE);
        } catch (Exception e) {
            Toast.makeText(this, "No UPI app found on device", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchDeepLink(String url) {
        try {
            if (url.startsWith("upi://") || url.startsWith("tez://") || 
                url.startsWith("phonepe://") || url.startsWith("gpay://") || 
                url.contains("paytm")) {
                showUpiChooserBottomSheet(url);
            } else {
                Intent intent;
                if (url.startsWith("intent://")) {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // Limits resolution to activities that accept the BROWSABLE category, and
                    // drops any explicit component or selector named inside the URI.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                startActivityForResult(intent, UPI_REQUEST_CODE);
            }
        } catch (ActivityNotFoundException e) {
            if (url.startsWith("intent://")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null && !fallbackUrl.isEmpty()) {
                        webView.loadUrl(fallbackUrl);
                        return;
                    }
                } catch (Exception ex) {
                    // If the fallback parse fails, it is logged and the toast below is shown.
                    ex.printStackTrace();
                }
            }
            Toast.makeText(this, "No app found to handle this payment method. Please install the required app.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any other exception, such as a URISyntaxException from parseUri, gets this shorter
            // toast.
            Toast.makeText(this, "Could not launch payment app.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Bridge object exposed as window.checkoutUpiIntent in the main and popup WebViews. Calls come
     * in off the UI thread, so launchDeepLink is posted to it. A true result only means the post
     * succeeded, not that an app opened.
     */
    private class ZswitchJavaScriptInterface {
        @JavascriptInterface
        public synchronized boolean openUpiApp(String deepLinkUrl) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        launchDeepLink(deepLinkUrl);
                    }
                });
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * compareAndSet lets only the first caller through. Later calls, even with a different id, do
     * nothing. The first caller passes the plan, transaction id, gateway and coupon details to
     * Transaction.purchasedItem.
     */
    private synchronized void completeTransaction(String txnId) {
        if (isTransactionCompleted.compareAndSet(false, true)) {
            Transaction transaction = new Transaction(this);
            transaction.purchasedItem(planId, txnId, planGateway, couponCode, couponPercentage);
        }
    }

    /**
     * Classifies a return URL as a failure, a success with an id, or a success with a generated
     * id. It parses the original URL for ids and matches keywords on a lower-cased copy.
     */
    private void handleReturnUrl(String url) {
        if (isTransactionCompleted.get()) return;
        
        if (url == null) {
            showError(getString(R.string.payment_failed));
            return;
        }

        // Keywords are matched on this lower-cased copy, while the original url is parsed so that
        // query values keep their case.
        String lowUrl = url.toLowerCase();
        // Failure keywords win over everything else. A match anywhere, including the host or an
        // unrelated parameter value, leads to the error dialog. Example:
        // "...?order_id=7&msg=no-error" fails because it contains "error".
        boolean isError = lowUrl.contains("fail") || lowUrl.contains("cancel") || lowUrl.contains("error") || 
                          lowUrl.contains("drop") || lowUrl.contains("reject") || lowUrl.contains("denied") || 
                          lowUrl.contains("abort") || lowUrl.contains("status=400") || lowUrl.contains("status=500") ||
                          lowUrl.contains("/400/") || lowUrl.contains("/500/");

        if (isError) {
            showError(getString(R.string.payment_failed));
            return;
        }

        // Success requires an explicit marker. Having none does not mean failure, which is decided
        // at the end.
        boolean isSuccess = lowUrl.contains("/200/") || lowUrl.contains("status=success") || 
                            lowUrl.contains("status=paid") || lowUrl.contains("status=ok") ||
                            lowUrl.contains("txstatus=success") || lowUrl.contains("order_status=paid") ||
                            lowUrl.contains("payment_status=success") || lowUrl.contains("payment_status=paid") ||
                            lowUrl.contains("success=true");

        String txnId = null;
        // The first non-blank value among these query parameters, tried in this order, becomes the
        // transaction id.
        try {
            Uri uri = Uri.parse(url);
            txnId = uri.getQueryParameter("payment_id");
            if (txnId == null || txnId.trim().isEmpty()) txnId = uri.getQueryParameter("transaction_id");
            if (txnId == null || txnId.trim().isEmpty()) txnId = uri.getQueryParameter("txnid");
            if (txnId == null || txnId.trim().isEmpty()) txnId = uri.getQueryParameter("referenceId");
            if (txnId == null || txnId.trim().isEmpty()) txnId = uri.getQueryParameter("order_id");
            if (txnId == null || txnId.trim().isEmpty()) txnId = uri.getQueryParameter("cf_payment_id");
        } catch (Exception e) {
            // ignore
        }

        // Extract transaction ID directly when embedded in the URL path
        if (txnId == null || txnId.trim().isEmpty()) {
            // Path fallback: the text after the first "/200/", up to any "?", is taken. Example:
            // ".../zwitch-callback/200/TX9?x=1" gives "TX9". A trailing "/200/" gives a blank id.
            if (lowUrl.contains("/200/")) {
                String[] parts = url.split("/200/", 2);
                String after = parts.length > 1 ? parts[1] : null;
                if (after != null) {
                    if (after.contains("?")) {
                        txnId = after.split("\\?")[0];
                    } else {
                        txnId = after;
                    }
                }
            } else if (lowUrl.contains("/success/") && !lowUrl.contains("/success/?") && !lowUrl.contains("/success?")) {
                // Only extract if there is something between /success/ and ?
                String[] parts = url.split("/success/", 2);
                // Example: ".../cashfree/success/ABC?x=1" gives "ABC". URLs where "?" directly
                // follows "success" were excluded by the test above.
                String after = parts.length > 1 ? parts[1] : null;
                if (after != null) {
                    if (after.contains("?")) {
                        txnId = after.split("\\?")[0];
                    } else {
                        txnId = after;
                    }
                }
            }
        }

        // A usable id completes the purchase when a success marker is present, or when the URL has
        // no "status=" at all. FAILED, CANCELLED and UNKNOWN are rejected as ids. Example:
        // "...?payment_id=P1" completes with P1, while "...?payment_id=P1&status=pending" shows
        // the error.
        if ((isSuccess || !lowUrl.contains("status=")) && txnId != null && !txnId.trim().isEmpty() && !txnId.equalsIgnoreCase("FAILED") && !txnId.equalsIgnoreCase("CANCELLED") && !txnId.equalsIgnoreCase("UNKNOWN")) {
            completeTransaction(txnId);
        } else if (isSuccess) {
            // An explicit success without a usable id is still recorded, using "PAY_" plus the
            // current time in milliseconds.
            String fallbackTxnId = "PAY_" + System.currentTimeMillis();
            completeTransaction(fallbackTxnId);
        } else {
            showError(getString(R.string.payment_failed));
        }
    }

    /**
     * Builds the checkout URL from the redirect base plus user, plan and return details, then
     * loads it in the main WebView.
     */
    private void startPayment() {
        try {
            String phone = myApplication.getUserPhone();
            // A blank phone is replaced by a fixed ten-digit number, so the mob parameter is never
            // empty.
            if (phone == null || phone.trim().isEmpty()) phone = "9999999999";
            
            String encodedPrice = "";
            try {
                // The price is Base64-encoded (UTF-8, NO_WRAP, so there are no line breaks) and
                // later URL-encoded. Example: "99" becomes "OTk=" and then "OTk%3D". A null
                // planPrice throws here and leaves amount empty.
                encodedPrice = Base64.encodeToString(planPrice.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            } catch (Exception e) {}

            // The return URL is chosen by gateway: the default path for "PayPal", the cashfree
            // path for "Cashfree", and zwitch-callback for any other or null gateway. Each one
            // contains a marker that isCallbackUrl recognises.
            String returnUrl = "https://shop.example/paypal_success/";
            if ("Cashfree".equalsIgnoreCase(planGateway)) {
                returnUrl = "https://shop.example/cashfree/success";
            } else if (planGateway == null || !"PayPal".equalsIgnoreCase(planGateway)) {
                returnUrl = "https://shop.example/" + CALLBACK_URL_PATH;
            }

            // Checked before anything loads. The dialog's button finishes the activity.
            if (zswitchRedirectUrl == null || zswitchRedirectUrl.trim().isEmpty()) {
                showError(getString(R.string.payment_token_error));
                return;
            }

            String url = zswitchRedirectUrl;
            // Joins with "&" when the redirect URL already has a query. Each value is passed
            // through Uri.encode.
            String query = (url.contains("?") ? "&" : "?") +
                           "mob=" + Uri.encode(phone) +
                           "&name=" + Uri.encode(myApplication.getUserName()) +
                           "&email=" + Uri.encode(myApplication.getUserEmail()) +
                           "&amount=" + Uri.encode(encodedPrice) +
                           "&plan_name=" + Uri.encode(planName != null ? planName : "Subscription Plan") +
                           "&plan_id=" + Uri.encode(planId != null ? planId : "") +
                           "&user_id=" + Uri.encode(myApplication.getSignedInUserId()) +
                           "&return_url=" + Uri.encode(returnUrl);

            url += query;
            // The spinner is shown here, and onProgressChanged hides it when loading reaches 100.
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        } catch (Exception e) {
            // Any unexpected exception while building the URL shows the token error dialog.
            showError(getString(R.string.payment_token_error));
        }
    }

    private void showError(String message) {
        // The title is the gateway name when one is set, otherwise the zswitch string. The
        // positive button finishes the activity.
        String title = (planGateway != null && !planGateway.isEmpty()) ? planGateway : getString(R.string.zswitch);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from launches made by this activity with UPI_REQUEST_CODE are interpreted.
        if (requestCode == UPI_REQUEST_CODE) {
            boolean isSuccess = false;
            boolean isFailedOrCancelled = false;
            // Default id from the current time, used when success is reported without any id.
            String txnId = "Zswitch_" + System.currentTimeMillis();

            if (data != null) {
                // The "response" extra is tried first. When it is blank, the result intent's data
                // string is used.
                String responseString = data.getStringExtra("response");
                if (responseString == null || responseString.trim().isEmpty()) {
                    responseString = data.getDataString();
                }

                if (responseString != null && !responseString.trim().isEmpty()) {
                    String lower = responseString.toLowerCase();
                    // Any of these substrings sets success. The failure check that follows runs
                    // afterwards, so it can override this.
                    if (lower.contains("status=success") || lower.contains("status=successful") || lower.contains("responsecode=00") || lower.contains("responsecode=0") || lower.contains("status=00") || lower.contains("txstatus=success")) {
                        isSuccess = true;
                        isFailedOrCancelled = false;
                    }
                    // A reported failure outweighs any success code
                    if (lower.contains("status=failure") || lower.contains("status=failed") || lower.contains("status=cancel")) {
                        isSuccess = false;
                        isFailedOrCancelled = true;
                    }

                    try {
                        String urlToParse = responseString;
                        // A bare "key=value&..." response has neither "://" nor "?", so a fixed
                        // http base is prefixed to let Uri read it as a query. Example:
                        // "txnId=T1&Status=SUCCESS" yields success with id T1.
                        if (!urlToParse.contains("://") && !urlToParse.contains("?")) {
                            urlToParse = "http://dummy?" + urlToParse;
                        }
                        Uri uri = Uri.parse(urlToParse);
                        String extTxnId = uri.getQueryParameter("txnId");
                        if (extTxnId == null || extTxnId.trim().isEmpty()) extTxnId = uri.getQueryParameter("txnid");
                        if (extTxnId == null || extTxnId.trim().isEmpty()) extTxnId = uri.getQueryParameter("transaction_id");
                        if (extTxnId == null || extTxnId.trim().isEmpty()) extTxnId = uri.getQueryParameter("ApprovalRefNo");
                        if (extTxnId == null || extTxnId.trim().isEmpty()) extTxnId = uri.getQueryParameter("txnRef");
                        if (extTxnId != null && !extTxnId.trim().isEmpty()) {
                            txnId = extTxnId;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no response string, the status comes from the "Status" extra, then
                    // "status". The id comes from txnId, then ApprovalRefNo, then txnRef.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String status = extras.getString("Status", extras.getString("status", ""));
                        if ("SUCCESS".equalsIgnoreCase(status) || "SUCCESSFUL".equalsIgnoreCase(status) || "00".equals(status)) {
                            isSuccess = true;
                            isFailedOrCancelled = false;
                            String extTxnId = extras.getString("txnId", extras.getString("ApprovalRefNo", extras.getString("txnRef", "")));
                            if (extTxnId != null && !extTxnId.trim().isEmpty()) {
                                txnId = extTxnId;
                            }
                        } else if ("FAILURE".equalsIgnoreCase(status) || "FAILED".equalsIgnoreCase(status) || "CANCEL".equalsIgnoreCase(status)) {
                            isSuccess = false;
                            isFailedOrCancelled = true;
                        } else {
                            isSuccess = false;
                            isFailedOrCancelled = false;
                        }
                    } else {
                        isSuccess = false;
                        isFailedOrCancelled = false;
                    }
                }
            }

            // Success records the purchase. An explicit failure or cancel shows a toast and
            // finishes. Anything else, including null result data, keeps the page open and asks it
            // to re-check the status.
            if (isSuccess) {
                completeTransaction(txnId);
            } else if (isFailedOrCancelled) {
                Toast.makeText(this, R.string.payment_cancel, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                triggerWebViewStatusCheck();
            }
        }
    }

    /**
     * Calls the first page function that exists among the three names. If none exists, it
     * dispatches a visibilitychange event, and what happens next depends on the page's script.
     */
    private void triggerWebViewStatusCheck() {
        if (webView != null) {
            webView.onResume(); // Restores JS execution
            try {
                String jsFallback = "if (typeof triggerPaymentStatusCheck === 'function') { triggerPaymentStatusCheck(); } " +
                                    "else if (typeof checkPaymentStatus === 'function') { checkPaymentStatus(); } " +
                                    "else if (typeof checkStatus === 'function') { checkStatus(); } " +
                                    "else { try { document.dispatchEvent(new Event('visibilitychange')); } catch(e){} }";
                webView.evaluateJavascript(jsFallback, null);
            } catch (Exception e) {}
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first start and each return from an external app.
        // Since onActivityResult runs before onResume, an inconclusive result can trigger the
        // check twice.
        triggerWebViewStatusCheck();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when there is
        // no history left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // ------------------------------------------------------------------
    // UPI Chooser logic & structures
    // ------------------------------------------------------------------

    public static class UpiAppInfo {
        /**
         * Immutable entry built for each resolved activity in showUpiChooserBottomSheet and shown
         * as one row in the sheet.
         */
        public final String name;
        public final Drawable icon;
        public final String packageName;

        public UpiAppInfo(String name, Drawable icon, String packageName) {
            this.name = name;
            this.icon = icon;
            this.packageName = packageName;
        }
    }

    /**
     * Binds each UpiAppInfo to an item_upi_app row and forwards taps to the listener, which
     * launches the chosen package.
     */
    public class UpiAppAdapter extends RecyclerView.Adapter<UpiAppAdapter.ViewHolder> {
        private final List<UpiAppInfo> apps;
        private final OnAppClickListener listener;

        public interface OnAppClickListener {
            void onAppClick(UpiAppInfo app);
        }

        public UpiAppAdapter(List<UpiAppInfo> apps, OnAppClickListener listener) {
            this.apps = apps;
            this.listener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_upi_app, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            UpiAppInfo app = apps.get(position);
            holder.tvName.setText(app.name);
            holder.imgIcon.setImageDrawable(app.icon);
            // The click listener is set on each bind, so a recycled row always reports the app at
            // its current position.
            holder.itemView.setOnClickListener(v -> listener.onAppClick(app));
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        /**
         * Holds the icon and name views, looked up once per inflated row.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imgIcon;
            TextView tvName;

            ViewHolder(View itemView) {
                super(itemView);
                imgIcon = itemView.findViewById(R.id.imgUpiIcon);
                tvName = itemView.findViewById(R.id.tvUpiName);
            }
        }
    }

}
