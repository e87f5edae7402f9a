/*
 * Sits between the UPnP AV transport and rendering services and the local player: requests such as
 * setting a URI, play, pause, seek or volume go to PlayerServiceProxy or AudioManager. Each change
 * is then written into the AVTransport or RenderingControl LastChange so subscribed controllers
 * are notified. bind has to run first, because it stores the instance id and both LastChange
 * objects that every evented setter reads, and it registers this object for EventBus player
 * events. setMediaUri parses DIDL-Lite metadata, records the media type in the static
 * currentMediaType and starts streaming. onEvent and onEventMainThread then keep the transport
 * state and duration in step with the player, and the methods that replace mediaInfo, positionInfo
 * or transportInfo are synchronized on the instance.
 */
package app.upnp;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.model.StreamedSong;

import de.greenrobot.event.EventBus;
import app.media.RemoteVolume;
import org.jupnp.support.contentdirectory.DIDLParser;
import app.playback.TransportCommand;
import player.state.AudioOutput;
import player.state.SongPosition;

import java.net.URI;
import java.util.List;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

/**
 * Maps DLNA UPnP transport and rendering commands to the player service. This controller keeps the playback state (TransportInfo, PositionInfo, MediaInfo),
 * publishes state changes through the Cling LastChange objects for UPnP events, and delegates the actual media playback commands to PlayerServiceProxy.
 */
public class PlaybackController {

	/**
	 * Track length in milliseconds as last reported by a SongPosition event; getMediaInfo reads it
	 * for audio, so it stays 0 until the player has reported a song.
	 */
	public long durationMillis;

	/**
	 * Set only by bind; methods that publish through the LastChange objects need bind to have run
	 * first.
	 */
	public UnsignedIntegerFourBytes instanceId;
	public LastChange avTransportLastChange;
	public LastChange renderingControlLastChange;

	/**
	 * Replaced as a whole object by setTransportState rather than mutated, and volatile so readers
	 * that skip the lock still see the newest instance.
	 */
	public volatile TransportInfo transportInfo = new TransportInfo();
	public PositionInfo positionInfo = new PositionInfo();
	public MediaInfo mediaInfo = new MediaInfo();

	/**
	 * Static, so shared by every instance; setMediaUri overwrites it with the title of the first
	 * DIDL item.
	 */
	public static String tempArtFileName = "temp.jpg";
	/**
	 * Raw DIDL-Lite string from the last setMediaUri, possibly null; MediaInfo objects rebuilt
	 * later substitute an empty string for null.
	 */
	public String currentMetadata = null;

	//Define DLNA Media Type
	private final static int DLNA_MEDIA_VIDEO = 0;
	private final static int DLNA_MEDIA_AUDIO = 1;
	private final static int DLNA_MEDIA_IMAGE = 2;

	//Default to audio.
	public static int currentMediaType = DLNA_MEDIA_AUDIO;

	/**
	 * EventBus registration is what makes onEvent and onEventMainThread receive TransportCommand
	 * and SongPosition posts.
	 */
	public void bind(UnsignedIntegerFourBytes instanceId, LastChange avTransportLastChange, LastChange renderingControlLastChange) {
		this.instanceId = instanceId;
		this.avTransportLastChange = avTransportLastChange;
		this.renderingControlLastChange = renderingControlLastChange;

		//Register for player events
		EventBus.getDefault().register(this);
	}

	/**
	 * Unregistering comes first so no later player event can move the state away from the STOPPED
	 * that is published next.
	 */
	public void unregister(){
		//Unregister from player events.
		EventBus.getDefault().unregister(this);

		setTransportState(TransportState.STOPPED);
	}

	/**
	 * For audio the info is rebuilt from durationMillis, e.g. 205500 ms becomes 205 seconds, and
	 * both duration variables are published again; for video or image the MediaInfo built by
	 * setMediaUri is returned unchanged.
	 */
	public synchronized MediaInfo getMediaInfo() {
		if (currentMediaType == DLNA_MEDIA_AUDIO) {
			String dur = ModelUtil.toTimeString(durationMillis / 1000);

			mediaInfo = new MediaInfo(mediaInfo.getCurrentURI(),
					currentMetadata != null ? currentMetadata : "", new UnsignedIntegerFourBytes(1), dur,
					StorageMedium.NETWORK);

			getAVTransportLastChange().setEventedValue(getInstanceId(),
					new AVTransportVariable.CurrentTrackDuration(dur),
					new AVTransportVariable.CurrentMediaDuration(dur)
			);
		}

		return mediaInfo;
	}

	/**
	 * Result is published as CurrentTransportActions; a state outside the three cases, such as
	 * TRANSITIONING, yields null.
	 */
	public synchronized TransportAction[] getAllowedActions() {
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

	public UnsignedIntegerFourBytes getInstanceId() {
		return instanceId;
	}

	public LastChange getAVTransportLastChange() {
		return avTransportLastChange;
	}

	public LastChange getRenderingControlLastChange() {
		return renderingControlLastChange;
	}

	public synchronized void setTransportState(TransportState transportState) {
		TransportState old = transportInfo.getCurrentTransportState();

		// transportInfo must be replaced before publishing, because getAllowedActions reads it;
		// the actions sent then match the new state, e.g. PLAYING gives Stop, Pause and Seek.
		transportInfo = new TransportInfo(transportState);

		getAVTransportLastChange().setEventedValue(getInstanceId(),
				new AVTransportVariable.TransportState(transportState),
				new AVTransportVariable.CurrentTransportActions(getAllowedActions()));
	}

	public void seekToMillis(int millis) {
			PlayerServiceProxy.seekToPosition(millis * 1000L);
			// PLAYING is published right after the seek request, without waiting for a player
			// event.
			setTransportState(TransportState.PLAYING);
	}

	public void play() {
		// togglePlay flips between playing and paused, so it is called only when the player is not
		// already playing; otherwise a repeated Play would pause it.
		if (TransportCommand.Play != PlayerServiceProxy.getPlayerStatus())
			PlayerServiceProxy.togglePlay();

		setTransportState(TransportState.PLAYING);
	}

	public synchronized TransportInfo getTransportInfo() {
		return transportInfo;
	}

	public void playNext() {
		PlayerServiceProxy.playNext();
	}

	/**
	 * Parses the metadata, rebuilds mediaInfo and positionInfo, publishes the new URI and, for
	 * audio or video, hands the stream to the player at once.
	 */
	public synchronized void setMediaUri(URI uri, String currentURIMetaData) {
		currentMetadata = currentURIMetaData;

		DIDLParser metaParser = new DIDLParser();
		// Stays 0 unless an audio item carries a parseable duration, which gives a published media
		// duration of zero seconds.
		Long duration = 0l;
		String artistName = "dlna Stream";

		// The URI itself is the title when no video or audio item supplies one.
		String title = uri.toASCIIString();

		String albumArtURI = null;
		String album = null;

		Long bitRate = null;
		Long sampleRate = null;
		String mimeType = null;
		Long nrAudioChannels = null;
		Long sampleSize = null;

		//Metadata is optional; without it the stream is treated as audio.
		if (null != currentURIMetaData) {
			try {
				// Any exception here, including one from reading the first resource of an item
				// that has none, is caught below and the type falls back to audio.
				List<Item> items = metaParser.parse(currentURIMetaData).getItems();

				if (items != null && items.size() > 0) {
					Item iRecord = items.get(0);

					// Bitrate, sample rate, channel count and sample size come from the first
					// resource only.
					Res itemRes = iRecord.getResources().get(0);
					bitRate = itemRes.getBitrate();
					sampleRate = itemRes.getSampleFrequency();
					nrAudioChannels = itemRes.getNrAudioChannels();
					sampleSize = itemRes.getBitsPerSample();

					tempArtFileName = iRecord.getTitle();

					// An item that is not video, audio or image, or an empty item list, leaves
					// currentMediaType as the previous call set it, since the field is static.
					if (iRecord instanceof VideoItem) {
						currentMediaType = DLNA_MEDIA_VIDEO;
						VideoItem vItem = (VideoItem) iRecord;

						title = vItem.getTitle();
						album = vItem.getDescription();
						artistName = vItem.getCreator();

						for (DIDLObject.Property prop : vItem.getProperties()) {
							if ("albumArtURI".equals(prop.getDescriptorName())) {
								albumArtURI = prop.getValue().toString();
								break;
							}
						}
					} else if (iRecord instanceof AudioItem) {
						currentMediaType = DLNA_MEDIA_AUDIO;
						String currentMime;

						// Without protocol info mimeType stays null and song.mimeType is not set
						// further down.
						ProtocolInfo pInfo = itemRes.getProtocolInfo();
						if (null != pInfo) {
							currentMime = pInfo.getContentFormatMimeType().getType() + "/"
									+ pInfo.getContentFormatMimeType().getSubtype();
							mimeType = currentMime;
						}

						AudioItem aItem = (AudioItem) iRecord;

						title = aItem.getTitle();

						// Only a MusicTrack supplies an album; other audio items leave album null.
						if (aItem instanceof MusicTrack) {
							MusicTrack aTrack = (MusicTrack) iRecord;
							album = aTrack.getAlbum();
						}

						artistName = aItem.getCreator();

						for (DIDLObject.Property prop : aItem.getProperties()) {
							if ("albumArtURI".equals(prop.getDescriptorName())) {
								albumArtURI = prop.getValue().toString();
								break;
							}
						}
						//Duration of the first resource that has one, as h:m:s.
						for (Res res : aItem.getResources()) {
							String temp = res.getDuration();
							if (null != temp) {

								// Example: "0:03:25.500" splits into three parts, giving 25500 + 3
								// × 60000 + 0 × 3600000 = 205500 ms; a string with any other
								// number of parts leaves duration at 0.
								String[] timeUnit = temp.split(":");
								try {
									if (timeUnit.length == 3) {
										duration = (long) (Double.parseDouble(timeUnit[2]) * 1000);
										duration += Long.parseLong(timeUnit[1]) * 60000;
										duration += Long.parseLong(timeUnit[0]) * 3600000;
									}
								} catch (Exception e) {
									// A bad field is logged and duration keeps whatever was added
									// before the failing part, or 0; the loop still stops at this
									// resource.
									Log.e("DLNAPlayer", "Invalid duration: " + temp);
								}
								break;
							}
						}


					} else if (iRecord instanceof ImageItem) {
						currentMediaType = DLNA_MEDIA_IMAGE;
					}
				}
			} catch (Exception e) {
				Log.e("DLNAPlayer", "Invalid metadata", e);
				currentMediaType = DLNA_MEDIA_AUDIO;
			}
		} else {
			currentMediaType = DLNA_MEDIA_AUDIO;
		}

		// Duration is passed as whole seconds, e.g. 205500 ms becomes 205.
		mediaInfo = new MediaInfo(uri.toString(), currentURIMetaData, new UnsignedIntegerFourBytes(1),
				ModelUtil.toTimeString(duration/1000), StorageMedium.NETWORK);

		positionInfo = new PositionInfo(1, currentURIMetaData, uri.toString());

		//Notify UPnP Controller
		getAVTransportLastChange().setEventedValue(getInstanceId(),
				new AVTransportVariable.AVTransportURI(uri),
				new AVTransportVariable.CurrentTrackURI(uri));

		//Only video and audio are handed to the player.
		if (currentMediaType == DLNA_MEDIA_VIDEO || currentMediaType == DLNA_MEDIA_AUDIO) {
			// Image items skip this block, so their URI and info are published but nothing is
			// played.
			StreamedSong song = new StreamedSong();

			song.setStreamUrl(albumArtURI);
			song.setArtist(artistName);
			song.setAlbum(album);
			song.setTitle(title);

			song.path = uri.toString();
			song.setIcyEnabled(true);

			song.setDuration(duration);
			// Math.toIntExact throws ArithmeticException for values outside the int range, and
			// this code is outside the try, so it reaches the caller.
			if (bitRate != null)
				song.bitrate = Math.toIntExact(bitRate);
			if (sampleRate != null)
				song.sampleRate = Math.toIntExact(sampleRate);
			if (mimeType != null)
				song.mimeType = mimeType;
			if (nrAudioChannels != null)
				song.audioChannels = Math.toIntExact(nrAudioChannels);
			if (sampleSize != null)
				song.sampleSize = Math.toIntExact(sampleSize);

			// The queue plays the pending stream only in renderer mode.
			EventBus.getDefault().postSticky(AudioOutput.dmr);
			// The sticky post comes first so the renderer output mode is already set when
			// playStreamNow runs.
			PlayerServiceProxy.playStreamNow(song);
		}
	}

	public void playPrevious() {
		PlayerServiceProxy.playPrevious();
	}

	public void stop() {
		PlayerServiceProxy.stopPlayer();

		// STOPPED is published right after the stop request, without waiting for the player.
		setTransportState(TransportState.STOPPED);
	}

	/**
	 * Applies the mute state to the playlist state and publishes the current volume and mute state.
	 * @param desiredMute
	 */
	public synchronized void setMuted(boolean desiredMute) {
			// When a local device exists, the published mute is whether that device is
			// disconnected, not desiredMute; without one desiredMute is echoed.
			if (PlayerServiceProxy.getLocalDevice()!=null)
				((RemoteVolume)PlayerServiceProxy.getLocalDevice()).setMuted(desiredMute);

			AudioManager audioManager = (AudioManager) PlayerServiceProxy.service.getSystemService(Context.AUDIO_SERVICE);
			float currentVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			// Volume is published as a truncated percentage, e.g. 7 of 15 gives 46.
			getRenderingControlLastChange().setEventedValue(getInstanceId(),
					new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, (int) ((currentVolume / maxVolume) * 100))),
					new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, PlayerServiceProxy.getLocalDevice() != null ? !PlayerServiceProxy.getLocalDevice().isConnected() : desiredMute)));
	}

	public synchronized PositionInfo getPositionInfo() {
		// Video and image positions stay 0, since only audio reads the player position.
		long timeMs = 0L;

		if (currentMediaType == DLNA_MEDIA_AUDIO) {
			timeMs = PlayerServiceProxy.getPlayedMillis();
		}
		// One second is added to any positive position: 61500 ms becomes 62500 and is reported as
		// 62 seconds for both relative and absolute time; 0 stays 0.
		if (timeMs>0)
			timeMs+=1000L;

		positionInfo = new PositionInfo(1, mediaInfo.getMediaDuration(), mediaInfo.getCurrentURI(),
				ModelUtil.toTimeString(timeMs / 1000), ModelUtil.toTimeString(timeMs / 1000));

		return positionInfo;
	}

	/**
	 * Ranges from 0 to 1; PlayerRenderingControl treats exactly 0 as muted.
	 */
	public float getVolumeFraction() {
		AudioManager audioManager = (AudioManager) PlayerServiceProxy.service.getSystemService(Context.AUDIO_SERVICE);
		float currentVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return currentVolume / maxVolume;
	}

	/**
	 * Changes started on the player itself are published here; commands other than Stop, Play and
	 * Pause are ignored.
	 */
	public void onEvent(TransportCommand command) {
		if (TransportCommand.Stop.equals(command))
			setTransportState(TransportState.STOPPED);
		else if (TransportCommand.Play.equals(command))
			setTransportState(TransportState.PLAYING);
		else if (TransportCommand.Pause.equals(command))
			setTransportState(TransportState.PAUSED_PLAYBACK);
	}

	//Handles player's updates on song duration.
	public synchronized void onEventMainThread(SongPosition songPosition){
		// Unlike getMediaInfo this runs for every media type, so a video's duration is replaced by
		// the player's value as well.
		this.durationMillis = songPosition.getSong().duration;
		String dur = ModelUtil.toTimeString(durationMillis / 1000);

		mediaInfo = new MediaInfo(mediaInfo.getCurrentURI(),
				currentMetadata != null ? currentMetadata : "", new UnsignedIntegerFourBytes(1), dur,
				StorageMedium.NETWORK);

		getAVTransportLastChange().setEventedValue(getInstanceId(),
				new AVTransportVariable.CurrentTrackDuration(dur),
				new AVTransportVariable.CurrentMediaDuration(dur)
		);
	}

	public synchronized void setVolume(double volume) {
		AudioManager audioManager = (AudioManager) PlayerServiceProxy.service.getSystemService(Context.AUDIO_SERVICE);
		float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Truncates, e.g. 0.5 with a maximum of 15 gives 7.5 and sets 7.
		int targetVolume = (int) (maxVolume * volume);

		try {
			// Flags of 0 change the level without showing the system volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
		} catch (SecurityException sec) {
			//Ignore if the volume may not be changed.
		}

		// The published volume is the requested percentage (0.5 gives 50), not the level applied,
		// and it is sent even when the SecurityException was ignored.
		getRenderingControlLastChange().setEventedValue(getInstanceId(),
				new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, (int) (volume * 100))),
				new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, !PlayerServiceProxy.getLocalDevice().isConnected() ?  true : false)));
	}

	public void pause() {
		PlayerServiceProxy.pausePlayback();

		// PAUSED_PLAYBACK is published right after the pause request, without waiting for the
		// player.
		setTransportState(TransportState.PAUSED_PLAYBACK);
	}
}
