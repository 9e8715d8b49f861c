/*
 * Checks what the user sees when the server does not record a purchase. Each case pays through a
 * Paytm callback, waits for Transaction to close the screen, and then expects RESULT_CANCELED, a
 * given toast and no stored purchase.
 */
package com.example.yessma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TransactionTest extends ScreenTest {

    private void payAndAwaitClose(String expectedToast) throws Exception {
        PaytmWebActivity screen = start(PaytmWebActivity.class, "paytmRedirectUrl", "https://pay.example/paytm.php", "Paytm");
        navigate(screen, "https://payportal.example/paytm-callback/200/TXN1");
        awaitFinish(screen);
        assertTrue(screen.isFinishing());
        // The result stays RESULT_CANCELED because RESULT_OK is set only when the server answers
        // with success true.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
        assertTrue(server.purchases.isEmpty());
    }

    @Test
    public void serverRefusesAPurchaseWithNoSignedInUser() throws Exception {
        // With user_id removed, getSignedInUserId returns "", and the local server answers with
        // this refusal as its msg, which becomes the toast.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).edit().remove("user_id").commit();
        payAndAwaitClose("No user is signed in");
    }

    @Test
    public void noAnswerFromTheServerToastsPaymentFailed() throws Exception {
        // A stopped server makes the connection fail, so Transaction falls back to payment_failed.
        server.stop();
        payAndAwaitClose(MyApplication.getInstance().getString(R.string.payment_failed));
    }
}
