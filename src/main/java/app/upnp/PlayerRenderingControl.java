/*
 * Answers RenderingControl requests by reading and setting the Android music stream level through
 * PlaybackController, keeping no volume or mute state of its own. Each getter and setter first
 * rejects any channel other than Master, then converts between the UPnP 0 to 100 scale and the
 * fraction PlaybackController uses.
 */
package app.upnp;

import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;

/**
 * Custom rendering control that delegates volume/mute operations to the actual media player rather than managing its own independent state. This ensures the DLNA controller sees the real player volume.
 */
public class PlayerRenderingControl extends AbstractAudioRenderingControl {

	public final PlaybackController playback;
	/**
	 * Instance 0 is the only one reported, though the instanceId arguments below are not compared
	 * with it.
	 */
	public final UnsignedIntegerFourBytes instanceId = new UnsignedIntegerFourBytes(0);

	public PlayerRenderingControl(LastChange lastChange, PlaybackController playbackController) {
		super(lastChange);
		this.playback = playbackController;
	}

	@Override
	public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
		return new UnsignedIntegerFourBytes[] {instanceId};
	}

	@Override
	public Channel[] getCurrentChannels() {
		return new Channel[] {Channel.Master};
	}

	@Override
	public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
		checkMasterChannel(channelName);
		// Mute is derived from the stream level: true only when the fraction is exactly 0,
		// regardless of any earlier setMute call.
		return playback.getVolumeFraction() == 0f;
	}

	@Override
	public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
		checkMasterChannel(channelName);
		float fraction = playback.getVolumeFraction();
		// Truncates, e.g. a fraction of 0.466 gives 46.
		long volume = (long) (fraction * 100.0);
		return new UnsignedIntegerTwoBytes(volume);
	}

	@Override
	public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) throws RenderingControlException {
		checkMasterChannel(channelName);
		playback.setMuted(desiredMute);
	}

	@Override
	public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) throws RenderingControlException {
		checkMasterChannel(channelName);
		// Example: 75 becomes 0.75, which PlaybackController scales by the stream maximum.
		double fraction = desiredVolume.getValue().doubleValue() / 100.0;
		playback.setVolume(fraction);
	}

	public void checkMasterChannel(String channelName) throws RenderingControlException {
		// The name is resolved by the base class's getChannel; any channel that is not Master
		// yields ARGUMENT_VALUE_INVALID.
		if (!getChannel(channelName).equals(Channel.Master)) {
			throw new RenderingControlException(ErrorCode.ARGUMENT_VALUE_INVALID, "Unsupported audio channel: " + channelName);
		}
	}
}
