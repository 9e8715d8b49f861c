package com.example.yessma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import stubs.AppServer;

/** Starts a payment screen as Android would, with a signed-in user and the stand-in app server. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    AppServer server;

    @Before
    public void startServer() throws Exception {
        server = new AppServer(0);
        System.setProperty("server.url", "http://localhost:" + server.port() + "/");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_id", "u7").putString("user_name", "Asha Rao")
                .putString("user_email", "asha@mail.example").putString("user_phone", "9876543210").commit();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("server.url");
    }

    static <T extends Activity> T start(Class<T> screen, String urlExtra, String url, String gateway) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("planId", "p3").putExtra("planName", "Gold").putExtra("planPrice", "499")
                .putExtra("planCurrency", "INR").putExtra("planGateway", gateway)
                .putExtra("couponCode", "NEW10").putExtra("couponPercentage", "10")
                .putExtra(urlExtra, url);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static ShadowWebView web(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webView));
    }

    /** The page navigates to url: the screen's own WebViewClient decides, as on a device. */
    static boolean navigate(Activity screen, String url) {
        WebView webView = screen.findViewById(R.id.webView);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** The payment app that the screen started answers with resultCode and data. */
    static void answer(Activity screen, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(started.intent, resultCode, data);
    }

    /** Runs the UI thread until the screen closes, as Transaction does once the server answered. */
    static void awaitFinish(Activity screen) throws InterruptedException {
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** The id of the one payment that the server recorded once the screen closed with RESULT_OK. */
    String recordedPayment(Activity screen) throws InterruptedException {
        awaitFinish(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1, server.purchases.size());
        return server.purchases.get(0).get("payment_id");
    }

    /** While the server would have answered, nothing is recorded and the screen stays open. */
    void assertStaysOpenWithNothingRecorded(Activity screen) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertFalse(screen.isFinishing());
        assertTrue(server.purchases.isEmpty());
    }

    /** A text of the dialog on screen, null when none shows. */
    static String dialogText(int id) {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Back goes back in the page's history while it has one, then closes the screen. */
    static void assertBackGoesBackInThePageThenCloses(Activity screen) {
        web(screen).setCanGoBack(true);
        screen.onBackPressed();
        assertEquals(1, web(screen).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        web(screen).setCanGoBack(false);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
