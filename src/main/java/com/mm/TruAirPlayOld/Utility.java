package com.mm.TruAirPlayOld;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.mm.TruAirPlay.AirPlayLib.audio.AudioOutputQueue;
import com.mm.TruAirPlay.Audio.R;
import com.mm.TruAirPlay.Handler.AirTunesHandler;
import com.mm.TruAirPlayOld.Audio.Data.AudioData;

/**
 * Class implement commonly used functions
 */
public class Utility {

    /**
     * Must be set before wiFiSleepStatus runs. While it is null the settings calls throw inside
     * that method's try block, and the WiFi policy is left unchanged.
     */
    public static Context appContext;
    public static Boolean isMainServiceStarted = false;

    /**
     * Sleep policy read by the last wiFiSleepStatus(true) call, or -1 if the setting was absent.
     * It is -1 until that call has run once.
     */
    private static int defaultWifiStatus = -1;

    /**
     * Return the running session's audio output to directly interact with it.
     * 
     * @return An AudioOutputQueue object
     */
    public static AudioOutputQueue getAudioServer() {
        // A null return means no session runs. Callers treat it as idle and skip
        // mute/unmute.
        AirTunesHandler handler = AirTunesHandler.getActiveHandler();
        if (handler != null)
            return handler.getAudioOutputQueue();
        return null;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * The Wi-Fi interface's MAC address as "aa:bb:cc:dd:ee:ff", or null before setAppContext.
     */
    public static String getMacAddr() {
        if (appContext == null)
            return null;
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * Return true if the device is connected to WiFi network
     * 
     * @param con Context object from previous activity/service
     * @return isConnected if the device is connected to WiFi network or not
     */
    public static boolean getNetworkInfo(Context con) {
        // Stays false on any failure, including a device with no WiFi NetworkInfo, where the null
        // result throws and is caught.
        boolean isConnected = false;
        try {
            ConnectivityManager connec = (ConnectivityManager) con
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfoWiFi = connec
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            isConnected = netInfoWiFi.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConnected;
    }

    /**
     * Helper function to store the connection status text
     * 
     * @param server Text placed between client and active, skipped when empty
     * @param client Leading part of the status text
     * @param active Trailing part of the status text
     * @return None
     */
    public static void setConnectionIpForSharedPreference(String server,
            String client, String active) {
        SharedPreferences.Editor ed = AudioData.getSp().edit();

        // server must not be null. Example: client "Idle", server "", active "" stores "Idle".
        if (server.length() > 0)
            ed.putString("status", client + server + active);
        else
            ed.putString("status", client + active);
        ed.commit();
    }

    /**
     * Function to display help dialog
     * 
     * @param con Context object from previous activity/service
     * @return None
     */
    public static void displayHelpDialog(Context con) {
        final Dialog dialog = new Dialog(con);
        // Window features must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(con.getString(R.string.How_To_Use));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.flashhelp);
        WebView wv = (WebView) dialog.findViewById(R.id.homeWebView);

        wv.loadUrl("file:///android_asset/flashhelp.html");

        Button lets = (Button) dialog.findViewById(R.id.letsGoBtn);

        lets.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.mipmap.ic_launcher);
    }

    /**
     * Function to hold the WiFi state when service is running wiFiSleep - true
     * - WiFi status will change to always running. false - previous WiFi state
     * will be restored.
     * 
     * @param wiFiSleep to change the WiFi state
     * @return None
     */
    public static void wiFiSleepStatus(boolean wiFiSleep) {
        // Failures, such as lacking permission to write system settings, are swallowed, so the
        // call has no effect.
        try {
            if (wiFiSleep) {
                defaultWifiStatus = Settings.System.getInt(
                        appContext.getContentResolver(),
                        Settings.System.WIFI_SLEEP_POLICY,
                        -1);
                Settings.System.putInt(appContext.getContentResolver(),
                        Settings.System.WIFI_SLEEP_POLICY,
                        Settings.System.WIFI_SLEEP_POLICY_NEVER);
            } else {
                // When the saved policy was already NEVER, or none was saved, there is nothing to
                // undo, so no write is made.
                if (defaultWifiStatus != Settings.System.WIFI_SLEEP_POLICY_NEVER
                        && defaultWifiStatus != -1) {
                    Settings.System.putInt(appContext.getContentResolver(),
                            Settings.System.WIFI_SLEEP_POLICY, defaultWifiStatus);
                }
            }
        } catch (Exception e) {
        }
    }

}
