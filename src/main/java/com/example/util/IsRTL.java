package com.example.util;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

public class IsRTL {

    // Lays the screen out right to left when the app's settings choose a right-to-left language
    public static void ifSupported(Activity activity) {
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_rtl", false)) {
            activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }
}
