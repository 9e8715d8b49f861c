/*
 * Checks that the is_rtl preference flips a payment screen's layout direction: a screen started
 * before the preference is set is left to right, and one started after it is set is right to left.
 */
package com.example.yessma;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;

public class IsRTLTest extends ScreenTest {

    private int layoutDirection() {
        return start(RazorPayActivity.class, "razorPayRedirectUrl", null, "Razorpay").getWindow().getDecorView().getLayoutDirection();
    }

    @Test
    public void rightToLeftSettingLaysTheScreenOutRightToLeft() {
        assertEquals(View.LAYOUT_DIRECTION_LTR, layoutDirection());
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).edit().putBoolean("is_rtl", true).commit();
        assertEquals(View.LAYOUT_DIRECTION_RTL, layoutDirection());
    }
}
