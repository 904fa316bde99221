/*
 * Stand-in for the C2DM push client library's receiving service, which no registry serves: it
 * hands the intents that the push service delivers to the subclass.
 */
package com.google.android.c2dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends Service {
    static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

    /** The sender is named again in each request to the push service, not here. */
    public C2DMBaseReceiver(String senderId) {
    }

    public void onRegistered(Context context, String registrationId) throws IOException {
    }

    public void onUnregistered(Context context) {
    }

    public abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    /**
     * Here intents are handled on the main thread as they arrive, whereas the library's receiver
     * is an IntentService that handles them one at a time on a worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (REGISTRATION_CALLBACK_INTENT.equals(action)) {
            handleRegistration(intent);
        } else if (C2DM_INTENT.equals(action)) {
            onMessage(this, intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void handleRegistration(Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        if (error != null) {
            onError(this, error);
        } else if (intent.getStringExtra("unregistered") != null) {
            C2DMessaging.setRegistrationId(this, "");
            onUnregistered(this);
        } else if (registrationId != null) {
            C2DMessaging.setRegistrationId(this, registrationId);
            try {
                onRegistered(this, registrationId);
            } catch (IOException e) {
                Log.e("C2DMBaseReceiver", "onRegistered failed", e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
