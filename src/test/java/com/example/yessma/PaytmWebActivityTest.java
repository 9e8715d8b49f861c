/*
 * Drives the Paytm payment screen through the ScreenTest helpers and checks each result the test
 * expects. It checks the checkout address the web view loads and the dialog shown when there is no
 * address. It checks which page callbacks record a purchase on the local server and which show a
 * cancel message. It also covers UPI links handed to payment apps, the results those apps return,
 * and back navigation.
 */
package com.example.yessma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

public class PaytmWebActivityTest extends ScreenTest {

    /**
     * The address already carries a query, so the screen's parameters are expected to follow with
     * & rather than ?.
     */
    private static final String CHECKOUT = "https://pay.example/paytm.php?order=9";

    private PaytmWebActivity start() {
        return start(PaytmWebActivity.class, "paytmRedirectUrl", CHECKOUT, "Paytm");
    }

    @Test
    public void checkoutCarriesTheUserTheAmountAndTheCallbacks() {
        // The phone, name and email come from the preferences written in ScreenTest. The space in
        // the name is encoded as %20 and the @ as %40, and every callback URL is percent-encoded.
        assertEquals(CHECKOUT + "&mob=9876543210&name=Asha%20Rao&email=asha%40mail.example&amount=NDk5"
                + "&return_url=https%3A%2F%2Fpayportal.example%2Fpaytm-callback"
                + "&callback_url=https%3A%2F%2Fpayportal.example%2Fpaytm-callback"
                + "&cancel_url=https%3A%2F%2Fpayportal.example%2Fpaytm-cancel"
                + "&failure_url=https%3A%2F%2Fpayportal.example%2Fpaytm-cancel"
                + "&redirect_url=https%3A%2F%2Fpayportal.example%2Fpaytm-callback", web(start()).getLastLoadedUrl());
    }

    @Test
    public void noCheckoutAddressShowsTheTokenErrorAndOkCloses() {
        PaytmWebActivity screen = start(PaytmWebActivity.class, "paytmRedirectUrl", null, "Paytm");
        // A null checkout address is expected to show a dialog titled with the paytm string that
        // carries the token error.
        assertEquals(screen.getString(R.string.paytm), dialogText(R.id.alertTitle));
        assertEquals(screen.getString(R.string.payment_token_error), dialogText(android.R.id.message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK click posted before the test checks that the screen is
        // closing.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void callbackWithTheIdInThePathRecordsThePurchase() throws Exception {
        PaytmWebActivity screen = start();
        // A true return means the screen's WebViewClient handled the URL itself. Here the payment
        // id is the last path segment.
        assertTrue(navigate(screen, "https://payportal.example/paytm-callback/200/TXN1"));
        assertEquals("TXN1", recordedPayment(screen));
        // Apart from payment_id, each recorded field comes from ScreenTest: u7 from preferences,
        // and the plan, gateway and coupon values from the intent extras.
        assertEquals("u7", server.purchases.get(0).get("user_id"));
        assertEquals("p3", server.purchases.get(0).get("plan_id"));
        assertEquals("Paytm", server.purchases.get(0).get("payment_gateway"));
        assertEquals("NEW10", server.purchases.get(0).get("coupon_code"));
        assertEquals("10", server.purchases.get(0).get("coupon_percentage"));
    }

    @Test
    public void callbackWithTheIdInTheQueryRecordsIt() throws Exception {
        PaytmWebActivity screen = start();
        // This time the id travels in the transaction_id query parameter, next to status=success.
        navigate(screen, "https://payportal.example/paytm-callback?status=success&transaction_id=T2");
        assertEquals("T2", recordedPayment(screen));
    }

    @Test
    public void cancelOrPendingCallbackShowsPaymentCancelAndRecordsNothing() {
        PaytmWebActivity screen = start();
        // Both the cancel path and a pending status are expected to give payment_cancel.
        for (String callback : new String[] {"paytm-cancel", "paytm-callback?status=pending&order_id=O1"}) {
            assertTrue(navigate(screen, "https://payportal.example/" + callback));
            assertEquals(screen.getString(R.string.payment_cancel), dialogText(android.R.id.message));
            // Each dialog is dismissed so that, if the next navigation showed none, dialogText
            // would return null rather than re-reading this stale dialog.
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertTrue(server.purchases.isEmpty());
    }

    @Test
    public void upiLinksFromThePageStartThePaymentApp() throws Exception {
        PaytmWebActivity screen = start();
        assertTrue(navigate(screen, "upi://pay?pa=shop@bank&am=499"));
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1003, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(Uri.parse("upi://pay?pa=shop@bank&am=499"), started.intent.getData());

        Object bridge = web(screen).getJavascriptInterface("checkoutUpiIntent");
        Method openUpiApp = bridge.getClass().getMethod("openUpiApp", String.class);
        // setAccessible lets the reflective call through when the bridge's class is not public.
        openUpiApp.setAccessible(true);
        assertEquals(true, openUpiApp.invoke(bridge, "upi://pay?pa=shop@bank&am=1"));
        assertEquals(Uri.parse("upi://pay?pa=shop@bank&am=1"), shadowOf(screen).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void intentLinkStartsNoNamedComponentAndWithNoAppLoadsItsFallback() {
        PaytmWebActivity screen = start();
        navigate(screen, "intent://pay?pa=shop@bank#Intent;scheme=upi;component=in.bank.upi/.PayActivity;end");
        assertNull(shadowOf(screen).getNextStartedActivityForResult().intent.getComponent());
        // From here on, startActivity throws ActivityNotFoundException when no activity matches,
        // so the package named in the next link cannot be found.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        navigate(screen, "intent://pay?pa=shop@bank#Intent;scheme=upi;package=in.bank.upi;"
                + "S.browser_fallback_url=https%3A%2F%2Fpay.example%2Fqr;end");
        // With no app to open the link, the screen is expected to load the decoded
        // browser_fallback_url.
        assertEquals("https://pay.example/qr", web(screen).getLastLoadedUrl());
    }

    @Test
    public void paymentAppSuccessRecordsItsTransactionId() throws Exception {
        PaytmWebActivity screen = start();
        navigate(screen, "upi://pay?pa=shop@bank");
        // The app's answer carries its outcome as a query-style response extra, and the txnId in
        // it becomes the recorded payment id.
        answer(screen, Activity.RESULT_OK, new Intent().putExtra("response", "Status=SUCCESS&txnId=A1"));
        assertEquals("A1", recordedPayment(screen));
    }

    @Test
    public void paymentAppFailureToastsCancelAndClosesAndNoClearAnswerStaysOpen() throws Exception {
        PaytmWebActivity screen = start();
        navigate(screen, "upi://pay?pa=shop@bank");
        // RESULT_OK with no data is not treated as a result, so the screen stays open.
        answer(screen, Activity.RESULT_OK, null);
        assertStaysOpenWithNothingRecorded(screen);

        String[] failures = {"Status=FAILURE", "Status=FAILURE&responseCode=01"};
        for (int i = 0; i < failures.length; i++) {
            // A fresh screen is needed each round because a failure finishes the previous one.
            screen = start();
            navigate(screen, "upi://pay?pa=shop@bank");
            // The first failure arrives with RESULT_CANCELED and the second with RESULT_OK; both
            // must end the same way.
            answer(screen, i == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().putExtra("response", failures[i]));
            assertEquals(screen.getString(R.string.payment_cancel), ShadowToast.getTextOfLatestToast());
            assertTrue(screen.isFinishing());
        }
        assertTrue(server.purchases.isEmpty());
    }

    @Test
    public void backGoesBackInThePageThenCloses() {
        assertBackGoesBackInThePageThenCloses(start());
    }
}
