/*
 * Makes sure a push registration token is stored in the "reg_status" preferences, registering with
 * PushService only when no token is saved yet, and sets the "status" flag to true.
 */
package com.soldanix.app.PushNotifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldanix.stubs.push.PushService;

public class NotificationMainClass {
    private static final String PREFS = "reg_status";
    private static final String KEY_TOKEN = "registration_id";

    public void notificationCall(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = getRegistrationId(ctx);
        // An empty string is getRegistrationId's default, so it means no token has been saved.
        if (token.length() == 0) {
            token = PushService.register(ctx);
        }
        prefs.edit().putString(KEY_TOKEN, token).putBoolean("status", true).commit();
    }

    public String getRegistrationId(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, "");
    }
}
