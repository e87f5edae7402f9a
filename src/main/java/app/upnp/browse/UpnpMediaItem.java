/*
 * Wraps one DIDL object from a content-directory browse as a DetailItem, mapping its properties
 * onto the getters the list adapter displays. Whether the object is a Container decides the
 * subtitle text, the artwork lookup, the duration and the sort criteria offered. toSong builds a
 * StreamedSong for a playable entry from those same getters.
 */
package app.upnp.browse;

import android.content.res.Resources;
import android.net.Uri;

import app.model.DetailItem;

import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.StreamedSong;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.meta.Service;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Album;
import org.jupnp.support.model.container.Container;

public class UpnpMediaItem extends DetailItem
{
    private final Service service;
    private final DIDLObject didlObject;
    /**
     * When true, getSummary appends the file extension of the resource URI to the title.
     */
    private Boolean numbered = false;
    private final Resources resources;

    public UpnpMediaItem(Resources resources, int level, Service service, DIDLObject object, AndroidUpnpService upnpService)
    {
        super(level);
        this.resources = resources;
        this.service = service;
        this.didlObject = object;
    }

    @Override
    public String getIcon()
    {
        // Non-containers with cached artwork return its URL; otherwise the genre is returned,
        // which may be null.
        String url = getCachedArtUrl();
        return url == null ? didlObject.getFirstPropertyValue(DIDLObject.Property.UPNP.GENRE.class) : url;
    }

    public String getResourceUri()
    {
        // A missing object and a missing first resource or value all give the same "N/A", and
        // getSummary and getCachedArtUrl then use that as the URI.
        if (didlObject == null)
            return "N/A";

        Res res = didlObject.getFirstResource();
        return (res == null || res.getValue() == null) ? "N/A" : res.getValue();
    }

    public Service getService()
    {
        return service;
    }

    @Override
    public String getSummary()
    {
        // The extension is derived by LibraryManager from getResourceUri, so an entry without a
        // resource passes "N/A" to it.
        return numbered ? didlObject.getTitle() + "." + LibraryManager.getFileExtension(getResourceUri()) : didlObject.getTitle();
    }

    public String getId()
    {
        return didlObject.getId();
    }

    public void setNumbered(Boolean b)
    {
        numbered = b;
    }

    public SortCriterion[] getSortCriteria()
    {
        if (didlObject instanceof Album)
        {
            // Albums are browsed in ascending track-number order, and any other object gets null
            // criteria.
            return new SortCriterion[]
            {
                new SortCriterion(true, "upnp:originalTrackNumber")
            };
        }

        return null;
    }

    public boolean isContainer()
    {
        return didlObject instanceof Container;
    }

    public Container getContainer()
    {
        return isContainer() ? (Container) didlObject : null;
    }

    public StreamedSong toSong()
    {
        StreamedSong song = new StreamedSong();
        song.setArtist(getKey());
        song.setTitle(getSummary());
        // The stream URL comes from getTitle, while path holds the DIDL resource URI.
        song.setStreamUrl(getTitle());
        song.path = getResourceUri();
        song.setIcyEnabled(true);
        song.setDuration(getDurationMillis());
        return song;
    }

    public long getDurationMillis()
    {
        if (isContainer())
            return 0;

        List<Res> resources = didlObject.getResources();
        if (resources == null || resources.size() == 0)
            return 0;

        // Only the first resource's duration is read.
        String time = didlObject.getResources().get(0).getDuration();
        if (time == null)
            return 0;

        try
        {
            // A plain integer string is returned unchanged.
            return Long.valueOf(time);
        } catch (Exception e)
        {
            // fall through
        }

        try
        {
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
            // Parsing in GMT makes Date.getTime equal the elapsed time, so "0:03:25.000" gives
            // 205000 ms. A value without the fractional part, such as "0:03:25", fails to parse
            // and yields 0.
            timeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = timeFormatter.parse(time);
            return d.getTime();
        } catch (Exception e)
        {
            // unparsable duration
        }

        return 0;
    }

    public String getCachedArtUrl()
    {
        if (isContainer())
            return null;

        // The URI is parsed and turned back into a string, and that string is the lookup key
        // passed to LibraryManager's art cache.
        Uri uri = Uri.parse(getResourceUri());
        return LibraryManager.getInstance().findCachedArtUrl(uri.toString());
    }

    @Override
    public String getKey()
    {
        if (isContainer())
        {
            // A container with childCount 12 gives "12 " followed by the items string; when the
            // count is unknown it falls back to the dir string.
            if (getContainer().getChildCount() != null)
                return getContainer().getChildCount() + " " + resources.getString(R.string.items);
            else return resources.getString(R.string.dir);
        }

        List<Res> resources = didlObject.getResources();
        if (resources == null || resources.size() == 0)
            return "N/A";

        String resolution = didlObject.getResources().get(0).getResolution();
        if (resolution != null)
            return resolution;

        String name = didlObject.getCreator();
        // A creator starting with "Unknown" returns null, which hides the subtitle in
        // MediaListAdapter, and a missing creator gives the files string.
        return name == null ? this.resources.getString(R.string.files) : (name.startsWith("Unknown") ? null : name);
    }
}
