package com.torrimex.couchbase.integration.query.n1ql.json;

import com.couchbase.client.java.Cluster;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The Class CouchbaseN1qlJsonLinesIntegrator integrates n1ql query rows from a Couchbase Server and exports them in a single file in JSON Lines
 * format (one line per row).
 */
public class CouchbaseN1qlJsonLinesIntegrator extends CouchbaseN1qlJsonIntegrator {

	/** The json lines file extension. */
	private static final String JSON_LINE_EXTENSION = ".jsonl";

	/** The json file stream. */
	private OutputStream jsonFileStream;

	/** The line seprator. */
	private static final byte[] LINE_SEPARATOR = "\n".getBytes();

	/** Create the Couchbase query integrator with a file as output. */
	public CouchbaseN1qlJsonLinesIntegrator(final InputStream inputStream, final String queryString, final Duration timeout, final Cluster cluster, final String exportFolder,
			final OutputStream outputStream, final String exportedFilesPrefix) throws Exception {
		// The single output file is opened once, at construction, so every row is appended to the
		// same JSON Lines file.
		super(inputStream, queryString, timeout, cluster, outputStream);
		String jsonFileName = getFileName(exportFolder, exportedFilesPrefix, JSON_LINE_EXTENSION);
		this.jsonFileStream = new BufferedOutputStream(new FileOutputStream(jsonFileName));
	}

	/**
	 * Process query value, i.e. write JSON data and append line separator.
	 */
	@Override
	public void processQueryValue() throws Exception {
		writeJson(this.jsonFileStream);
		// Each row ends with a newline, so the file also ends with one; an empty result leaves an
		// empty file.
		this.jsonFileStream.write(LINE_SEPARATOR);
	}

	/**
	 * Close.
	 */
	@Override
	public void close() throws IOException {
		// The file is closed before super.close() so that buffered rows are flushed even if the
		// parent close fails.
		if (this.jsonFileStream != null) {
			this.jsonFileStream.close();
		}
		super.close();
	}
}
