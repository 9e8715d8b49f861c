/*
 * Checks the Razorpay payment screen against the local server. It covers the default checkout page
 * used when no address is given, success and failure callbacks, reports made through the page's
 * JavaScript bridge, intent links, and UPI answers that leave the screen waiting.
 */
package com.example.yessma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RazorPayActivityTest extends ScreenTest {

    private RazorPayActivity start() {
        return start(RazorPayActivity.class, "razorPayRedirectUrl", null, "Razorpay");
    }

    /**
     * This is the bridge object registered under checkoutUpiIntent, which the page calls.
     */
    private RazorPayActivity.RazorPayJavaScriptInterface page(RazorPayActivity screen) {
        return (RazorPayActivity.RazorPayJavaScriptInterface) web(screen).getJavascriptInterface("checkoutUpiIntent");
    }

    @Test
    public void checkoutWithNoAddressLoadsTheDefaultPage() {
        // With a null address the screen is expected to load its default page, so the query begins
        // with ?.
        assertEquals("https://checkout.example/razorpaypay.php?mob=9876543210&name=Asha%20Rao"
                + "&email=asha%40mail.example&amount=NDk5&return_url=https%3A%2F%2Fapp.example%2Frazorpay-callback",
                web(start()).getLastLoadedUrl());
    }

    @Test
    public void successCallbackRecordsTheRazorpayPaymentId() throws Exception {
        RazorPayActivity screen = start();
        // The payment id is taken from the razorpay_payment_id parameter.
        assertTrue(navigate(screen, "https://app.example/razorpay-callback?status=success&razorpay_payment_id=pay_1"));
        assertEquals("pay_1", recordedPayment(screen));
    }

    @Test
    public void failedCallbackShowsPaymentFailed() {
        RazorPayActivity screen = start();
        assertTrue(navigate(screen, "https://app.example/razorpay-callback?status=failed"));
        // A failed status is expected to show razor_payment_error_1 as the title and
        // payment_failed as the message, and to record nothing.
        assertEquals(screen.getString(R.string.razor_payment_error_1), dialogText(R.id.alertTitle));
        assertEquals(screen.getString(R.string.payment_failed), dialogText(android.R.id.message));
        assertTrue(server.purchases.isEmpty());
    }

    @Test
    public void pageReportsSuccessOrFailureThroughTheBridge() throws Exception {
        RazorPayActivity screen = start();
        page(screen).onPaymentFailure("Card declined");
        assertEquals("Card declined", dialogText(android.R.id.message));
        // A failure reported first does not block a later success, which still records pay_2.
        page(screen).onPaymentSuccess("pay_2", "order_1", "signature");
        assertEquals("pay_2", recordedPayment(screen));
    }

    @Test
    public void intentLinkStartsNoNamedComponentAndSuccessRecordsItsTxnId() throws Exception {
        RazorPayActivity screen = start();
        page(screen).openUpiIntent("intent://pay?pa=shop@bank#Intent;scheme=upi;component=in.bank.upi/.PayActivity;end");
        // Peeking leaves the started intent queued so that answer can still take it.
        assertNull(shadowOf(screen).peekNextStartedActivityForResult().intent.getComponent());
        // The status here is lowercase, so the screen must accept status=success.
        answer(screen, Activity.RESULT_OK, new Intent().putExtra("response", "status=success&txnId=T9"));
        assertEquals("T9", recordedPayment(screen));
    }

    @Test
    public void upiAppFailureOrNoClearAnswer() throws Exception {
        RazorPayActivity screen = start();
        navigate(screen, "upi://pay?pa=shop@bank");
        answer(screen, Activity.RESULT_CANCELED, new Intent().putExtra("response", "status=failure"));
        assertEquals(screen.getString(R.string.payment_failed), dialogText(android.R.id.message));

        int[] codes = {Activity.RESULT_CANCELED, Activity.RESULT_OK, Activity.RESULT_OK};
        Intent[] unclear = {null, null, new Intent()};
        for (int i = 0; i < codes.length; i++) {
            navigate(screen, "upi://pay?pa=shop@bank");
            // Clearing toasts first means the check sees only this round's toast.
            ShadowToast.reset();
            // The three unclear answers are a cancel with no data, OK with no data, and OK with an
            // empty intent. Each is expected to show the verifying toast.
            answer(screen, codes[i], unclear[i]);
            assertEquals("Verifying payment status, please wait...", ShadowToast.getTextOfLatestToast());
        }
        assertStaysOpenWithNothingRecorded(screen);
    }
}
