/*
 * Android service that runs a Netty 3 TCP server on port 7007 for video connections and places
 * itself in the foreground with the shared audio notification. onStartCommand sets up the pools
 * and bootstrap, binds the channel, sets the static running flag and calls startForeground.
 * onDestroy closes the handler connection and the channels, then shuts down the pools and clears
 * the flag. Bound clients query the current handler's video URI, seek position and start position
 * through the binder, which returns null when no handler is set yet.
 */
package com.mm.TruAirPlay.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mm.TruAirPlay.Audio.R;
import com.mm.TruAirPlay.BroadcastReceiver.GenericBroadcastReceiver;
import com.mm.TruAirPlay.Handler.AirPlayHandler;
import com.mm.TruAirPlay.Handler.AirTunesHandler;
import com.mm.TruAirPlay.Utility.ChannelPipelineImplementationAirPlay;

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

public class AirPlayService extends Service {
    private static final String TAG = "AirPlayService";
    /**
     * Static running flag, read through isAirPlayServiceRunning; true after onStartCommand and
     * false after onDestroy.
     */
    private static boolean isAirplayServiceRunning;
    private static StringBuffer buf = new StringBuffer();
    public static Channel channel = null;
    private static ChannelGroup channelGroup = new DefaultChannelGroup();
    private final AirPlayInfoBinder airPlayInfoBinder = new AirPlayInfoBinder(this);
    public AirPlayHandler airPlayHandler;
    public ExecutionHandler executionHandler;
    public ExecutorService executorService;
    private GenericBroadcastReceiver genericBroadcastReceiver;
    private PhoneStateListener phoneStateListener;
    private ServerBootstrap serverBootstrap;

    public static boolean isAirPlayServiceRunning() {
        return isAirplayServiceRunning;
    }

    /**
     * Parses a colon-separated hex MAC into 6 bytes; for example "aa:bb:cc:dd:ee:ff" gives the
     * values 170 to 255, which are stored as bytes -86 to -1. Parts past the sixth are ignored.
     * Fewer than six parts throws ArrayIndexOutOfBoundsException, and a part that is not hex
     * throws NumberFormatException.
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
        // The start intent must carry extras; its "address" string goes to the pipeline factory.
        String address = intent.getExtras().getString("address");

        executorService = Executors.newCachedThreadPool();
        // Ordered executor with 4 core threads and no memory limits; it is released in onDestroy.
        executionHandler = new ExecutionHandler(new OrderedMemoryAwareThreadPoolExecutor(4, 0, 0));
        serverBootstrap = new ServerBootstrap(new OioServerSocketChannelFactory(executorService, executorService));
        serverBootstrap.setPipelineFactory(new ChannelPipelineImplementationAirPlay(this, address));

        serverBootstrap.setOption("reuseAddress", true);
        serverBootstrap.setOption("child.tcpNoDelay", true);
        serverBootstrap.setOption("child.keepAlive", true);

        try {
            // All IPv4 interfaces on port 7007; the static channel group lets onDestroy close it.
            channel = serverBootstrap.bind(new InetSocketAddress(Inet4Address.getByName("0.0.0.0"), 7007));
            channelGroup.add(channel);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        genericBroadcastReceiver = new GenericBroadcastReceiver();

        isAirplayServiceRunning = true;

        // Reuses AirTuneService's notification ID, so when both services are in the foreground
        // they share one notification slot.
        startForeground(
                AirTuneService.NOTIFICATION_ID,
                AirTunesHandler.getNotification(getString(R.string.airplay_waiting_for_connection), this.getApplicationContext())
        );
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "Binding AirPlayservice");

        return this.airPlayInfoBinder;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Stopping AirPlayservice");

        // airPlayHandler is assigned outside this class and may still be null if no client has
        // connected.
        if (airPlayHandler != null) {
            airPlayHandler.closeConnection();
        }

        // Sockets are closed and waited for before the executors that serve them are stopped.
        channelGroup.close().awaitUninterruptibly();
        executorService.shutdown();
        executionHandler.releaseExternalResources();

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Both calls share one try, so an exception from listen skips the unregister; either way
        // the flag below is still cleared.
        try {
            if (telephonyManager != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            unregisterReceiver(genericBroadcastReceiver);
        } catch (Exception e) {
        }

        isAirplayServiceRunning = false;

        super.onDestroy();
    }

    /**
     * Returned from onBind; each getter reads the handler through the service reference at call
     * time, so the values follow the handler as it changes.
     */
    public class AirPlayInfoBinder extends Binder implements AirPlayInfoService {
        final AirPlayService airplayService;

        public AirPlayInfoBinder(AirPlayService airplayService) {
            this.airplayService = airplayService;
        }

        @Override
        public String getVideoUri() {
            // Returns null when no handler is set; the boxed return types below rely on this too.
            if (this.airplayService.airPlayHandler == null) return null;

            return this.airplayService.airPlayHandler.getVideoUri();
        }

        @Override
        public Long getSeekPosition() {
            if (this.airplayService.airPlayHandler == null) return null;

            return this.airplayService.airPlayHandler.getSeekPosition();
        }

        @Override
        public Float getSeekToStartPosition() {
            if (this.airplayService.airPlayHandler == null) return null;

            return this.airplayService.airPlayHandler.getStartPosition();
        }

        @Override
        public AirPlayHandler getAirplayHandler() {
            // Reads the enclosing instance's field directly; the binder is built with this, so it
            // is the same service as airplayService, and the result may be null.
            return airPlayHandler;
        }
    }
}
