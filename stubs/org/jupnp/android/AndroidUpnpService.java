// Stand-in for Cling's Android glue (org.fourthline.cling.android.AndroidUpnpService), which no
// published jUPnP jar holds: what the bound UPnP service hands to its clients.
package org.jupnp.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
