/*
 * Runs a jUPnP stack as an Android service for the media renderer, configured with 42443 and a
 * registry maintenance pass every 7000 ms. Teardown unregisters the router's broadcast receiver,
 * removes the renderer device by its UDN, then shuts the stack down off the main thread in
 * ShutdownTask.
 */
package com.norrirex.android.soundseeder.player.upnp.dmr;

import android.os.AsyncTask;

import app.upnp.UpnpRendererManager;

import org.jupnp.UpnpService;
import org.jupnp.android.AndroidRouter;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.android.AndroidUpnpServiceImpl;

public class MediaRendererServiceImpl extends AndroidUpnpServiceImpl {

    @Override
    public void onCreate() {
        // An IndexOutOfBoundsException thrown while the parent class starts is swallowed and does
        // not leave onCreate.
        try {
            super.onCreate();
        }catch (IndexOutOfBoundsException ignored){}
    }

    @Override
    public void onDestroy() {

        ((AndroidRouter)(upnpService.getRouter())).unregisterBroadcastReceiver();
        upnpService.getRegistry().removeDevice(UpnpRendererManager.getInstance().udn);
        new ShutdownTask().execute(upnpService);

    }

    @Override
    public AndroidUpnpServiceConfiguration createConfiguration() {

        return new AndroidUpnpServiceConfiguration(42443) {
            @Override
            public int getRegistryMaintenanceIntervalMillis() {
                return 7000;
            }
        };
    }

    public class ShutdownTask extends AsyncTask<UpnpService, Void, Void> {
        @Override
        public Void doInBackground(UpnpService... services) {
            // A null service is skipped; an IllegalArgumentException from shutdown is printed, not
            // thrown.
            UpnpService upnpService = services[0];
            if (upnpService != null)
                try {
                    upnpService.shutdown();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            return null;
        }
    }

}
