/*
 * Keeps two strings, a referrer and a generated id, in a private SharedPreferences file named
 * after the app package plus a .identity suffix. The file handle is opened lazily on first use and
 * then reused. Reads and updates all go through readPref and updatePref, which log failures
 * instead of throwing. A broken store therefore reads as null, and a failed write is lost without
 * an exception.
 */
package com.mivatro.identity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * A wrapper for {@link SharedPreferences} containing the unique key generated
 * for the user, if one was generated and any referrer URL passed to this app
 * as a result of an {@link InstallReferrer InstallReferrer} receiving the
 * INSTALL_REFERRER intent.
 */
public class UserPreferences {
    public static final String PREF_REFERRER = "Referrer";
    public static final String PREF_GENERATED_UDID = "GeneratedUDID";
    public static final String INTENT_KEY_REFERRER = "referrer";

    private static final String LOG_TAG = "UserPreferences";
    protected final Context context;

    public UserPreferences(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences;

    /**
     * Opens the file through the application context, so every wrapper reaches one shared file.
     * For example, package a.b gives the file a.b.identity.
     */
    protected SharedPreferences getPreferences() {
        if (preferences == null) {
            String fileName = String.format("%s.identity", context.getPackageName());
            preferences = context.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        }

        return preferences;
    }

    /**
     * Returns null both when the key is absent and when reading throws.
     */
    private String readPref(String key) {
        String result = null;

        try {
            result = getPreferences().getString(key, null);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "error trying to read key '" + key + "'", e);
        }

        return result;
    }

    private void updatePref(String key, String value) {
        try {
            SharedPreferences.Editor edit = getPreferences().edit();
            edit.putString(key, value);
            // commit writes synchronously, so the value is stored by the time this returns unless
            // an error was logged.
            edit.commit();
        } catch (Throwable t) {
            Log.e(LOG_TAG, "error trying to save key '" + key + "' and value '" + value + "'", t);
        }
    }

    /**
     * Unlike the two helpers above, this does not catch errors, so they reach the caller.
     */
    private void deletePref(String key) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.remove(key);
        edit.commit();
    }

    // ReferrerUrl
    // -----------------------------------------------------------------------------------------------------------------

    public String readReferrerUrl() {
        return readPref(PREF_REFERRER);
    }

    public void updateReferrerUrl(Intent intent) {
        // A broadcast without the referrer extra passes null as the value.
        updatePref(PREF_REFERRER, intent.getStringExtra(INTENT_KEY_REFERRER));
    }

    // GeneratedUDID
    // -----------------------------------------------------------------------------------------------------------------

    public String readGeneratedUDID() {
        return readPref(PREF_GENERATED_UDID);
    }

    public void updateGeneratedUDID(String generatedUDID) {
        updatePref(PREF_GENERATED_UDID, generatedUDID);
    }

}
