/*
 * A retained fragment that binds the UPnP service and reports servers offering a ContentDirectory
 * to the attached activity. It keeps a stack of opened items whose top is the open folder. browse,
 * navigateUp and refresh change or read that stack and then call open. open stops the running
 * ContentBrowser before starting one for the new top, or shows the server list when there is none.
 * The listener is the current activity and is null between detach and attach.
 */
package app.upnp.browse;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import app.model.DetailItem;

import com.norrirex.android.soundseeder.player.upnp.dmr.MediaRendererServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * The browse screen's retained state: the UPnP service it browses with, the media servers it has
 * found, the path of open folders and, in entries, every folder listing loaded so far.
 */
public class ContentCache extends Fragment implements ServiceConnection {
    /** Folder listings by device UDN + ":" + container id. */
    public static Map<String, ArrayList> entries = new HashMap<String, ArrayList>();

    /** The screen that shows the servers and the open folder. */
    public interface BrowseListener {
        void showDeviceList();

        void showItemList();

        void addItems(ArrayList list);

        void clearItems();

        void onLoadFailed(String message);

        void setProgressVisible(boolean inProgress);

        void onContainerAdded(ContainerItem item);

        void onContainerRemoved(ContainerItem item);
    }

    /**
     * Set in onAttach and cleared in onDetach. Callbacks that check it for null are skipped while
     * no activity is attached.
     */
    public BrowseListener listener;
    public AndroidUpnpService upnpService;
    public ContentBrowser browser;
    public final Stack<DetailItem> path = new Stack<DetailItem>();
    public final DefaultRegistryListener registryListener = new DefaultRegistryListener() {
        @Override
        public void deviceAdded(Registry registry, Device device) {
            added(device);
        }

        @Override
        public void deviceRemoved(Registry registry, Device device) {
            if (listener != null && device.findService(new UDAServiceType("ContentDirectory")) != null) {
                // A new ContainerItem is built for the removal; it matches the shown row because
                // rows compare by device.
                listener.onContainerRemoved(new ContainerItem(device));
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement BrowseListener.
        listener = (BrowseListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the binding, the path and the running browser survive the activity being
        // recreated.
        setRetainInstance(true);
        // Bound on the application context so that the binding does not belong to one activity.
        // onDestroy unbinds on the same context.
        Context app = getActivity().getApplicationContext();
        app.bindService(new Intent(app, MediaRendererServiceImpl.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (browser != null) {
            browser.stop();
        }
        if (upnpService != null) {
            upnpService.getRegistry().removeListener(registryListener);
        }
        getActivity().getApplicationContext().unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        upnpService = (AndroidUpnpService) service;
        upnpService.getRegistry().addListener(registryListener);
        // A forced refresh on connect shows the known servers, starts a search, and reloads any
        // folder still on the path.
        refresh(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        upnpService = null;
    }

    public void added(Device device) {
        if (listener != null && device.findService(new UDAServiceType("ContentDirectory")) != null) {
            listener.onContainerAdded(new ContainerItem(device));
        }
    }

    /** Shows the known servers and the open folder again; force searches anew and reloads the folder. */
    public void refresh(boolean force) {
        if (upnpService == null || listener == null) {
            return;
        }
        // Each call reports every registered server again, so the listener may receive a server it
        // already shows.
        for (Device device : upnpService.getRegistry().getDevices()) {
            added(device);
        }
        if (force) {
            upnpService.getControlPoint().search();
        }
        if (path.isEmpty()) {
            listener.showDeviceList();
        } else {
            open(path.peek(), force);
        }
    }

    /** Opens a server or folder (null: the server list); false when the item is no folder. */
    public boolean browse(DetailItem item) {
        if (item == null) {
            path.clear();
            open(null, false);
            return true;
        }
        // Servers and container media items count as folders. Any other item leaves the path
        // unchanged and returns false, so the caller can handle it.
        if (!(item instanceof ContainerItem) && !(item instanceof UpnpMediaItem && ((UpnpMediaItem) item).isContainer())) {
            return false;
        }
        // Opening an item already on the path trims the stack back to just below it before pushing
        // it again. For example, with the path [server, A, B], browse(A) calls setSize(1), leaving
        // [server], and the push gives [server, A].
        int i = path.indexOf(item);
        if (i >= 0) {
            path.setSize(i);
        }
        path.push(item);
        open(item, false);
        return true;
    }

    /** Goes back to the parent folder, or to the server list; false when that is already shown. */
    public boolean navigateUp() {
        if (path.isEmpty()) {
            return false;
        }
        path.pop();
        open(path.isEmpty() ? null : path.peek(), false);
        return true;
    }

    public void open(DetailItem item, boolean force) {
        // Only one browser runs at a time: the previous one is stopped before the next starts or
        // before the list is shown.
        if (browser != null) {
            browser.stop();
        }
        if (item instanceof ContainerItem) {
            ContainerItem server = (ContainerItem) item;
            // Only refresh passes force as true, which makes the new browser load the folder anew.
            browser = new ContentBrowser(getActivity(), upnpService, server.getService(), server.getId(), listener, force, server.getSortCriteria());
        } else if (item != null) {
            UpnpMediaItem folder = (UpnpMediaItem) item;
            browser = new ContentBrowser(getActivity(), upnpService, folder.getService(), folder.getId(), listener, force, folder.getSortCriteria());
        } else {
            browser = null;
            listener.showDeviceList();
        }
    }
}
