/*
 * Receives an install-referrer broadcast, logs its referrer extra at debug level and saves that
 * extra through UserPreferences, so later readReferrerUrl calls return it.
 */
package com.mivatro.identity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles the INSTALL_REFERRER intent by logging the "referrer" extra and
 * storing it in {@link UserPreferences}.
 */
public class InstallReferrer extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("com.mivatro.identity.InstallReferrer", "INSTALL_REFERRER = " + intent.getStringExtra("referrer"));
        // A new wrapper for each broadcast is enough, because every instance opens the same
        // preferences file.
        new UserPreferences(context).updateReferrerUrl(intent);
    }
}
