/*
 * Stand-in for the outside com.jijon.util library (not served by any registry): the general
 * helpers that the app calls.
 */
package com.jijon.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Random;
import java.util.UUID;

public class UUtil {
    private static final Random RANDOM = new Random();

    /** The number in the text, or 0 when it is null, empty or not a number. */
    public static int getInteger(String text) {
        if (TextUtils.isEmpty(text))
            return 0;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A random number in [0, n). */
    public static int getRand(int n) {
        return RANDOM.nextInt(n);
    }

    public static String getString(Context context, int id) {
        return context.getString(id);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The device's id: the Android id, or a random id kept in the preferences when it has none. */
    public static String getDevicesUUID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = UPreferences.getString(context, "device_uuid");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                UPreferences.setString(context, "device_uuid", id);
            }
        }
        return id;
    }
}
