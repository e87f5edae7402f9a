/*
 * Writes the start of an unbounded PCM audio HTTP response: an HTTP header block followed by a
 * RIFF/WAV header whose size fields are fixed values, since the stream length is unknown. Callers
 * write the HTTP headers first, then the WAV header, then raw samples. All multi-byte WAV fields
 * go through the little-endian writers, which reject out-of-range values.
 */
package app.streaming;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public abstract class WavWriter {

    /**
     * Four-byte chunk tags written verbatim into the header.
     */
    public static final byte[] riffTag = {0x52, 0x49, 0x46, 0x46};
    public static final byte[] fmtTag = {0x57, 0x41, 0x56, 0x45, 0x66, 0x6d, 0x74, 0x20};
    public static final byte[] dataTag = {0x64, 0x61, 0x74, 0x61};

    /**
     * Writes the low byte first: 0x1234 is written as 0x34 then 0x12.
     */
    public static void writeUInt16(OutputStream stream, long value) throws IOException {

        if (value < 0) throw new IllegalArgumentException("value can't be <0 (" + value + ")");
        if (value > 65535) throw new IllegalArgumentException("value can't be >2^16-1");

        stream.write((int) (value & 0xff));
        stream.write((int) (value >> 8 & 0xff));
    }

    /**
     * Every line ends with a bare "\n", and the final empty line ends the header block.
     * Content-Length is set to the largest unsigned 32-bit value because the stream has no known
     * end; each line is flushed as soon as it is written.
     */
    public static void writeHttpHeaders(OutputStream stream) throws IOException {

        stream.write("HTTP/1.1 200 OK\n".getBytes(StandardCharsets.UTF_8));
        stream.flush();

        stream.write("Server: SoundSeeder WAV Proxy\n".getBytes(StandardCharsets.UTF_8));
        stream.flush();

        stream.write("Content-Type: audio/wav\n".getBytes(StandardCharsets.UTF_8));
        stream.flush();

        stream.write("contentFeatures.dlna.org: DLNA.ORG_PN=WAV;DLNA.ORG_OP=00;DLNA.ORG_FLAGS=01700000000000000000000000000000\n".getBytes(StandardCharsets.UTF_8));
        stream.flush();

        stream.write("transferMode.dlna.org: Streaming\n".getBytes(StandardCharsets.UTF_8));
        stream.flush();

        stream.write("Accept-Ranges: none\n".getBytes(StandardCharsets.UTF_8));
        stream.flush();
        stream.write("Connection: close\n".getBytes(StandardCharsets.UTF_8));
        stream.flush();
        stream.write("Cache-Control: no-cache,no-store,must-revalidate,max-age=0\n".getBytes(StandardCharsets.UTF_8));
        stream.flush();
        stream.write("Content-Length: 4294967295\n".getBytes(StandardCharsets.UTF_8));
        stream.flush();
        stream.write("\n".getBytes(StandardCharsets.UTF_8));
        stream.flush();
    }

    /**
     * Writes four bytes, least significant first; values outside 0..2^32-1 throw before anything
     * is written.
     */
    public static void writeUInt32(OutputStream stream, long value) throws IOException {

        if (value < 0) throw new IllegalArgumentException("value can't be <0 (" + value + ")");
        if (value > 4294967295L) throw new IllegalArgumentException("value can't be >2^32-1");

        stream.write((int) (value & 0xff));
        stream.write((int) (value >> 8 & 0xff));
        stream.write((int) (value >> 16 & 0xff));
        stream.write((int) (value >> 24 & 0xff));
    }

    /**
     * bytesPerSample is divided by 8 and written as the bits-per-sample field, so it is expected
     * in bits: 44100 Hz, 2 channels and 16 give byteRate 176400 and blockAlign 4.
     */
    public static void writeWavHeader(OutputStream stream, int sampleRate, int numChannels, int bytesPerSample) throws IOException {

        int byteRate = sampleRate * numChannels * bytesPerSample / 8;
        int blockAlign = numChannels * bytesPerSample / 8;

        stream.write(riffTag);
        writeUInt32(stream, 2147483639L);
        stream.write(fmtTag);
        writeUInt32(stream, 16); // Subchunk1Size for PCM
        writeUInt16(stream, 1); // PCM = 1 (linear quantization)
        writeUInt16(stream, numChannels);
        writeUInt32(stream, sampleRate);
        writeUInt32(stream, byteRate);
        writeUInt16(stream, blockAlign);
        writeUInt16(stream, bytesPerSample);

        stream.write(dataTag);
        writeUInt32(stream, 2147483603L); // No size specified
    }
}
