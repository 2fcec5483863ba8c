package com.zenriza.addons.parquet;

import java.io.File;
import java.io.IOException;

import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.SeekableInputStream;

/**
 * An implementation of the {@link InputFile} interface provided by Parquet to read files stored on the <tt>File System</tt>.
 */
public final class ParquetInputFile implements InputFile {

    /** This input file */
    File file;

    /**
     * Constructor.
     *
     * @param path the path to the file to map to this input file
     */
    public ParquetInputFile(String path) {
        // The file is not opened or checked here, so a missing path only fails later, when a
        // stream is opened.
        this.file = new File(path);
    }

    @Override
    public final long getLength() throws IOException {
        return file.length();
    }

    @Override
    public final SeekableInputStream newStream() throws IOException {
        // Every call opens a fresh stream starting at position 0; the caller owns it and must
        // close it.
        return new ParquetSeekableFileInputStream(file);
    }
}
