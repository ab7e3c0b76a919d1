/*
 * Android service that runs a Netty 3 TCP server on port 7100 for mirroring connections.
 * onStartCommand builds the thread pools and bootstrap, binds the listening channel and sets a
 * static running flag; onDestroy tears them down in reverse and clears the flag. The listening
 * channel and the channel group are static, so they are shared by every instance of the class in
 * the process. Bound clients get a binder that holds a reference to the service and exposes no
 * other methods.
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

import com.mm.TruAirPlay.BroadcastReceiver.GenericBroadcastReceiver;
import com.mm.TruAirPlay.Handler.AirPlayMirrorHandler;
import com.mm.TruAirPlay.Utility.ChannelPipelineImplementationAirPlayMirror;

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

public class AirPlayMirrorService extends Service {
    private static final String TAG = "AirPlayService";
    /**
     * Static, so it is visible without an instance; it is set true at the end of onStartCommand
     * and false in onDestroy.
     */
    private static boolean isAirplayMirrorServiceRunning;
    private static StringBuffer buf = new StringBuffer();
    public static Channel channel = null;
    /**
     * Holds the listening channel so that onDestroy can close it and wait for the close with a
     * single call.
     */
    private static ChannelGroup channelGroup = new DefaultChannelGroup();
    private final AirPlayMirrorInfoBinder airPlayMirrorInfoBinder = new AirPlayMirrorInfoBinder(this);
    /**
     * Assigned outside this class; onDestroy closes its connection only when it is non-null.
     */
    public AirPlayMirrorHandler airPlayMirrorHandler;
    public ExecutionHandler executionHandler;
    public ExecutorService executorService;
    private GenericBroadcastReceiver genericBroadcastReceiver;
    private PhoneStateListener phoneStateListener;
    private ServerBootstrap serverBootstrap;

    public static boolean isAirPlayMirroringServiceRunning() {
        return isAirplayMirrorServiceRunning;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires a start intent that carries extras; the "address" value is handed to the
        // pipeline factory below.
        String address = intent.getExtras().getString("address");

        executorService = Executors.newCachedThreadPool();
        // Netty's ordered executor with 4 core threads keeps each channel's events in order; a
        // zero memory limit per channel and in total means no limit.
        executionHandler = new ExecutionHandler(new OrderedMemoryAwareThreadPoolExecutor(4, 0, 0));
        // Old blocking I/O factory: the boss thread and the per-connection worker threads all come
        // from the same cached pool.
        serverBootstrap = new ServerBootstrap(new OioServerSocketChannelFactory(executorService, executorService));
        serverBootstrap.setPipelineFactory(new ChannelPipelineImplementationAirPlayMirror(this, address));

        serverBootstrap.setOption("reuseAddress", true);
        serverBootstrap.setOption("child.tcpNoDelay", true);
        serverBootstrap.setOption("child.keepAlive", true);

        try {
            // Binds on all IPv4 interfaces; the channel goes into the static group so it is closed
            // on destroy.
            channel = serverBootstrap.bind(new InetSocketAddress(Inet4Address.getByName("0.0.0.0"), 7100));
            channelGroup.add(channel);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        genericBroadcastReceiver = new GenericBroadcastReceiver();

        isAirplayMirrorServiceRunning = true;

        // NOT_STICKY stops the system from recreating the service after it is killed, so
        // onStartCommand is not re-entered with a null intent.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "Binding AirPlayservice");

        return this.airPlayMirrorInfoBinder;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Stopping AirPlayservice");

        if (airPlayMirrorHandler != null) {
            airPlayMirrorHandler.closeConnection();
        }

        // Channels are closed and waited for before their thread pools are shut down and released.
        channelGroup.close().awaitUninterruptibly();
        executorService.shutdown();
        executionHandler.releaseExternalResources();

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // phoneStateListener is never assigned here, and the telephony manager throws on a null one.
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // Any exception from unregistering is swallowed, so the running flag below is still
        // cleared.
        try {
            unregisterReceiver(genericBroadcastReceiver);
        } catch (Exception e) {
        }

        isAirplayMirrorServiceRunning = false;

        super.onDestroy();
    }

    /**
     * Returned from onBind; it keeps a reference to the service, but its interface adds no
     * methods.
     */
    public class AirPlayMirrorInfoBinder extends Binder implements AirPlayMirrorInfoService {
        final AirPlayMirrorService airPlayMirrorService;

        public AirPlayMirrorInfoBinder(AirPlayMirrorService airPlayMirrorService) {
            this.airPlayMirrorService = airPlayMirrorService;
        }
    }
}
