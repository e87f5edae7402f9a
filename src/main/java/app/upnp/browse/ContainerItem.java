/*
 * Wraps a UPnP device as a row of the browse list. The parent item gets a folder icon, the
 * friendly name and the model name. Browsing starts at container id "0" of the device's
 * ContentDirectory service, with no sort order.
 */
package app.upnp.browse;

import app.model.DetailItem;

import com.norrirex.android.soundseeder.player.R;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.model.SortCriterion;

/**
 * One media server in the server list: its name, and the root container ("0") of its
 * ContentDirectory. Rows of the same device are equal.
 */
public class ContainerItem extends DetailItem {
    private final Device device;

    public ContainerItem(Device device) {
        super(R.drawable.ic_folder_gray_36dp, device.getDetails().getFriendlyName(),
                device.getDetails().getModelDetails().getModelName());
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    public Service getService() {
        // Null when the device has no ContentDirectory. ContentCache only builds rows for devices
        // that have one.
        return device.findService(new UDAServiceType("ContentDirectory"));
    }

    public String getId() {
        return "0";
    }

    public SortCriterion[] getSortCriteria() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContainerItem && device.equals(((ContainerItem) o).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
