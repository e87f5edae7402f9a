// Stand-in for a UPnP/DLNA media server on the network, for runs and tests on this machine: a jUPnP
// MediaServer device whose ContentDirectory lists the audio files of a folder and of its
// subfolders (two levels), and an HTTP server on 127.0.0.1 that serves those files. It runs only
// with -Dupnp.loopback=true, so its discovery and files stay on this machine.
package mediaserver;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.MusicTrack;

public class MediaServer {
    public static final List<String> AUDIO = Arrays.asList("mp3", "audio/mpeg", "wav", "audio/wav", "ogg", "audio/ogg",
            "flac", "audio/flac", "m4a", "audio/mp4", "aac", "audio/aac");
    public final File root;
    public final Server http;
    public final UpnpService upnp;

    /** Serves the folder's audio files; the server's name is the folder's name. */
    public MediaServer(File root) throws Exception {
        if (!Boolean.getBoolean("upnp.loopback")) {
            throw new IllegalStateException("the media server stand-in runs on loopback only: -Dupnp.loopback=true");
        }
        this.root = root;
        http = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ResourceHandler files = new ResourceHandler();
        files.setResourceBase(root.getAbsolutePath());
        files.setDirectoriesListed(false);
        http.setHandler(files);
        http.start();
        LocalService<Directory> directory = new AnnotationLocalServiceBinder().read(Directory.class);
        directory.setManager(new DefaultServiceManager<Directory>(directory, null) {
            @Override
            protected Directory createServiceInstance() {
                return new Directory();
            }
        });
        upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration(0));
        upnp.startup();
        upnp.getRegistry().addDevice(new LocalDevice(
                new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(root.getAbsolutePath().getBytes()))),
                new UDADeviceType("MediaServer", 1),
                new DeviceDetails(root.getName(), new ManufacturerDetails("stand-in"), new ModelDetails("MediaServer stand-in")),
                directory));
    }

    public void stop() throws Exception {
        upnp.shutdown();
        http.stop();
    }

    /** Object ids are paths relative to the root folder; "0" is the root. */
    public File file(String id) {
        return "0".equals(id) ? root : new File(root, id);
    }

    public String url(String id) throws Exception {
        int port = ((ServerConnector) http.getConnectors()[0]).getLocalPort();
        return new URI("http", null, "127.0.0.1", port, "/" + id, null, null).toASCIIString();
    }

    public static String mime(File file) {
        String name = file.getName().toLowerCase();
        int i = AUDIO.indexOf(name.substring(name.lastIndexOf('.') + 1));
        return file.isFile() && i >= 0 && i % 2 == 0 ? AUDIO.get(i + 1) : null;
    }

    public class Directory extends AbstractContentDirectoryService {
        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                                   long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
            // browseFlag, filter and orderby are ignored, so a BrowseMetadata request also gets
            // the children listed; a UPnP ContentDirectory answers that request with the object's
            // own metadata. Rows always come sorted by file name.
            try {
                File folder = file(objectID);
                File[] children = folder.listFiles();
                Arrays.sort(children);
                List<DIDLObject> found = new ArrayList<DIDLObject>();
                for (File child : children) {
                    String id = "0".equals(objectID) ? child.getName() : objectID + "/" + child.getName();
                    // Subfolders are listed only under the root, so deeper folders never appear as
                    // containers and only their audio files are reachable, one level down.
                    if (child.isDirectory() && "0".equals(objectID)) {
                        found.add(new StorageFolder(id, objectID, child.getName(), null, childCount(child), null));
                    } else if (mime(child) != null) {
                        String title = child.getName().substring(0, child.getName().lastIndexOf('.'));
                        found.add(new MusicTrack(id, objectID, title, null, folder.getName(), (String) null,
                                new Res(new ProtocolInfo("http-get:*:" + mime(child) + ":*"), child.length(), url(id))));
                    }
                }
                DIDLContent didl = new DIDLContent();
                int end = (int) Math.min(found.size(), maxResults > 0 ? firstResult + maxResults : found.size());
                for (DIDLObject object : found.subList((int) Math.min(firstResult, end), end)) {
                    if (object instanceof StorageFolder) didl.addContainer((StorageFolder) object);
                    else didl.addItem((MusicTrack) object);
                }
                return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), found.size());
            } catch (Exception e) {
                throw new ContentDirectoryException(701, e.toString());
            }
        }

        public int childCount(File folder) {
            int count = 0;
            for (File file : folder.listFiles()) {
                if (mime(file) != null) count++;
            }
            return count;
        }
    }
}
