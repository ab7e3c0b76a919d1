/*
 * Android service that advertises the device over mDNS while Wi-Fi is connected. onCreate acquires
 * a multicast lock and derives the advertised name from the Wi-Fi MAC and the device model. It
 * starts a BonjourAsyncTask to register the service, and onDestroy starts another one to
 * unregister it and then releases the lock. A static flag records whether setup finished, and
 * local clients can bind to reach the service object.
 */
package com.mm.TruAirPlay.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.format.Formatter;

import com.mm.TruAirPlay.Utility.MdnsDetails;

import java.net.InetAddress;
import java.util.Map;

public class BonjourService extends Service {
    protected WifiManager.MulticastLock multicastLock;
    /**
     * Public and static; it becomes true only when onCreate runs to the end and false in
     * onDestroy.
     */
    public static boolean isBonjourServiceRunning = false;
    private Map<String, String> advertiseCapability;
    private String advertised_name;
    private String wifiMacAddress;
    private InetAddress inetAddress;
    private final IBinder mBinder = new LocalBinder();

    public static boolean isBonjourServiceRunning() {
        return isBonjourServiceRunning;
    }

    public BonjourService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Android Wi-Fi drops multicast packets unless a multicast lock is held, and mDNS depends
        // on them.
        multicastLock = wifiManager.createMulticastLock("MDNSMulticastLock");
        // Reference-counted: onCreate acquires once and onDestroy releases once.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();

        wifiMacAddress = wifiManager.getConnectionInfo().getMacAddress();

        try {
            // formatIpAddress turns the integer IP into a dotted string; on any failure onCreate
            // returns early, the flag stays false and nothing is advertised.
            inetAddress = InetAddress.getByName(Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress()));
        } catch (Exception e) {
            return;
        }

        // For example, the MAC "aa:bb:cc:dd:ee:ff" gives "aabbccddeeff@" followed by the model and
        // " TruAirPlay".
        advertised_name = wifiMacAddress.replace(":", "") + "@" + Build.MODEL + " TruAirPlay";
        advertiseCapability = MdnsDetails.AirtunesServiceProperties;

        // Registration happens only while Wi-Fi is connected, but the flag below is set either
        // way.
        if (this.isWifiConnected()) new BonjourAsyncTask(advertised_name, advertiseCapability, inetAddress, true).execute();

        isBonjourServiceRunning = true;
    }

    @Override
    public void onDestroy() {
        isBonjourServiceRunning = false;

        super.onDestroy();

        // The stop task is queued after super.onDestroy; it unregisters through the shared JmDNS
        // instance if one exists.
        new BonjourAsyncTask(advertised_name, advertiseCapability, inetAddress, false).execute();

        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    protected boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // STICKY lets the system recreate the service after it is killed.
        return Service.START_STICKY;
    }

    // Binder handed to local clients.
    private class LocalBinder extends Binder {
        /**
         * Lets a local client in the same process get the service instance directly.
         */
        BonjourService getService() {
            // Return this service instance so clients can call public methods

            return BonjourService.this;
        }
    }
}
