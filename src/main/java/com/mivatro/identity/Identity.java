/*
 * Answers integer-keyed identity queries for the running app: device and install identifiers,
 * Build fields, package version data, a stored referrer and an attribution ID read from another
 * app's content provider. IdentityGetString sends each identifier to a private getter and passes
 * most results through filter, so placeholder values come back as null. It logs any Throwable and
 * returns null instead of throwing. The two integer keys go through IdentityGetInt. All system
 * services are reached through the application context of LoaderAPI.getActivity().
 */
package com.mivatro.identity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build.VERSION_CODES;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.security.MessageDigest;
import java.util.UUID;

public class Identity implements IdentityType {
	public static final String FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME = "aid";
	public static final Uri FACEBOOK_ATTRIBUTION_ID_CONTENT_URI =
		Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

	/**
	 * This is built when Identity is constructed, so LoaderAPI.getActivity() must already return
	 * an activity at that point.
	 */
	private UserPreferences prefs = new UserPreferences(getContext());
	
	@Override
	public String IdentityGetString(int identifier) {
		try {
			switch (identifier) {
			case IDENTITY_ANDROID_TELEPHONY_DEVICE_ID : return filter(getHardwareUDID());
			case IDENTITY_ANDROID_WIFI_MAC_ADDRESS : return filter(getMacAddress());
			case IDENTITY_ANDROID_WIFI_ODIN : return filter(getODIN());
			case IDENTITY_ANDROID_MANIFEST_VERSION_NAME : return filter(getPackageInfo(0).versionName);
			case IDENTITY_RANDOM_ID : return filter(generateID());
			// The first non-null source wins, in this order: the stored generated ID, the Settings
			// Android ID, the telephony device ID, then a freshly generated ID that is also saved.
			// Generation therefore runs only when all three earlier sources yield null.
			case IDENTITY_DEVICE_ID : case IDENTITY_PGID : return firstValid(
				IDENTITY_ANDROID_SETTINGS_SAVED_ID,IDENTITY_ANDROID_SETTINGS_ANDROID_ID,IDENTITY_ANDROID_TELEPHONY_DEVICE_ID,IDENTITY_ANDROID_SETTINGS_GENERATE_ID
			);
			case IDENTITY_ANDROID_MANIFEST_PACKAGE_NAME : return getContext().getPackageName();
			// Each Build case is gated on the API level that introduced the field. BASE always
			// passes, so those fields are read on every device.
			case IDENTITY_ANDROID_BUILD_BOARD : return isSDK(VERSION_CODES.BASE)?filter(android.os.Build.BOARD):null;
			case IDENTITY_ANDROID_BUILD_BOOTLOADER : return isSDK(VERSION_CODES.FROYO)?filter(android.os.Build.BOOTLOADER):null;
			case IDENTITY_ANDROID_BUILD_BRAND : return isSDK(VERSION_CODES.BASE)?filter(android.os.Build.BRAND):null;
			case IDENTITY_ANDROID_BUILD_CPU_ABI : return isSDK(VERSION_CODES.DONUT)?filter(android.os.Build.CPU_ABI):null;
			case IDENTITY_ANDROID_BUILD_CPU_ABI2 : return isSDK(VERSION_CODES.FROYO)?filter(android.os.Build.CPU_ABI2):null;
			case IDENTITY_ANDROID_BUILD_DEVICE : return isSDK(VERSION_CODES.BASE)?filter(android.os.Build.DEVICE):null;
			case IDENTITY_ANDROID_BUILD_DISPLAY : return isSDK(VERSION_CODES.CUPCAKE)?filter(android.os.Build.DISPLAY):null;
			case IDENTITY_ANDROID_BUILD_FINGERPRINT : return isSDK(VERSION_CODES.BASE)?filter(android.os.Build.FINGERPRINT):null;
			case IDENTITY_ANDROID_BUILD_HARDWARE : return isSDK(VERSION_CODES.FROYO)?filter(android.os.Build.HARDWARE):null;
			case IDENTITY_ANDROID_BUILD_HOST : return isSDK(VERSION_CODES.BASE)?filter(android.os.Build.HOST):null;
			case IDENTITY_ANDROID_BUILD_ID : return isSDK(VERSION_CODES.BASE)?filter(android.os.Build.ID):null;
			case IDENTITY_ANDROID_BUILD_MANUFACTURER : return isSDK(VERSION_CODES.DONUT)?filter(android.os.Build.MANUFACTURER):null;
			case IDENTITY_ANDROID_BUILD_MODEL : return isSDK(VERSION_CODES.BASE)?filter(android.os.Build.MODEL):null;
			case IDENTITY_ANDROID_BUILD_PRODUCT : return isSDK(VERSION_CODES.BASE)?filter(android.os.Build.PRODUCT):null;
			// The radio version needs FROYO. From ICE_CREAM_SANDWICH on it comes from
			// getRadioVersion(); below that it comes from the RADIO field.
			case IDENTITY_ANDROID_BUILD_RADIO : return isSDK(VERSION_CODES.FROYO)?(isSDK(VERSION_CODES.ICE_CREAM_SANDWICH)?filter(android.os.Build.getRadioVersion()):filter(android.os.Build.RADIO)):null;
			case IDENTITY_ANDROID_BUILD_SERIAL : return isSDK(VERSION_CODES.GINGERBREAD)?filter(android.os.Build.SERIAL):null;
			case IDENTITY_ANDROID_BUILD_TAGS : return isSDK(VERSION_CODES.BASE)?filter(android.os.Build.TAGS):null;
			case IDENTITY_ANDROID_BUILD_TYPE : return isSDK(VERSION_CODES.BASE)?filter(android.os.Build.TYPE):null;
			case IDENTITY_ANDROID_BUILD_USER : return isSDK(VERSION_CODES.BASE)?filter(android.os.Build.USER):null;
			case IDENTITY_ANDROID_BUILD_VERSION_CODENAME : return isSDK(VERSION_CODES.DONUT)?filter(android.os.Build.VERSION.CODENAME):null;
			case IDENTITY_ANDROID_BUILD_VERSION_INCREMENTAL : return isSDK(VERSION_CODES.BASE)?filter(android.os.Build.VERSION.INCREMENTAL):null;
			case IDENTITY_ANDROID_BUILD_VERSION_RELEASE : return isSDK(VERSION_CODES.BASE)?filter(android.os.Build.VERSION.RELEASE):null;
			case IDENTITY_ANDROID_BUILD_VERSION_SDK : return isSDK(VERSION_CODES.BASE)?filter(android.os.Build.VERSION.SDK):null;
			// Both integer keys reuse IdentityGetInt, where 0 signals failure, so 0 maps to null.
			// For example, a versionCode of 12 is returned as "12".
			case IDENTITY_ANDROID_BUILD_VERSION_SDK_INT : case IDENTITY_ANDROID_MANIFEST_VERSION_CODE : {
				int n = IdentityGetInt(identifier);
				return n==0?null:String.valueOf(n);
			}
			case IDENTITY_ANDROID_SETTINGS_ANDROID_ID : return filter(getAndroidID());
			case IDENTITY_ANDROID_SETTINGS_SAVED_ID : return filter(prefs.readGeneratedUDID());
			case IDENTITY_ANDROID_SETTINGS_GENERATE_ID : return filter(generateAndSaveID());
			case IDENTITY_ANDROID_PLAY_REFERRER : return filter(prefs.readReferrerUrl());
			// Unlike most cases, this value is not passed through filter.
			case IDENTITY_FACEBOOK_ATTRIBUTION_ID : return getFacebookAttributionId();
			default : return null;
			}
		}
		catch (Throwable e) { 
			// Any failure, such as a missing permission or a null system service, ends here, and
			// the method falls through to return null.
			Log.d("getIdentifier","identifier="+identifier,e); 
		}
		return null;
	}
	
	/**
	 * Later identifiers, including ones with side effects such as generating and saving an ID, are
	 * queried only after every earlier one returned null.
	 */
	private String firstValid(int ... identifiers) {
		for (int identifier : identifiers) {
			String value=IdentityGetString(identifier);
			if (value!=null) return value;
		}
		return null;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public int IdentityGetInt(int identifier) {
		try {
			switch (identifier) {
			case IDENTITY_ANDROID_BUILD_VERSION_SDK_INT : return isSDK(VERSION_CODES.DONUT)?android.os.Build.VERSION.SDK_INT:VERSION_CODES.BASE; // fake API level 1 for pre-Donut
			case IDENTITY_ANDROID_MANIFEST_VERSION_CODE : return getPackageInfo(0).versionCode;
			}
		}
		catch (Throwable e) { 
			Log.e("IdentityGetInt", e.toString(), e);
		}
		// The method reaches this point for any identifier other than the two handled ones, and
		// after any exception, so 0 means "no value".
		return 0;
	}

	private String filter(String value) {
		if (value==null) return null;
		// The pattern must match the whole string and is case-sensitive. "null", "unknown", the
		// listed literal and strings made only of zeros (including the empty string) become null,
		// while "Unknown" passes through unchanged.
		if (value.matches("(null|unknown|9774d56d682e549c|0*)")) return null;
		return value;
	}
	
	/**
	 * NameNotFoundException is not handled here and reaches the catch block of IdentityGetString
	 * or IdentityGetInt.
	 */
	private PackageInfo getPackageInfo(int flags) throws PackageManager.NameNotFoundException {
		Context context=getContext();
	    PackageManager manager = context.getPackageManager();
		return manager.getPackageInfo(context.getPackageName(), flags);
	}

	private String getHardwareUDID() {
		TelephonyManager telMgr = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr==null?null:telMgr.getDeviceId();
	}
	
	private String getAndroidID() {
        return Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
	}
	
	private String generateID() {
		// The result is 34 characters: the prefix ff followed by the 32 hex digits of a random
		// UUID with its hyphens removed.
		return "ff"+UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Each call makes a new ID and hands it to prefs via updateGeneratedUDID.
	 */
	private String generateAndSaveID() {
		String newid = generateID(); 
		prefs.updateGeneratedUDID(newid);
		return newid;
	}

	private String getRawMacAddress() {
        WifiManager wifiMgr = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        return wifiInfo.getMacAddress();
	}

	private String getMacAddress() {
		return getStrippedMacAddress(getRawMacAddress());
	}

	private String getStrippedMacAddress(String rawMac) {
		// Only colons are removed, so 01:23:45:67:89:ab becomes 0123456789ab, and a null address
		// stays null.
		return rawMac==null?null:rawMac.replace(":", "");
	}

	/**
	 * The ISO-8859-1 bytes of the text are hashed with SHA-1, and the 20-byte digest becomes 40
	 * lowercase hex digits. Null input gives null. Any exception is logged and also gives null.
	 */
	private String SHA1(String text) {
		String sha1 = null;
		if (text==null) return null;
	    try {
	        MessageDigest crypt = MessageDigest.getInstance("SHA-1");
	        crypt.update(text.getBytes("iso-8859-1"), 0, text.length());
	        sha1 = convertToHex(crypt.digest());
	    } catch (Exception e) {
	        Log.i("Identifiers","Error generating SHA-1: ", e);
	    }
	    return sha1;
	}

	public String getODIN() {
		return SHA1(getAndroidID());
	}

	private String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			// Each byte is written high nibble first. The shift plus the mask keeps the nibble in
			// 0..15 even for negative bytes: (byte)0xF0 gives 15, then 0, written as "f0".
			int halfByte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfByte) && (halfByte <= 9))
					buf.append((char) ('0' + halfByte));
				else
					buf.append((char) ('a' + (halfByte - 10)));

				halfByte = data[i] & 0x0F;

			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	
	private Context getContext() {
		return LoaderAPI.getActivity().getApplicationContext();
	}
	
	private boolean isSDK(int expected) {
		try {
			// BASE short-circuits to true without reading SDK_INT. Otherwise the device level must
			// reach the requested one: level 8 passes a DONUT check but fails a GINGERBREAD check.
			return expected==VERSION_CODES.BASE||android.os.Build.VERSION.SDK_INT>=expected;
		}
		catch (Throwable e) {
			// SDK_INT is unavailable, so assume API level 1
			return VERSION_CODES.BASE>=expected;
		}
	}

	public String getFacebookAttributionId() {
		Uri uri = FACEBOOK_ATTRIBUTION_ID_CONTENT_URI;
		String [] projection = {FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME};
		ContentResolver resolver = getContext().getContentResolver();
		// A null cursor (no such provider) or an empty result gives null. Otherwise the aid column
		// of the first row is returned, and finally closes the cursor on every path.
		Cursor c = resolver.query(uri, projection, null, null, null);
		if (c==null) return null;
		try {
			if (!c.moveToFirst()) return null;
			return c.getString(c.getColumnIndex(FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME));
		}
		finally {
			c.close();
		}
	}
}
