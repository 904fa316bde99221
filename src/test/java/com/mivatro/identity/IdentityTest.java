/*
 * Tests Identity, which answers each IdentityType identifier with a string or an int. The values
 * come through the application from telephony, the Android ID setting, package info, a content
 * provider, the install-referrer broadcast, and a generated ID that Identity saves. Each test sets
 * one source through Robolectric, and sharing the package lets the test name Identity and
 * IdentityType without imports. Unknown identifiers give null or 0, and filtered values read as
 * null.
 */
package com.mivatro.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    private Application app;
    private Identity identity;

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(LoaderActivity.class).setup().get().getApplication();
        identity = new Identity();
    }

    /**
     * Writes the secure setting that the Android ID identifiers read back.
     */
    private void setAndroidId(String value) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, value);
    }

    @Test
    public void everyIdentifierReadsItsValue() {
        setAndroidId("5a1c0ffee0ddba11");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony shadow supplies the device id that is returned for IMEI.
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", identity.IdentityGetString(IdentityType.IDENTITY_IMEI));
        assertEquals("020000000000", identity.IdentityGetString(IdentityType.IDENTITY_MAC_ADDRESS));
        assertEquals("9739303fb82707560ba8c8b67209bcef3b3e0a6e", identity.IdentityGetString(IdentityType.IDENTITY_ODIN));
        assertEquals("1.0", identity.IdentityGetString(IdentityType.IDENTITY_VERSION_NUMBER));
        // A random ID is "ff" plus 32 hex digits and is new on each read, as the last test shows.
        assertTrue(identity.IdentityGetString(IdentityType.IDENTITY_RANDOM_ID).matches("ff[0-9a-f]{32}"));
        assertEquals(app.getPackageName(), identity.IdentityGetString(IdentityType.IDENTITY_BUNDLE_ID));
        assertEquals(Build.MODEL, identity.IdentityGetString(IdentityType.IDENTITY_ANDROID_BUILD_MODEL));
        assertEquals(Build.VERSION.RELEASE, identity.IdentityGetString(IdentityType.IDENTITY_ANDROID_BUILD_VERSION_RELEASE));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), identity.IdentityGetString(IdentityType.IDENTITY_ANDROID_BUILD_VERSION_SDK_INT));
        assertEquals("5a1c0ffee0ddba11", identity.IdentityGetString(IdentityType.IDENTITY_ANDROID_SETTINGS_ANDROID_ID));
        // The version code reads as "1" through the string call and 1 through the int call, and
        // SDK_INT does the same.
        assertEquals("1", identity.IdentityGetString(IdentityType.IDENTITY_ANDROID_MANIFEST_VERSION_CODE));
        assertEquals(Build.VERSION.SDK_INT, identity.IdentityGetInt(IdentityType.IDENTITY_ANDROID_BUILD_VERSION_SDK_INT));
        assertEquals(1, identity.IdentityGetInt(IdentityType.IDENTITY_ANDROID_MANIFEST_VERSION_CODE));
        // An identifier that no case handles gives null from the string call and 0 from the int
        // call.
        assertNull(identity.IdentityGetString(999));
        assertEquals(0, identity.IdentityGetInt(999));
    }

    @Test
    public void facebookAttributionIdComesFromItsProvider() {
        // The value is null until a provider answers at the attribution authority. After that, the
        // first column of the first row is returned.
        assertNull(identity.IdentityGetString(IdentityType.IDENTITY_FACEBOOK_ATTRIBUTION_ID));
        Robolectric.setupContentProvider(AttributionProvider.class, "com.facebook.katana.provider.AttributionIdProvider");
        assertEquals("fb-aid-1", identity.IdentityGetString(IdentityType.IDENTITY_FACEBOOK_ATTRIBUTION_ID));
    }

    @Test
    public void installReferrerIsStoredAndRead() {
        assertNull(identity.IdentityGetString(IdentityType.IDENTITY_ANDROID_PLAY_REFERRER));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        // The referrer is stored only once the main looper has run the broadcast's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=test", identity.IdentityGetString(IdentityType.IDENTITY_ANDROID_PLAY_REFERRER));
    }

    @Test
    public void placeholderValuesAreFilteredOut() {
        // Each listed value, including the empty string, must read as null. The value itself is
        // the assertion message, so a failure names it.
        for (String placeholder : new String[] {"9774d56d682e549c", "0000000000000000", "", "unknown", "null"}) {
            setAndroidId(placeholder);
            assertNull(placeholder, identity.IdentityGetString(IdentityType.IDENTITY_ANDROID_SETTINGS_ANDROID_ID));
        }
    }

    @Test
    public void deviceIdPrefersTheSavedIdThenTheAndroidId() {
        // With only the Android ID set, DEVICE_ID returns it. Once GENERATE_ID has made an ID,
        // DEVICE_ID and PGID return that ID instead, so a saved ID wins over the Android ID.
        setAndroidId("5a1c0ffee0ddba11");
        assertEquals("5a1c0ffee0ddba11", identity.IdentityGetString(IdentityType.IDENTITY_DEVICE_ID));
        String generated = identity.IdentityGetString(IdentityType.IDENTITY_ANDROID_SETTINGS_GENERATE_ID);
        assertEquals(generated, identity.IdentityGetString(IdentityType.IDENTITY_DEVICE_ID));
        assertEquals(generated, identity.IdentityGetString(IdentityType.IDENTITY_PGID));
    }

    @Test
    public void deviceIdWithNothingToReadIsGeneratedOnceAndKept() {
        // With no Android ID and nothing saved, DEVICE_ID generates an ID and saves it, so
        // SAVED_ID and a new Identity return the same value. RANDOM_ID still yields a different
        // one.
        assertNull(identity.IdentityGetString(IdentityType.IDENTITY_ANDROID_SETTINGS_SAVED_ID));
        String first = identity.IdentityGetString(IdentityType.IDENTITY_DEVICE_ID);
        assertTrue(first.matches("ff[0-9a-f]{32}"));
        assertEquals(first, identity.IdentityGetString(IdentityType.IDENTITY_ANDROID_SETTINGS_SAVED_ID));
        assertEquals(first, new Identity().IdentityGetString(IdentityType.IDENTITY_DEVICE_ID));
        assertNotEquals(first, identity.IdentityGetString(IdentityType.IDENTITY_RANDOM_ID));
    }

    /**
     * Answers every query with one row holding "fb-aid-1". MatrixCursor.addRow needs the row
     * length to match the projection, so only one-column queries succeed.
     */
    public static class AttributionProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"fb-aid-1"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Inserts, deletes and updates change nothing and say so by returning null or 0.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
