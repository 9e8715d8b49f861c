/*
 * Gives app-wide access to the signed-in user's saved details, each read by key from the default
 * shared preferences, through a static instance that is set when the application starts.
 */
package com.example.yessma;

import android.app.Application;
import android.preference.PreferenceManager;

public class MyApplication extends Application {

    private static MyApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * Returns null if called before onCreate has run; after that it is the Application object the
     * platform created.
     */
    public static MyApplication getInstance() {
        return mInstance;
    }

    // The signed-in user, saved by the sign-in screen; "" where none is saved
    public String getSignedInUserId() {
        return getUser("user_id");
    }

    public String getUserName() {
        return getUser("user_name");
    }

    public String getUserEmail() {
        return getUser("user_email");
    }

    public String getUserPhone() {
        return getUser("user_phone");
    }

    private String getUser(String key) {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(key, "");
    }
}
