package com.torrimex.couchbase.integration.query.n1ql.json;

import com.couchbase.client.java.Cluster;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The Class CouchbaseN1qlJsonFileIntegrator integrates n1ql query rows from a Couchbase Server and exports them as files in JSON format
 * (one json file per row).
 */
public class CouchbaseN1qlJsonFileIntegrator extends CouchbaseN1qlJsonIntegrator {

	/** The json file extension. */
	private static final String JSON_EXTENSION = ".json";

	/** The export folder. */
	private String exportFolder = null;

	/** The exported files prefix. */
	private String exportedFilesPrefix = null;

	/** Create the Couchbase query integrator with files as output. */
	public CouchbaseN1qlJsonFileIntegrator(final InputStream inputStream, final String queryString, final Duration timeout, final Cluster cluster, final String exportFolder,
			final OutputStream outputStream, final String exportedFilesPrefix) {
		super(inputStream, queryString, timeout, cluster, outputStream);
		this.exportFolder = exportFolder;
		this.exportedFilesPrefix = exportedFilesPrefix;
	}

	/**
	 * Process query value, i.e. write a JSON file.
	 */
	@Override
	public void processQueryValue() throws Exception {
		// The name is taken from the shared synchronized generator, so files written in the same
		// millisecond still get distinct names through the increment.
		final String jsonFileName = getFileName(this.exportFolder, this.exportedFilesPrefix, JSON_EXTENSION);
		OutputStream jsonFileStream = null;
		try {
			// One file per row; the stream is closed in finally even when writing fails, so no
			// handle is left open per row.
			jsonFileStream = new BufferedOutputStream(new FileOutputStream(jsonFileName));
			writeJson(jsonFileStream);
		} finally {
			if (jsonFileStream != null) {
				jsonFileStream.close();
			}
		}
	}
}
