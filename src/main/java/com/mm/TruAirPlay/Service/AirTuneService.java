/*
 * Android foreground service that runs a Netty 3 TCP server on port 5006 for audio streaming, the
 * port the Bonjour task advertises. onStartCommand builds the pools and bootstrap and binds the
 * channel. It then registers a call-state listener and a broadcast receiver for audio, UI and
 * license actions, sets the static running flag and calls startForeground. onDestroy closes the
 * handler connection and the channels, stops the pools, unregisters both listeners, clears the
 * notification and resets the flag; RestartAirplayServices polls that flag. Bound clients read the
 * current handler's metadata, artwork and progress through the binder.
 */
package com.mm.TruAirPlay.Service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.mm.TruAirPlay.AirPlayLib.daap.DAAPEntry;
import com.mm.TruAirPlay.Audio.R;
import com.mm.TruAirPlay.BroadcastReceiver.GenericBroadcastReceiver;
import com.mm.TruAirPlay.Handler.AirTunesHandler;
import com.mm.TruAirPlay.Utility.ChannelPipelineImplementationAirTune;
import com.mm.TruAirPlay.Utility.PhoneStateHandler;

import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.oio.OioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

public class AirTuneService extends Service {
    /**
     * Shared with AirPlayService's startForeground call.
     */
    public static final int NOTIFICATION_ID = 6666;
    /**
     * Static flag polled by RestartAirplayServices to know when a stop has finished.
     */
    private static boolean isAirTuneServiceRunning;
    private static ChannelGroup channelGroup = new DefaultChannelGroup();
    private final AudioInfoBinder audioInfoBinder = new AudioInfoBinder(this);
    public AirTunesHandler airtunesHandler;
    public ExecutionHandler executionHandler;
    public ExecutorService executorService;
    /**
     * Built with the service itself; it is registered for call-state changes in onStartCommand and
     * unregistered in onDestroy.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateHandler(this);
    private GenericBroadcastReceiver genericBroadcastReceiver;
    private ServerBootstrap serverBootstrap;

    public static boolean isAirTuneServiceRunning() {
        return isAirTuneServiceRunning;
    }

    /**
     * Same parsing as AirPlayService.macToBytes: 6 hex parts, so "00:11:22:33:44:ff" ends with
     * byte -1. Fewer parts or non-hex text throws.
     */
    public static byte[] macToBytes(String macAddress) {
        String[] macAddressParts = macAddress.split(":");
        // convert hex string to byte values
        byte[] macAddressBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            macAddressBytes[i] = (byte) Integer.parseInt(macAddressParts[i], 16);
        }
        return macAddressBytes;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires extras on the start intent; RestartAirplayServices puts the Wi-Fi MAC under
        // "address".
        String address = intent.getExtras().getString("address");

        executorService = Executors.newCachedThreadPool();
        // Ordered executor with 4 core threads and no memory limit, exposed as a public field.
        executionHandler = new ExecutionHandler(new OrderedMemoryAwareThreadPoolExecutor(4, 0, 0));
        serverBootstrap = new ServerBootstrap(new OioServerSocketChannelFactory(executorService, executorService));
        serverBootstrap.setPipelineFactory(new ChannelPipelineImplementationAirTune(this, address));

        serverBootstrap.setOption("reuseAddress", true);
        serverBootstrap.setOption("child.tcpNoDelay", true);
        serverBootstrap.setOption("child.keepAlive", true);

        // The channel is kept only in the static group; onDestroy reaches it through the group.
        Channel airtuneChannel;
        try {
            // Port 5006 matches the port BonjourAsyncTask advertises for the raop service.
            airtuneChannel = serverBootstrap.bind(new InetSocketAddress(Inet4Address.getByName("0.0.0.0"), 5006));
            channelGroup.add(airtuneChannel);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        Notification notification = AirTunesHandler.getNotification(getString(R.string.airplay_waiting_for_connection), this.getApplicationContext());

        // register phone listener
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state events go to PhoneStateHandler; they are turned off with LISTEN_NONE in
        // onDestroy.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        genericBroadcastReceiver = new GenericBroadcastReceiver();
        // The receiver gets only the actions listed here.
        IntentFilter filter = new IntentFilter("airplay.audio.stop");
        filter.addAction("airplay.audio.pause");
        filter.addAction("airplay.audio.metadata");
        filter.addAction("airplay.audio.artwork");
        filter.addAction("airplay.audio.progress");
        filter.addAction("airplay.audio.setup");
        filter.addAction("airplay.ui.rating.stop");
        filter.addAction("airplay.ui.rating.start");
        filter.addAction("airplay.ui.visualization.stop");
        filter.addAction("airplay.ui.visualization.start");
        filter.addAction("airplay.audio.AUDIOFOCUS_LOSS");
        filter.addAction("airplay.audio.AUDIOFOCUS_REQUEST_FAILED");
        filter.addAction("license.expired");
        filter.addAction("license.purchased");

        // onDestroy unregisters this receiver unconditionally, so it expects onStartCommand to
        // have run first.
        registerReceiver(genericBroadcastReceiver, filter);

        // The flag is set before startForeground, so pollers see the service as running as soon as
        // setup completes.
        isAirTuneServiceRunning = true;

        // On Android O and later, a service started with startForegroundService must call this
        // soon after starting; RestartAirplayServices starts it that way.
        startForeground(NOTIFICATION_ID, notification);

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.audioInfoBinder;
    }

    @Override
    public void onDestroy() {
        if (airtunesHandler != null) {
            airtunesHandler.closeConnection();
        }

        // Closing and waiting on the channels comes first; shutdown and release after that use
        // fields that only onStartCommand assigns.
        channelGroup.close().awaitUninterruptibly();
        executorService.shutdown();
        executionHandler.releaseExternalResources();

        // unregister phone listener
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        unregisterReceiver(genericBroadcastReceiver);

        AirTunesHandler.clearNotification(this.getApplicationContext());

        // Cleared last, after all teardown, which lets RestartAirplayServices' wait loop end only
        // once cleanup is finished.
        isAirTuneServiceRunning = false;

        super.onDestroy();
    }

    /**
     * Returned from onBind; each getter reads the service's current handler when it is called.
     */
    public class AudioInfoBinder extends Binder implements AudioInfoService {
        final AirTuneService airTuneService;

        public AudioInfoBinder(AirTuneService airTuneService) {
            this.airTuneService = airTuneService;
        }

        @Override
        public DAAPEntry getDaapMetadata() {
            // Returns null when no handler is set yet; the artwork and progress getters do the
            // same.
            if (this.airTuneService.airtunesHandler == null) return null;
            return this.airTuneService.airtunesHandler.getMetadata();
        }

        @Override
        public Bitmap getCoverArtwork() {
            if (this.airTuneService.airtunesHandler == null) return null;
            return this.airTuneService.airtunesHandler.getArtwork();
        }

        @Override
        public String getPlaybackProgress() {
            if (this.airTuneService.airtunesHandler == null) return null;
            return this.airTuneService.airtunesHandler.getProgress();
        }

        @Override
        public long getPlaybackProgressNow() {
            // The primitive long return cannot be null, so 0 stands for no handler.
            if (this.airTuneService.airtunesHandler == null) return 0;
            return this.airTuneService.airtunesHandler.getNowFrameTime();
        }

    }
}
