/*
 * AsyncTask that restarts the audio service off the main thread. It stops and unbinds
 * AirTuneService, and polls the service's static flag every 500 ms until onDestroy clears it. It
 * then starts the service again with the Wi-Fi MAC as the "address" extra and rebinds through the
 * controller's connection.
 */
package com.mm.TruAirPlay.Service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.mm.TruAirPlay.Utility.ServiceController;
import com.mm.TruAirPlayOld.Utility;

public class RestartAirplayServices extends AsyncTask {
    private final Context context;
    private final ServiceController serviceController;
    private final String wifiMacAddress;

    public RestartAirplayServices(ServiceController serviceController, Context context) {
        // The MAC is read once at construction; if it is null, the restart step is skipped.
        wifiMacAddress = Utility.getMacAddr();

        this.serviceController = serviceController;
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        this.stopAirplayService();

        // Waits without a limit; the loop ends only when AirTuneService.onDestroy clears its flag.
        while (AirTuneService.isAirTuneServiceRunning()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        this.createAirplay();

        return null;
    }

    private void stopAirplayService() {
        try {
            this.context.stopService(new Intent(this.context.getApplicationContext(), AirTuneService.class));
            // Any exception from stopping or unbinding, for example when not bound, is swallowed
            // so the wait and restart still run.
            this.context.unbindService(this.serviceController.infoServiceConnection);
        } catch (Exception e) {

        }
    }

    private void createAirplay() {
        if (wifiMacAddress == null) return;

        Intent serviceIntent = new Intent(context, AirTuneService.class);
        serviceIntent.putExtra("address", wifiMacAddress);

        // On Android O and later, startForegroundService is required; AirTuneService then calls
        // startForeground in onStartCommand.
        if (!AirTuneService.isAirTuneServiceRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
        if (serviceController.infoServiceConnection != null) {
            // BIND_AUTO_CREATE creates the service for the binding if it is not already running.
            context.bindService(serviceIntent, serviceController.infoServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
}
