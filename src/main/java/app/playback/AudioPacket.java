package app.playback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A pooled packet of audio data and timing information.
 */
public class AudioPacket {

	public final static ArrayList POOL = new ArrayList(16);

	public byte[] data;
	public boolean keyFrame;
	public long timestamp;
	public long position;
	public int format;
	public int duration;
	public int flags;
	public boolean recycled;

	/**
	 * Indicates how many readers are holding this packet.
	 */
	public int refCount = 0;

	/**
	 * Create a new packet.
	 */
	public AudioPacket() {
	}

	/**
	 * Obtain a reusable stream packet from the pool.
	 * 
	 * @return If a reusable packet is available it is returned,
	 * a new packet instance is created otherwise.
	 */
	public synchronized static AudioPacket obtain() {
		synchronized (POOL) {
			if (POOL.isEmpty() == false) {
				AudioPacket cached = (AudioPacket) POOL.remove(0);
				BufferPool.release(cached.getData());
				cached.setData(null);
				return cached;
			}
		}
		return new AudioPacket();
	}

	/**
	 * Obtain a reusable stream packet from the pool.
	 * 
	 * @param buffer		the buffer
	 * @param timestamp		the timestamp of the packet
	 * @param keyFrame		true if this is a keyframe
	 * @param format		the format of the packet
	 * @param duration		the duration of the packet
	 * @param flags			the flags of the packet
	 * @param position		the playback position within the stream
	 * 
	 * @return If a reusable packet is available it is returned,
	 * a new packet instance is created otherwise.
	 */
	public static AudioPacket create(byte[] buffer, long timestamp, boolean keyFrame, int format, int duration, int flags, long position) {
		AudioPacket packet = obtain();
		packet.setData(buffer);
		packet.setTimestamp(timestamp);
		packet.setKeyFrame(keyFrame);
		packet.setFormat(format);
		packet.setDuration(duration);
		packet.setFlags(flags);
		packet.setPosition(position);
		packet.recycled = false;
		packet.refCount = 0;
		return packet;
	}

	/**
	 * Returns the header size: 8 if the flags are 3, otherwise 16.
	 */
	public int getHeaderSize ()
	{
		return flags != 3 ? 16 : 8;
	}

	/**
	 * @return the duration value of this packet.
	 */
	public int getFormat() {
		return duration;
	}

	/**
	 * Maps the value of {@link #getFormat()} to a channel count,
	 * 1 for values that are not known.
	 */
	public int getChannelCount() {
		switch (getFormat()) {
			case 12:
				return 2;
			case 204:
				return 4;
			case 252:
				return 6;
			case 1020:
				return 8;
			default:
				return 1;
		}
	}

	/**
	 * Get the raw audio data.
	 *
	 * @return the raw audio data.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Save the audio data buffer.
	 * <p>
	 * @param data the audio raw data buffer.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Is this a keyframe.
	 * 
	 * @return If true, this is a keyframe.
	 */
	public boolean isKeyFrame() {
		return keyFrame;
	}

	/**
	 * Get the stream timestamp.
	 * 
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Set the playback timestamp of the audio packet.
	 * 
	 * @param timestamp	the timestamp
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Set the duration of the packet.
	 * 
	 * @param duration		the duration of the packet
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Set the keyframe state.
	 *
	 * @param isKeyFrame    true if this is a keyframe
	 */
	public void setKeyFrame(boolean isKeyFrame) {
		this.keyFrame = isKeyFrame;
	}

	/**
	 * Set the format for this packet.
	 * 
	 * @param format		the format
	 */
	public void setFormat(int format) {
		this.format = format;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getDataSize() {
		return data == null ? 0 : data.length;
	}

	/**
	 * Get the packet playback position.
	 * 
	 * @return The packets position.
	 */
	public long getPosition() {
		return position;
	}

	/**
	 * Read an instance of this audio info object.
	 *
	 * @param is      the stream to read from
	 * @return the AudioPacket read from the stream
	 * @throws IOException      on io errors
	 * @throws InterruptedException on interruption exception
	 */
	public static AudioPacket readFrom(DataInputStream is) throws IOException, InterruptedException {
		AudioPacket sp = AudioPacket.obtain();

		sp.setKeyFrame(is.readBoolean());
		sp.setFormat(is.readInt());
		sp.setDuration(is.readInt());
		sp.setFlags(is.readInt());
		sp.setTimestamp(is.readLong());
		sp.setPosition(is.readLong());

		int l = is.readInt();
		if (l < 0) {
			sp.recycle();
			throw new IOException("Invalid packet length: " + l);
		}
		byte[] data = BufferPool.obtain(l);
		for (int i = l; i > 0; ) {
			int r = is.read(data, l - i, i);
			if (r > 0) {
				i -= r;
			} else if (r < 0) {
				sp.recycle();
				throw new EOFException("DataInputStream closed");
			} else {
				Thread.sleep(3);
			}
		}
		sp.setData(data);

		return sp;
	}

	/**
	 * Write this audio info instance to the stream.
	 *
	 * @param os             the stream to write to
	 * @param streamTime1970 the time subtracted from the timestamp before it is written
	 * @param force          true to write the packet as a keyframe
	 * @throws IOException on io errors
	 */
	public void writeTo(DataOutputStream os, long streamTime1970, boolean force) throws IOException {

		os.writeBoolean(this.keyFrame || force);
		os.writeInt(format);
		os.writeInt(duration);
		os.writeInt(this.flags);
		os.writeLong(this.timestamp - streamTime1970);
		os.writeLong(this.position);
		byte[] data = this.getData();
		if (data != null) {
			os.writeInt(data.length);
			os.write(data, 0, data.length);
		} else {
			os.writeInt(0);
			byte[] array = new byte[0];
			os.write(array);
		}
		os.flush();
	}

	/**
	 * Recycle the instance and return it to the pool
	 * for reuse.
	 */
	public void recycle() {
		synchronized (POOL) {
			recycled = true;
			POOL.add(this);
		}
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public synchronized void retain() {
		refCount++;
	}

	/**
	 * Get the format value.
	 *
	 * @return the format value
	 */
	public int getCodec() {
		return format;
	}

	/**
	 * Release one reference; the packet is recycled
	 * when no references remain.
	 */
	public synchronized void release() {
		if (--refCount == 0) {
			recycle();
		}
	}

}
