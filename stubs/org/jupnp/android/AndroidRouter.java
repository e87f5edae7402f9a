// Stand-in for Cling's Android glue (org.fourthline.cling.android.AndroidRouter), which no published
// jUPnP jar holds: the jUPnP router, holding a Wi-Fi multicast lock while enabled (for SSDP) and
// rebinding its transports when the connectivity changes.
package org.jupnp.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterException;
import org.jupnp.transport.RouterImpl;

public class AndroidRouter extends RouterImpl {

    private final Context context;
    private final WifiManager.MulticastLock multicastLock;
    private BroadcastReceiver connectivityReceiver;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        super(configuration, protocolFactory);
        this.context = context;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock(getClass().getSimpleName());
        multicastLock.setReferenceCounted(false);
        // Every connectivity broadcast after the sticky one delivered at registration restarts the
        // router by disable then enable, whatever network was lost or gained. Cling's Android
        // router compares the old and new network before it acts.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isInitialStickyBroadcast()) return;
                try {
                    disable();
                    enable();
                } catch (RouterException ex) {
                    ex.printStackTrace();
                }
            }
        };
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public boolean enable() throws RouterException {
        lock(writeLock);
        try {
            boolean changed = super.enable();
            if (isEnabled()) multicastLock.acquire();
            return changed;
        } finally {
            unlock(writeLock);
        }
    }

    @Override
    public boolean disable() throws RouterException {
        lock(writeLock);
        try {
            if (multicastLock.isHeld()) multicastLock.release();
            return super.disable();
        } finally {
            unlock(writeLock);
        }
    }

    @Override
    public void shutdown() throws RouterException {
        super.shutdown();
        unregisterBroadcastReceiver();
    }

    public synchronized void unregisterBroadcastReceiver() {
        if (connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }
}
