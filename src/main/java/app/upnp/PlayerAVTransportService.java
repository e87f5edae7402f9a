package app.upnp;

import android.util.Log;

import java.net.URI;
import java.util.logging.Logger;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;

public class PlayerAVTransportService extends AbstractAVTransportService {

    public final static Logger LOG = Logger.getLogger(PlayerAVTransportService.class.getName());

    public final PlaybackController playback;

    public final UnsignedIntegerFourBytes instanceId = new UnsignedIntegerFourBytes(0);
    public volatile TransportInfo transportInfo = new TransportInfo();
    public LastChange lastChange = new LastChange(new AVTransportLastChangeParser());

    public PlayerAVTransportService(LastChange lastChange, PlaybackController playbackController) {
        super(lastChange);
        this.playback = playbackController;
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[] {instanceId};
    }

    /**
     * Gets the allowed transport actions.
     *
     * @param instanceId      the instance id of an existing service
     * @return the allowed actions for the current transport state
     */
    @Override
    public TransportAction[] getCurrentTransportActions(final UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        if (!this.instanceId.equals(instanceId)) {
            throw new AVTransportException(AVTransportErrorCode.INVALID_INSTANCE_ID);
        }

        return playback.getAllowedActions();
    }

    public final synchronized TransportAction[] getAllowedActions() {
        TransportAction[] actions = null;
        switch (transportInfo.getCurrentTransportState()) {
            case PAUSED_PLAYBACK:
                actions = new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek, TransportAction.Play};
                break;
            case PLAYING:
                actions = new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
                break;
            case STOPPED:
                actions = new TransportAction[]{TransportAction.Play};
                break;
        }
        return actions;
    }

    /**
     * Provides information about current storage media
     *
     * @param instanceId      the instance id of an existing service
     */
    @Override
    public DeviceCapabilities getDeviceCapabilities(final UnsignedIntegerFourBytes instanceId) {
        return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
    }

    @Override
    public MediaInfo getMediaInfo(final UnsignedIntegerFourBytes instanceId) {
        Log.d("DefAVTransportService", "getMediaInfo called");
        return playback.getMediaInfo();
    }

    /**
     * Provides information about the media transport settings that are currently in use.
     *
     * @param instanceId      the instance id of an existing service
     */
    @Override
    public TransportSettings getTransportSettings(final UnsignedIntegerFourBytes instanceId) {
        return new TransportSettings(PlayMode.NORMAL);
    }

    /**
     * Opens the Uri and plays the file.
     *
     * @param instanceId      the instance id of an existing service
     * @param currentURI      the URI
     * @param currentURIMetaData the metadata of the URI
     * @throws AVTransportException if the URI is malformed or not HTTP or file:
     */
    @Override
    public void setAVTransportURI(final UnsignedIntegerFourBytes instanceId, final String currentURI, final String currentURIMetaData) throws AVTransportException {
        URI uri;
        try {
            uri = new URI(currentURI);
        } catch (Exception ex) {
            throw new AVTransportException(ErrorCode.INVALID_ARGS, "CurrentURI can not be null or malformed");
        }

        if (!currentURI.startsWith("http") && !currentURI.startsWith("file:")) {
            throw new AVTransportException(ErrorCode.INVALID_ARGS, "Only HTTP and file: resource identifiers are supported");
        }

        playback.setMediaUri(uri, currentURIMetaData);
    }

    /**
     * (NOT IMPLEMENTED)
     *
     * @param instanceId      the instance id of an existing service
     * @param nextURI         the URL of the next media file
     * @param nextURIMetaData the metadata of the next media file
     */
    @Override
    public void setNextAVTransportURI(final UnsignedIntegerFourBytes instanceId, final String nextURI, final String nextURIMetaData) {
        //Unused.
    }

    /**
     * (NOT IMPLEMENTED)
     *
     * @param instanceId      ignored
     */
    @Override
    public void record(final UnsignedIntegerFourBytes instanceId) {
        //Unused.
    }

    /**
     * Fast forward or backward to a specific position on the track.
     *
     * @param instanceId      ignored
     * @param unit            the seek mode; only REL_TIME is supported
     * @param target          a position
     */
    @Override
    public void seek(final UnsignedIntegerFourBytes instanceId, final String unit, final String target) throws AVTransportException {
        try {
            if (!SeekMode.valueOrExceptionOf(unit).equals(SeekMode.REL_TIME))
                throw new IllegalArgumentException();

            playback.seekToMillis(new Long(ModelUtil.fromTimeString(target)).intValue() * 1000);
        } catch (IllegalArgumentException ex) {
            throw new AVTransportException(
                    AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, "Unsupported seek mode: " + unit
            );
        }
    }

    /**
     * Move to the next track.
     *
     * @param instanceId      the instance id of an existing service
     */
    @Override
    public void next(final UnsignedIntegerFourBytes instanceId) {
        playback.playNext();
    }

    /**
     * Move to the previous track.
     *
     * @param instanceId ignored
     */
    @Override
    public void previous(final UnsignedIntegerFourBytes instanceId) {
        playback.playPrevious();
    }

    /**
     * Gets info about the current transport
     *
     * @param instanceId      the instance id of an existing service
     */
    @Override
    public TransportInfo getTransportInfo(final UnsignedIntegerFourBytes instanceId)
    {
        return playback.getTransportInfo();
    }

    /**
     * Pauses the playback.
     *
     * @param instanceId ignored
     */
    @Override
    public void pause(final UnsignedIntegerFourBytes instanceId) {
        playback.pause();
    }

    /**
     * Stops the playback.
     *
     * @param instanceId      the instance id of an existing service
     */
    @Override
    public void stop(final UnsignedIntegerFourBytes instanceId) {
        playback.stop();
    }

    /**
     * Starts playing the playback.
     *
     * @param instanceId      the instance id of an existing service
     * @param speed           ignored
     */
    @Override
    public void play(final UnsignedIntegerFourBytes instanceId, final String speed) {
        playback.play();
    }

    @Override
    public PositionInfo getPositionInfo(final UnsignedIntegerFourBytes instanceId)  {
        return playback.getPositionInfo();
    }

    /**
     * (NOT IMPLEMENTED)
     *
     * @param instanceId ignored
     */
    @Override
    public void setPlayMode(final UnsignedIntegerFourBytes instanceId, final String newPlayMode) {
        //Unused by app.
    }

    /**
     * (NOT IMPLEMENTED)
     *
     * @param instanceId          the instance id of an existing service
     * @param newRecordQualityMode can be values of RecordQualityMode
     */
    @Override
    public void setRecordQualityMode(final UnsignedIntegerFourBytes instanceId, final String newRecordQualityMode) {
        //Unused by app.
    }
}
