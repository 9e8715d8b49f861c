package com.example.yessma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.Shadows;

public class PaytmWebActivityTest extends ScreenTest {

    @Test
    public void checkoutCarriesTheUserAndTheAmount() {
        PaytmWebActivity screen = start(PaytmWebActivity.class, "paytmRedirectUrl", "https://pay.example/paytm.php", "Paytm");
        String url = web(screen).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://pay.example/paytm.php?mob=9876543210&name=Asha%20Rao&email=asha%40mail.example&amount="
                + Base64.encodeToString("499".getBytes(), Base64.NO_WRAP)));
    }

    @Test
    public void callbackRecordsThePurchase() throws Exception {
        PaytmWebActivity screen = start(PaytmWebActivity.class, "paytmRedirectUrl", "https://pay.example/paytm.php", "Paytm");
        assertTrue(navigate(screen, "https://payportal.example/paytm-callback/200/TXN1"));
        assertEquals("TXN1", purchase(screen).get("payment_id"));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
    }
}
