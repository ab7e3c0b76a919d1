/*
 * Keeps static state for the old screens; setSp must be called before getSp, which returns null
 * until then.
 */
package com.mm.TruAirPlayOld.Audio.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * The app's data shared by the old screens: its default shared preferences (the ones the
 * preference screens write), the application name and the should-run flag.
 */
public class AudioData {
    private static SharedPreferences sp;
    private static String applicationName;
    private static boolean shouldRun = true;

    public static void setSp(Context context) {
        // The context is used only to locate the preferences; a later call replaces the stored
        // instance.
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getSp() {
        return sp;
    }

    public static void setApplicationName(String name) {
        applicationName = name;
    }

    /** The installed version name, or "" when the package can't be read. */
    public static String getVersion(Context context) {
        try {
            // Flags 0 asks only for the basic package info, which includes versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void setShouldRun(boolean run) {
        shouldRun = run;
    }

    /** The name advertised when the user has set none: the device's model. */
    public static String getAdvertisedName() {
        // Build.MODEL is the model string the device sets; AirTunesTest expects it in the
        // advertised name before TruAirPlay.
        return Build.MODEL;
    }
}
