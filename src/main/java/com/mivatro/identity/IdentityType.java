/*
 * Defines integer codes for kinds of identity values and two lookup methods that take one of those
 * codes. Generic codes sit in 1 to 8, Android Build fields in 101 to 135, settings and referrer
 * codes in the 200s, and the last two at 302 and 401. Several Android-specific names reuse a
 * generic value, so code that compares against the number cannot tell those pairs apart.
 */
package com.mivatro.identity;

/**
 * Numeric codes for the supported identity types.
 */
public interface IdentityType {

    /* Identities */
    public static final int IDENTITY_IMEI = 1;
    public static final int IDENTITY_MAC_ADDRESS = 2;
    public static final int IDENTITY_ODIN = 3;
    public static final int IDENTITY_VERSION_NUMBER = 4;
    public static final int IDENTITY_RANDOM_ID = 5;
    public static final int IDENTITY_DEVICE_ID = 6;
    public static final int IDENTITY_PGID = 7;
    public static final int IDENTITY_BUNDLE_ID = 8;

    /**
     * Build fields run from 101 to 119 in the listed order. The gap before 131 keeps the
     * VERSION-named group apart.
     */
    public static final int IDENTITY_ANDROID_BUILD_BOARD = 101;
    public static final int IDENTITY_ANDROID_BUILD_BOOTLOADER = 102;
    public static final int IDENTITY_ANDROID_BUILD_BRAND = 103;
    public static final int IDENTITY_ANDROID_BUILD_CPU_ABI = 104;
    public static final int IDENTITY_ANDROID_BUILD_CPU_ABI2 = 105;
    public static final int IDENTITY_ANDROID_BUILD_DEVICE = 106;
    public static final int IDENTITY_ANDROID_BUILD_DISPLAY = 107;
    public static final int IDENTITY_ANDROID_BUILD_FINGERPRINT = 108;
    public static final int IDENTITY_ANDROID_BUILD_HARDWARE = 109;
    public static final int IDENTITY_ANDROID_BUILD_HOST = 110;
    public static final int IDENTITY_ANDROID_BUILD_ID = 111;
    public static final int IDENTITY_ANDROID_BUILD_MANUFACTURER = 112;
    public static final int IDENTITY_ANDROID_BUILD_MODEL = 113;
    public static final int IDENTITY_ANDROID_BUILD_PRODUCT = 114;
    public static final int IDENTITY_ANDROID_BUILD_RADIO = 115;
    public static final int IDENTITY_ANDROID_BUILD_SERIAL = 116;
    public static final int IDENTITY_ANDROID_BUILD_TAGS = 117;
    public static final int IDENTITY_ANDROID_BUILD_TYPE = 118;
    public static final int IDENTITY_ANDROID_BUILD_USER = 119;
    public static final int IDENTITY_ANDROID_BUILD_VERSION_CODENAME = 131;
    public static final int IDENTITY_ANDROID_BUILD_VERSION_INCREMENTAL = 132;
    public static final int IDENTITY_ANDROID_BUILD_VERSION_RELEASE = 133;
    public static final int IDENTITY_ANDROID_BUILD_VERSION_SDK = 134;
    public static final int IDENTITY_ANDROID_BUILD_VERSION_SDK_INT = 135;
    /**
     * These five reuse generic values: 1 as IMEI, 2 as MAC address, 3 as ODIN, 4 as version number
     * and 8 as bundle id. Each pair is therefore the same code.
     */
    public static final int IDENTITY_ANDROID_TELEPHONY_DEVICE_ID = 1;
    public static final int IDENTITY_ANDROID_WIFI_MAC_ADDRESS = 2;
    public static final int IDENTITY_ANDROID_WIFI_ODIN = 3;
    public static final int IDENTITY_ANDROID_MANIFEST_VERSION_NAME = 4;
    public static final int IDENTITY_ANDROID_MANIFEST_PACKAGE_NAME = 8;
    /**
     * The settings-related codes start at 201, and 210 stands apart for the referrer.
     */
    public static final int IDENTITY_ANDROID_SETTINGS_ANDROID_ID = 201;
    public static final int IDENTITY_ANDROID_SETTINGS_SAVED_ID = 202;
    public static final int IDENTITY_ANDROID_SETTINGS_GENERATE_ID = 203;
    public static final int IDENTITY_ANDROID_PLAY_REFERRER = 210;
    public static final int IDENTITY_ANDROID_MANIFEST_VERSION_CODE = 302;
    public static final int IDENTITY_FACEBOOK_ATTRIBUTION_ID = 401;

    /**
     * Implementations receive one of the codes above. A lookup keyed on a shared value such as 1
     * reaches the same branch for both names that use it.
     */
    String IdentityGetString(int identifier);

    int IdentityGetInt(int identifier);

}
