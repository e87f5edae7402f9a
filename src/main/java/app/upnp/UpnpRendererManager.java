/*
 * Builds and publishes a UPnP MediaRenderer whose AVTransport, RenderingControl and
 * ConnectionManager services share one PlaybackController. The constructor loads or creates a
 * stored UDN, gives each service a manager that creates its implementation, assembles the
 * LocalDevice and prepares a ServiceConnection. On connect, the device is added to the registry if
 * it is not yet there, and a thread fires LastChange events every second. On disconnect,
 * stopService tears everything down on a background thread. The poller reaches the managers
 * through the static instance, so it depends on createInstance having stored this object.
 */
package app.upnp;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.content.res.ResourcesCompat;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.binding.LocalServiceBinder;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.DLNADoc;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

public class UpnpRendererManager {
	/**
	 * Set only by createInstance; getInstance returns null until then.
	 */
	public static UpnpRendererManager instance;

	public final LocalServiceBinder serviceBinder = new AnnotationLocalServiceBinder();
	/**
	 * The same two buffers are passed to rendererCore.bind and to the service implementations that
	 * the managers create.
	 */
	public final LastChange avTransportChanges =
			new LastChange(new AVTransportLastChangeParser());
	public final LastChange renderingChanges =
			new LastChange(new RenderingControlLastChangeParser());
	public final PlaybackController rendererCore;

	public ServiceConnection serviceConnection;
	public final UDN udn;
	public LocalService connectionService;
	public LocalService avTransportService;
	public LocalService renderingControlService;
	public LastChangeAwareServiceManager renderingControlManager;
	public LastChangeAwareServiceManager avTransportManager;
	public Context context;
	public LocalDevice localDevice;

	public Thread pollThread;

	public AndroidUpnpService upnpService;

	public UpnpRendererManager(Context context) {
		this.context = context;

		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// On first run the UDN is derived and saved under the preference key udn. Later runs parse
		// the saved string, so the identity stays fixed for as long as that preference exists.
		String udnString = prefs.getString("udn", null);
		if (udnString == null) {
			udn = createUdn( "SoundSeeder MediaRenderer");
			editor.putString("udn", udn.getIdentifierString());
			editor.apply();
		} else {
			udn = new UDN(udnString);
		}

		rendererCore = new PlaybackController();
		rendererCore.bind(new UnsignedIntegerFourBytes(0), avTransportChanges, renderingChanges);

		connectionService = serviceBinder.read(ConnectionManagerService.class);
		final ProtocolInfos protocolInfos = new ProtocolInfos();
		// Adds a protocol info for each DLNA profile except those whose content format starts with
		// image; for example, a format of image/jpeg is skipped. Profiles whose DLNAProtocolInfo
		// constructor throws are dropped silently.
		for (DLNAProfiles profile : DLNAProfiles.values()) {
			if (profile.getContentFormat().startsWith("image")) {
				continue;
			}

			try {
				protocolInfos.add(new DLNAProtocolInfo(profile));
			} catch (Exception ex) {
			}
		}

		connectionService.setManager(new DefaultServiceManager<ConnectionManagerService>(
				connectionService, null) {
			@Override
			public ConnectionManagerService createServiceInstance() {
				return new ConnectionManagerService(protocolInfos, null);
			}
		});

		avTransportService = serviceBinder.read(PlayerAVTransportService.class);
		// Creates the AVTransport implementation on demand, sharing rendererCore, and raises the
		// lock timeout to 2000 ms. The rendering-control manager below keeps the library's default
		// timeout.
		avTransportManager = new LastChangeAwareServiceManager<PlayerAVTransportService>(
				avTransportService, new AVTransportLastChangeParser()) {
			@Override
			public PlayerAVTransportService createServiceInstance() {
				return new PlayerAVTransportService(avTransportChanges, rendererCore);
			}

			@Override
			public int getLockTimeoutMillis() {
				return 2000;
			}
		};
		avTransportService.setManager(avTransportManager);

		renderingControlService = serviceBinder.read(PlayerRenderingControl.class);

		renderingControlManager = new LastChangeAwareServiceManager<PlayerRenderingControl>(
				renderingControlService, new RenderingControlLastChangeParser()) {
			@Override
			public PlayerRenderingControl createServiceInstance() {
				return new PlayerRenderingControl(renderingChanges, rendererCore);
			}
		};

		renderingControlService.setManager(renderingControlManager);

		try {
			// The stream name is read once here, so the published device and model names keep
			// whatever value it had at construction. A ValidationException is rethrown unchecked
			// and aborts construction.
			localDevice =
					new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("MediaRenderer", 1),
							new DeviceDetails("SoundSeeder - "+PlayerServiceProxy.getStreamName(),
									new ManufacturerDetails( "Example Vendor","http://www.vendor.example"), new ModelDetails(
											"SoundSeeder - " + PlayerServiceProxy.getStreamName(),
											"MediaRenderer of SoundSeeder on Android",
											"1"), new DLNADoc[] { new DLNADoc("DMR", DLNADoc.Version.V1_5) },
									null), new Icon[] { createIcon() }, new LocalService[] {
									avTransportService, renderingControlService, connectionService });
		} catch (ValidationException ex) {
			throw new RuntimeException(ex);
		}

		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				upnpService = (AndroidUpnpService) service;

				// register the renderer only once
				if (findAvTransportService() == null) {
					upnpService.getRegistry().addDevice(localDevice);
				}
				// Runs on every connection and replaces any poller left over from an earlier
				// binding.
				restartPolling();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Teardown is asynchronous, so upnpService becomes null only after the background
				// thread finishes.
				stopService();
			}
		};

	}

	/**
	 * Later calls keep the first instance and ignore their context argument.
	 */
	public static void createInstance(Context context) {
		if (instance == null) {
			instance = new UpnpRendererManager(context);
		}
	}

	public static UpnpRendererManager getInstance() {
		return instance;
	}

	// Builds a stable UDN from device properties, so it stays the same between installs.
	public static UDN createUdn(String hashContent) {
		// MD5 hashes the local IP address, model and manufacturer, using the platform default
		// charset. BigInteger(-1, digest).longValue() gives the low 64 bits of the negated digest,
		// which become the UUID's high half. The low half is hashContent.hashCode() sign-extended
		// to a long. A different IP address yields a different UDN, but the constructor saves the
		// first result.
		byte[] datas =
				(PlayerServiceProxy.getLocalIpAddress() + Build.MODEL + Build.MANUFACTURER)
						.getBytes();
		try {
			datas = MessageDigest.getInstance("MD5").digest(datas);
			return new UDN(new UUID(new BigInteger(-1, datas).longValue(), hashContent.hashCode()));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public Icon createIcon() {
		Resources r = context.getResources();
		// The drawable must be a BitmapDrawable or the cast throws. PNG ignores the quality of
		// 100, and the icon is declared 48x48 at 8 bits whatever the bitmap's real size.
		@SuppressLint("ResourceType")
		Bitmap icon =
				((BitmapDrawable) ResourcesCompat.getDrawable(r, R.mipmap.ic_launcher, null))
						.getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] imageAsBytes = stream.toByteArray();
		InputStream iconStream = new ByteArrayInputStream(imageAsBytes);
		try {
			return new Icon("image/png", 48, 48, 8, "icon.png", iconStream);
		} catch (IOException e) {
			throw new RuntimeException("Could not load icon", e);
		}
	}

	public void stopService() {
		// Runs on a new thread so the caller, such as onServiceDisconnected, does not wait. The
		// controller is unregistered first, then local devices are removed before the registry
		// shuts down.
		new Thread() {
			public void run() {
				rendererCore.unregister();
				if (upnpService != null) {
					upnpService.getRegistry().removeAllLocalDevices();
					upnpService.getRegistry().shutdown();
				}
				if (pollThread != null) {
					pollThread.interrupt();
				}
				upnpService = null;
			}
		}.start();
	}

	public ServiceConnection getServiceConnection() {
		return serviceConnection;
	}

	/**
	 * Waits up to 1000 ms for the old poller to stop. If that wait is interrupted, the old
	 * reference stays until the assignment below replaces it.
	 */
	public void restartPolling() {
		if (pollThread != null) {
			pollThread.interrupt();
			try {
				pollThread.join(1000);
				pollThread = null;
			} catch (InterruptedException e) {
			}
		}
		pollThread = new Thread() {
			public boolean running;

			// Also clears the running flag, so the loop exits even when the interrupt arrives
			// outside sleep.
			public void interrupt() {
				running = false;
				super.interrupt();
			};

			public void run() {
				try {
					running = true;
					while (running) {
						try {
							// A RuntimeException from either call is swallowed so polling
							// continues. A failure in the AVTransport call skips rendering control
							// for that round.
							getInstance().getAvTransportManager().fireLastChange();
							getInstance().getRenderingControlManager().fireLastChange();
						} catch (RuntimeException ex) {
						}
						// An interrupt during sleep throws InterruptedException, and the outer
						// catch ends the thread.
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
				}
			};
		};
		pollThread.start();
	}

	/**
	 * Returns null when no UPnP service is bound or the registry holds no local root device with
	 * this UDN; the true argument restricts the lookup to root devices.
	 */
	public LocalService findAvTransportService() {
		if (upnpService == null) {
			return null;
		}

		Device device = upnpService.getRegistry().getLocalDevice(udn, true);
		if (device == null) {
			return null;
		}

		return (LocalService) device.findService(new UDAServiceType("AVTransport", 1));
	}

	public LastChangeAwareServiceManager getAvTransportManager() {
		return avTransportManager;
	}

	public LastChangeAwareServiceManager getRenderingControlManager() {
		return renderingControlManager;
	}
}
