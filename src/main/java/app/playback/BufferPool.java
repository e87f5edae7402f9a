package app.playback;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 *  A BufferPool of byte arrays grouped by size.
 *  Reusing packets avoid expensive memory allocations.
 */
public abstract class BufferPool {
    public final static SparseArray buckets = new SparseArray(4);

    /**
     * Request a buffer with an exact data size.
     * If a recycled buffer is available that will be returned,
     * otherwise a new buffer is allocated and returned.
     *
     * @param size the required size in bytes
     * @return a byte array with exactly the size of size
     */
    public static byte[] obtain(int size) {
        byte[] b = null;
        synchronized (buckets) {
            ArrayList packets = (ArrayList) buckets.get(size);
            if (packets != null) {
                if (packets.size() > 0) {
                    b = (byte[]) packets.remove(0);
                }
            }
            if (b == null) {
                b = new byte[size];
            }
        }

        return b;
    }

    /**
     * Release a buffer so that it can be reused.
     *
     * @param buffer the buffer to release to the pool
     */
    public static void release(byte[] buffer) {
        if (buffer != null) {
            synchronized (buckets) {
                ArrayList packets = (ArrayList) buckets.get(buffer.length);
                if (packets == null) {
                    packets = new ArrayList();
                    buckets.put(buffer.length, packets);
                }

                if (packets.size() < 8) {
                    packets.add(buffer);
                }
            }
        }
    }
}
