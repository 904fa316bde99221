/*
 * Stand-in for the C2DM push client library, which no registry serves; the push service itself
 * can't be had here, so a registration request goes out and nothing answers it.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class C2DMessaging {
    static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
    private static final String PREFERENCES = "com.google.android.c2dm";
    private static final String REGISTRATION_ID = "registration_id";

    /** Asks the push service for a registration id, which arrives later as a REGISTRATION intent. */
    public static void register(Context context, String senderId) {
        Intent request = new Intent(REQUEST_REGISTRATION_INTENT).setPackage(PUSH_SERVICE_PACKAGE);
        // Here the app is named by its package name string, whereas the library puts a
        // PendingIntent in the "app" extra for the push service.
        request.putExtra("app", context.getPackageName());
        request.putExtra("sender", senderId);
        context.startService(request);
    }

    /** The stored registration id, "" before one is stored. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
