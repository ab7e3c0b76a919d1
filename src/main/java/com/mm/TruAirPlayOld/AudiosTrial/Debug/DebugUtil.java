/*
 * Stores whether FLAG_DEBUGGABLE is set in the activity's ApplicationInfo flags; the value stays
 * false until setDebug is called.
 */
package com.mm.TruAirPlayOld.AudiosTrial.Debug;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

/**
 * Records whether the app runs as a debuggable build.
 */
public class DebugUtil {
    private static boolean debug;

    public static void setDebug(Activity activity) {
        debug = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
