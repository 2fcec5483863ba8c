package com.zenriza.addons.parquet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.parquet.io.SeekableInputStream;

/**
 * Seekable input stream for Parquet files
 */
public final class ParquetSeekableFileInputStream extends SeekableInputStream {

    /** The file to stream */
    private File                file;

    /** Parquet uses this stream. We inspect all the borders */
    private BufferedInputStream bufferedInputStream;

    /** Buffer size */
    private final static int    bufferSize         = 8192;

    /** Current position */
    private long                currentPosition    = 0L;

    /** Low water mark */
    private long                lowWaterMark       = 0L;

    /**
     * Constructor.
     *
     * @param file
     *            the file to read from <code>Parquet</code>.
     *
     * @throws FileNotFoundException
     */
    public ParquetSeekableFileInputStream(File file) throws FileNotFoundException {
        super();
        this.file = file;
        this.bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        // Mark at byte 0 so a backward seek within the first buffer can be served by reset()
        // instead of reopening the file.
        this.bufferedInputStream.mark(bufferSize);
    }

    @Override
    public final long getPos() throws IOException {
        return currentPosition;
    }

    @Override
    public final boolean markSupported() {
        return true;
    }

    /**
     * Increments position and if necessary adapts the buffer
     *
     * @param increment
     *            the positive amount of bytes to add to the current position
     */
    private final void incrementPosition(long increment) {
        currentPosition += increment;
        // Once more than bufferSize bytes have been read past the mark, the old mark may be
        // invalid, so the mark moves to the current position. Example: low mark 0, position 8193
        // moves the mark to 8193.
        if ((currentPosition - lowWaterMark) > bufferSize) {
            bufferedInputStream.mark(bufferSize);
            lowWaterMark = currentPosition;
        }
    }

    @Override
    public final int read() throws IOException {
        int ret = bufferedInputStream.read();

        if (ret != -1) {
            incrementPosition(1);
        }
        return ret;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        int ret = bufferedInputStream.read(b, off, len);
        if (ret != -1) {
            incrementPosition(ret);
        }
        return ret;
    }

    @Override
    public final int read(byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    @Override
    public final long skip(long n) throws IOException {
        long ret = bufferedInputStream.skip(n);
        if (ret > 0) {
            incrementPosition(ret);
        }
        return ret;
    }

    @Override
    public final int read(ByteBuffer buf) throws IOException {
        int nbBytesToRead = buf.remaining();
        byte[] bytesToRead = new byte[nbBytesToRead];
        int ret = this.read(bytesToRead);
        // The copy happens only when bytes were read; at end of stream -1 is returned and the
        // buffer is left unchanged.
        if (ret > 0) {
            buf.put(bytesToRead, 0, ret);
        }
        return ret;
    }

    @Override
    public final void readFully(byte[] bytes) throws IOException {
        int ret = this.read(bytes, 0, bytes.length);
        // A single read may return fewer bytes than asked for, or -1 at end of stream; either case
        // is reported as end of stream.
        if (ret < bytes.length) {
            throw new IOException(Messages.ParquetSeekableFileInputStream_endOfStream);
        }
    }

    @Override
    public final void readFully(ByteBuffer buf) throws IOException {
        int nbBytesToRead = buf.remaining();
        int ret = this.read(buf);
        if (ret < nbBytesToRead) {
            throw new IOException(Messages.ParquetSeekableFileInputStream_endOfStream);
        }
    }

    @Override
    public final void readFully(byte[] bytes, int start, int len) throws IOException {
        int ret = this.read(bytes, start, len);
        if (ret < len) {
            throw new IOException(Messages.ParquetSeekableFileInputStream_endOfStream);
        }
    }

    @Override
    public final void seek(long pos) throws IOException {
        // Bytes before the mark cannot be reached by reset(), so the file is reopened from 0 and
        // the seek is retried, which then reads forward.
        if (pos < lowWaterMark) { // need to reposition and read
            currentPosition = 0L;
            lowWaterMark = 0L;
            bufferedInputStream.close();
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            bufferedInputStream.mark(bufferSize);
            seek(pos);
        } else if (pos > currentPosition) { // need to read to skip
            skipLoop(pos);
        } else { // need to reposition and skip
            // Target lies between the mark and the current position: rewind to the mark, then skip
            // forward to the target.
            this.reset();
            skipLoop(pos);
        }
    }

    /**
     * Skips forward from the current position until the given position is reached
     * 
     * @param pos
     *            the target position
     * @throws IOException
     */
    private void skipLoop(long pos) throws IOException {
        long toSkip = pos - currentPosition;
        while (toSkip > 0) {
            // skip() can return fewer bytes than asked, so this loops; a skip that returns 0 is
            // the end of the file.
            long skipped = skip(toSkip);
            if (skipped <= 0) {
                throw new IOException(Messages.ParquetSeekableFileInputStream_endOfStream);
            }
            toSkip -= skipped;
        }
    }

    @Override
    public final void close() throws IOException {
        bufferedInputStream.close();
        super.close();
    }

    @Override
    public final synchronized void reset() throws IOException {
        bufferedInputStream.reset();
        // Position returns to the last mark, which keeps getPos() in step with the underlying
        // stream.
        currentPosition = lowWaterMark;
    }
}
