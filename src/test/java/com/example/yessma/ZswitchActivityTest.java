/*
 * Checks the screen shared by the PayPal, Cashfree and Zswitch gateways. It covers the
 * gateway-specific return_url on the checkout address, the token-error dialog, and success, failed
 * and pending callbacks. It also covers the UPI app sheet and the system chooser, intent links,
 * and how UPI app answers either close the screen or make the page check the payment again.
 */
package com.example.yessma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ZswitchActivityTest extends ScreenTest {

    private static final String UPI_LINK = "upi://pay?pa=a@b&pn=Shop&am=10";

    private ZswitchActivity start(String gateway) {
        return start(ZswitchActivity.class, "zswitchRedirectUrl", "https://pay.example/zswitch.php", gateway);
    }

    private static void installUpiApp(Activity screen) {
        ResolveInfo app = new ResolveInfo();
        app.nonLocalizedLabel = "Bank UPI";
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "in.bank.upi";
        app.activityInfo.name = "in.bank.upi.PayActivity";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "in.bank.upi";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), app);
    }

    @Test
    public void checkoutReturnsToTheGatewaysPage() {
        // This checkout also carries plan_name, plan_id and user_id; only the return_url path
        // differs between gateways.
        String start = "https://pay.example/zswitch.php?mob=9876543210&name=Asha%20Rao&email=asha%40mail.example"
                + "&amount=NDk5&plan_name=Gold&plan_id=p3&user_id=u7&return_url=https%3A%2F%2Fshop.example%2F";
        assertEquals(start + "paypal_success%2F", web(start("PayPal")).getLastLoadedUrl());
        assertEquals(start + "cashfree%2Fsuccess", web(start("Cashfree")).getLastLoadedUrl());
        assertEquals(start + "zwitch-callback", web(start("Zswitch")).getLastLoadedUrl());
    }

    @Test
    public void noCheckoutAddressShowsTheTokenErrorUnderTheGateway() {
        // An empty address, like a null one, is expected to show the token error, here titled with
        // the gateway name.
        ZswitchActivity screen = start(ZswitchActivity.class, "zswitchRedirectUrl", "", "Cashfree");
        assertEquals("Cashfree", dialogText(R.id.alertTitle));
        assertEquals(screen.getString(R.string.payment_token_error), dialogText(android.R.id.message));
    }

    @Test
    public void successCallbackRecordsThePaymentOnce() throws Exception {
        ZswitchActivity screen = start("Zswitch");
        assertTrue(navigate(screen, "https://shop.example/zwitch-callback?status=success&payment_id=P1"));
        // The callback is sent twice, yet recordedPayment demands exactly one stored purchase.
        navigate(screen, "https://shop.example/zwitch-callback?status=success&payment_id=P1");
        assertEquals("P1", recordedPayment(screen));
    }

    @Test
    public void failedOrPendingCallbackShowsPaymentFailed() {
        ZswitchActivity screen = start("Zswitch");
        // A pending status, even one with a payment id, is expected to show payment_failed like a
        // failure.
        for (String status : new String[] {"status=failed", "status=pending&payment_id=P2"}) {
            navigate(screen, "https://shop.example/zwitch-callback?" + status);
            assertEquals(screen.getString(R.string.payment_failed), dialogText(android.R.id.message));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertTrue(server.purchases.isEmpty());
    }

    @Test
    public void upiChooserListsTheInstalledAppAndStartsIt() {
        ZswitchActivity screen = start("Zswitch");
        installUpiApp(screen);
        assertTrue(navigate(screen, UPI_LINK));
        // The title is expected to be built from the planPrice and planCurrency extras.
        assertEquals("Pay 499 INR via UPI", dialogText(R.id.tvSheetTitle));
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView apps = sheet.findViewById(R.id.rvUpiApps);
        assertEquals(1, apps.getChildCount());
        assertEquals("Bank UPI", ((TextView) apps.getChildAt(0).findViewById(R.id.tvUpiName)).getText().toString());

        apps.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        assertEquals("in.bank.upi", started.intent.getPackage());
        // The link is expected to be rebuilt: the @ in pa becomes %40 and cu=INR is appended.
        assertEquals(Uri.parse("upi://pay?pa=a%40b&pn=Shop&am=10&cu=INR"), started.intent.getData());
        ShadowLooper.idleMainLooper();
        // The sheet closes once the posted dismissal has run.
        assertFalse(sheet.isShowing());
    }

    @Test
    public void moreUpiAppsOrNoneInstalledOpensTheSystemChooser() {
        ZswitchActivity screen = start("Zswitch");
        navigate(screen, UPI_LINK);
        // With no UPI app installed, the screen is expected to go straight to the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        installUpiApp(screen);
        navigate(screen, UPI_LINK);
        ShadowLooper.idleMainLooper();
        // With one app installed, the sheet's more row opens the chooser, which wraps the rebuilt
        // link in EXTRA_INTENT.
        ShadowDialog.getLatestDialog().findViewById(R.id.lytMoreUpi).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("upi://pay?pa=a%40b&pn=Shop&am=10&cu=INR"),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }

    @Test
    public void intentLinkStartsNoNamedComponentAndSuccessRecordsItsTxnId() throws Exception {
        ZswitchActivity screen = start("Zswitch");
        navigate(screen, "intent://pay?pa=a@b#Intent;scheme=upi;component=in.bank.upi/.PayActivity;end");
        Intent started = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Uri.parse("upi://pay?pa=a@b"), started.getData());
        assertNull(started.getComponent());
        answer(screen, Activity.RESULT_OK, new Intent().putExtra("response", "Status=SUCCESS&txnId=Z1"));
        assertEquals("Z1", recordedPayment(screen));
    }

    @Test
    public void upiAppFailureClosesAndNoClearAnswerRechecksThePage() {
        ZswitchActivity screen = start("Zswitch");
        int[] codes = {Activity.RESULT_CANCELED, Activity.RESULT_OK, Activity.RESULT_OK};
        // The third unclear answer reports SUBMITTED, which is neither success nor failure.
        Intent[] unclear = {null, null, new Intent().putExtra("response", "Status=SUBMITTED&txnId=Z2")};
        for (int i = 0; i < codes.length; i++) {
            // Firing progress 100 makes the last evaluated script the shareQRCode one, so a
            // checkPaymentStatus left over from the previous round cannot pass the later check.
            web(screen).getWebChromeClient().onProgressChanged(screen.findViewById(R.id.webView), 100);
            assertTrue(web(screen).getLastEvaluatedJavascript().contains("shareQRCode"));
            navigate(screen, UPI_LINK);
            answer(screen, codes[i], unclear[i]);
            assertTrue(web(screen).getLastEvaluatedJavascript().contains("checkPaymentStatus"));
            assertFalse(screen.isFinishing());
        }

        // A failure is expected to be recognised both as a top-level Status extra and inside the
        // response text.
        for (Intent failure : new Intent[] {new Intent().putExtra("Status", "FAILURE"),
                new Intent().putExtra("response", "Status=FAILURE&responseCode=01")}) {
            // Each failure finishes its screen, so every case starts a fresh one.
            screen = start("Zswitch");
            navigate(screen, UPI_LINK);
            answer(screen, Activity.RESULT_OK, failure);
            assertEquals(screen.getString(R.string.payment_cancel), ShadowToast.getTextOfLatestToast());
            assertTrue(screen.isFinishing());
        }
        assertTrue(server.purchases.isEmpty());
    }

    @Test
    public void backGoesBackInThePageThenCloses() {
        assertBackGoesBackInThePageThenCloses(start("Zswitch"));
    }
}
