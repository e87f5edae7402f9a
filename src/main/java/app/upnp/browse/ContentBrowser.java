/*
 * Loads the direct children of one UPnP content-directory container page by page and feeds them to
 * a browse listener. The constructor either replays the list cached under the device UDN plus
 * container id, or starts a PageBrowse at offset 0. Each PageBrowse response is turned into
 * UpnpMediaItem objects and passed to onPageLoaded. That method appends them to results, re-caches
 * the list and requests the next page while pages come back full. stop() ends the chain after the
 * page already in flight.
 */
package app.upnp.browse;

import android.content.Context;

import com.norrirex.android.soundseeder.player.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.item.Item;

public class ContentBrowser {
    public final ContentCache.BrowseListener listener;
    private final Service service;
    /**
     * Accumulates every loaded page, and this same list object is what gets stored in the cache,
     * so later pages extend the cached entry too.
     */
    public ArrayList results = new ArrayList();
    public String cacheKey;
    public final AndroidUpnpService upnpService;
    public final String containerId;
    /**
     * Shared by all browsers; a page holding exactly this many entries is taken to mean more may
     * follow.
     */
    public static Long pageSize = 16L;
    /**
     * Checked only when a page arrives, so a request already sent still completes and lands in
     * results and the cache.
     */
    public boolean stopped = false;
    public final Context context;
    public final SortCriterion[] sortCriteria;

    public ContentBrowser(Context context, AndroidUpnpService upnpService, Service service, String containerId, ContentCache.BrowseListener listener, boolean compressMode, SortCriterion[] sortCriteria) {
        this.context = context;
        this.sortCriteria = sortCriteria;
        this.upnpService = upnpService;
        this.containerId = containerId;
        this.service = service;
        this.listener = listener;
        // Keys are the device UDN, a colon, then the container id, so equal container ids on
        // different servers do not collide.
        this.cacheKey = service.getDevice().getIdentity().getUdn().toString() + ":";

        // compressMode forces a fresh fetch even when a cached list exists.
        if (compressMode || !ContentCache.entries.containsKey(this.cacheKey + containerId)) {
            fetchPage(0);
        } else
            onPageLoaded(ContentCache.entries.get(this.cacheKey + containerId));
    }

    private void fetchPage(long index) {
        // The offset becomes the Browse starting index, and the answer comes back through the
        // PageBrowse callbacks.
        upnpService.getControlPoint().execute(new PageBrowse(service, containerId, index, pageSize, sortCriteria));
        listener.setProgressVisible(true);
    }

    public void stop() {
        stopped = true;
        this.listener.setProgressVisible(false);
    }

    private void onPageLoaded(ArrayList partial) {
        // The listener is cleared only before anything has been collected, so its old rows go away
        // on the first page while later pages add to them.
        if (this.results.isEmpty())
            if (this.listener != null)
                this.listener.clearItems();

        this.results.addAll(partial);
        ContentCache.entries.put(cacheKey + containerId, this.results);

        if (stopped) {
            if (this.listener != null) this.listener.setProgressVisible(false);
            return;
        } else if (partial.size() == pageSize) {
            this.fetchPage(this.results.size());
        } else if (this.listener != null) {
            this.listener.setProgressVisible(false);
        }

        // Reached only when not stopped, so a page arriving after stop() is cached but never
        // shown.
        if (this.listener != null)
            this.listener.addItems(partial);

    }

    public class PageBrowse extends Browse {
        private Service service;
        private String containerId;

        PageBrowse(Service service, String containerId, long offset, Long limit, SortCriterion[] sortCriteria) {
            super(service, containerId, BrowseFlag.DIRECT_CHILDREN, "*", offset, limit, sortCriteria);
            this.service = service;
            this.containerId = containerId;
            // Only the first page switches the listener to its item list.
            if (listener != null && offset == 0)
                listener.showItemList();
        }

        @Override
        public void received(ActionInvocation actionInvocation, DIDLContent didl) {
            ArrayList partial = new ArrayList();
            try {
                // Containers are added before items, so within each page folders come first.
                Iterator iterator = didl.getContainers().iterator();

                DIDLObject entry;
                while (iterator.hasNext()) {
                    entry = (DIDLObject) iterator.next();
                    partial.add(this.toMediaItem(entry));
                }

                iterator = didl.getItems().iterator();

                while (iterator.hasNext()) {
                    entry = (DIDLObject) iterator.next();
                    partial.add(this.toMediaItem(entry));
                }

                onPageLoaded(partial);
            } catch (Exception e) {
                // A conversion error marks the invocation failed and goes through failure(), so
                // the listener gets an error message and onPageLoaded is skipped for that page.
                actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "List creation failed: " + e, e));
                this.failure(actionInvocation, null, e.getMessage());
            }

        }

        private UpnpMediaItem toMediaItem(DIDLObject didl) {
            UpnpMediaItem item = new UpnpMediaItem(context.getResources(), R.drawable.ic_folder_gray_36dp, this.service, didl, upnpService);
            // The upnp:icon property wins, and albumArtURI is only the fallback.
            URI thumbUri = didl.getFirstPropertyValue(DIDLObject.Property.UPNP.ICON.class);
            if (thumbUri == null) {
                DIDLObject.Property albumArt = didl.getFirstProperty(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
                thumbUri = albumArt == null ? null : (URI) albumArt.getValue();
            }

            // The image URI is kept in the title field, which MediaListAdapter reads as the
            // thumbnail URL.
            if (thumbUri != null)
                item.setTitle(thumbUri.toString());

            // Item objects get the file icon instead of the folder one and are not numbered, so
            // their summary is the bare title.
            if (didl instanceof Item) {
                item.setLevel(R.drawable.ic_file_gray_36dp);
                item.setNumbered(false);
            }

            return item;
        }

        /**
         * Browse status changes are ignored; progress display is driven by fetchPage, stop and
         * onPageLoaded.
         */
        @Override
        public void updateStatus(Browse.Status status) {
        }

        @Override
        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            if (listener != null)
                listener.onLoadFailed(this.createDefaultFailureMessage(invocation, operation));
        }
    }
}
