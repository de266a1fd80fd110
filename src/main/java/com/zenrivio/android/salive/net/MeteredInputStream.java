/*
 * Wraps another stream and caps the total number of bytes that can be read through it at maxBytes.
 * Once the cap is reached every read reports end of stream, and getBytesRead exposes the running
 * count. All read variants funnel into read(byte[], int, int), which does both the capping and the
 * counting.
 */
package com.zenrivio.android.salive.net;

import java.io.IOException;
import java.io.InputStream;

public class MeteredInputStream extends InputStream {
    private final static int STOP = -1;

    private final InputStream streamToMeter;
    private final int maxBytes;

    /**
     * Reused one-byte buffer, so read() goes through the same capped array read as the other
     * variants.
     */
    private byte[] singleByte = new byte[1];
    private int readBytes = 0;

    public MeteredInputStream(final InputStream inputStream, final int maxBytes) {
        this.streamToMeter = inputStream;
        this.maxBytes = maxBytes;
    }

    public int getBytesRead() {
        return readBytes;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        if (read(singleByte) == -1)
            return -1;
        // Masks the signed byte to 0..255, so a byte of -1 is returned as 255 and is not confused
        // with end of stream.
        return singleByte[0] & 0x00ff;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] buffer, int offset, int len) throws IOException {
        int readCount;
        if (readBytes >= maxBytes) {
            readCount = STOP;
        } else {
            // Shrinks the request to what the cap still allows. With maxBytes 10, readBytes 8 and
            // len 4096, only 2 bytes are asked of the wrapped stream.
            final int maxRead = maxBytes - readBytes;
            final int length = (maxRead < len) ? maxRead : len;
            readCount = streamToMeter.read(buffer, offset, length);
            if (readCount != STOP) {
                readBytes += readCount;
            }
        }
        return readCount;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#reset()
     */
    @Override
    public void reset() throws IOException {
        streamToMeter.reset();
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {
        streamToMeter.close();
    }
}
