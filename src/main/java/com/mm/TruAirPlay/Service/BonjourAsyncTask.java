/*
 * AsyncTask that registers or unregisters the raop service on port 5006 over mDNS, off the main
 * thread. The start argument picks the path. Both paths share one static JmDNS instance: it is
 * created on the first start and closed and set to null on stop.
 */
package com.mm.TruAirPlay.Service;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class BonjourAsyncTask extends AsyncTask {
    /**
     * Static and shared by every task, so a stop task closes the instance that an earlier start
     * task created.
     */
    protected static JmDNS bonjourService;
    private String advertiseName;
    private Map<String, String> advertiseCapability;
    private InetAddress inetAddress;
    private Boolean start = true;

    public BonjourAsyncTask (String advertiseName, Map<String, String> advertiseCapability, InetAddress inetAddress,
            Boolean start) {
        this.advertiseName = advertiseName;
        this.advertiseCapability = advertiseCapability;
        this.inetAddress = inetAddress;
        this.start = start;
    }

    @Override
    protected Object doInBackground (Object[] objects) {
        try {
            // IOException from either path is printed and swallowed; the task always returns null.
            if (this.start) {
                this.createBonjour();
            } else {
                this.stopBonjour();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void createBonjour () throws IOException {
        // Created once and bound to the given address; later start tasks reuse it.
        if (bonjourService == null)
            bonjourService = JmDNS.create(this.inetAddress);

        // Weight 0 and priority 0; the capability map becomes the service's text properties.
        bonjourService.registerService(ServiceInfo.create("_raop._tcp.local.", this.advertiseName, 5006, 0, 0,
                this.advertiseCapability));
    }

    private void stopBonjour () throws IOException {
        if (bonjourService != null) {
            // Builds an equal ServiceInfo to unregister, then closes the instance and sets it to
            // null so the next start creates a new one.
            bonjourService.unregisterService(ServiceInfo.create("_raop._tcp.local.", this.advertiseName, 5006, 0, 0,
                    this.advertiseCapability));
            bonjourService.close();
            bonjourService = null;
        }
    }
}
