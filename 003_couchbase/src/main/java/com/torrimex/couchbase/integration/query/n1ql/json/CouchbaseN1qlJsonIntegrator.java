package com.torrimex.couchbase.integration.query.n1ql.json;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.json.JsonObject;
import com.torrimex.couchbase.common.CouchbaseUtil;
import com.torrimex.couchbase.integration.query.n1ql.CouchbaseN1qlIntegrator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

/**
 * The Class CouchbaseN1qlJsonIntegrator integrates N1QL rows from a Couchbase Server and exports them (as files in JSON format or as streams in JSON
 * Lines format).
 */
public abstract class CouchbaseN1qlJsonIntegrator extends CouchbaseN1qlIntegrator {

	/** The ID separator used to calculate JSON file ID. */
	protected static final String JSON_ID_SEPARATOR = ".";

	/** The format used to calculate JSON file ID. */
	protected static final String DATE_FORMAT = "yyyyMMddHHmmssSSS";

	/** The Constant INCREMENT_FORMAT. */
	protected static final String INCREMENT_FORMAT = "%09d";

	/** The prefix used when no exported files prefix is given. */
	protected static final String EMPTY_FILE_PREFIX = "";

	/** The last timestamp. */
	protected static long LAST_TIMESTAMP = 0;

	/** The last increment. */
	protected static int LAST_INCEREMENT = 0;

	/**
	 * Create the Couchbase query integrator with files as output.
	 */
	public CouchbaseN1qlJsonIntegrator(final InputStream inputStream, final String queryString, final Duration timeout, final Cluster cluster, final OutputStream outputStream) {
		super(inputStream, queryString, timeout, cluster, outputStream);
	}

	/**
	 * Process the N1QL query row and get the value to process.
	 */
	@Override
	public void processQueryRow(JsonObject queryRow) throws Exception {
		// The row is stored before processing because writeJson reads it from the field rather
		// than from a parameter.
		this.n1qlRow = queryRow;
		processQueryValue();
	}

	/**
	 * Write query result as JSON data to the given stream.
	 *
	 * @param jsonFileStream
	 *            the stream on which result is written
	 * @throws Exception
	 *             the exception
	 */
	protected void writeJson(OutputStream jsonFileStream) throws Exception {
		// A null row, or a row whose serialization yields null, is written as NULL_BYTES so that
		// every file or line always gets some content.
		byte[] rawData = (this.n1qlRow == null ? CouchbaseUtil.NULL_BYTES : this.n1qlRow.toBytes());
		jsonFileStream.write(rawData == null ? CouchbaseUtil.NULL_BYTES : rawData);
	}

	/**
	 * Get json file name synchronously.
	 *
	 * @return the file name
	 * @throws Exception
	 *             the exception
	 */
	protected synchronized static String getFileName(final String exportFolder, final String exportedFilesPrefix, final String extension) throws Exception {

		// Build file prefix
		String prefix = (exportedFilesPrefix != null && !exportedFilesPrefix.trim().isEmpty() ? new StringBuilder(exportedFilesPrefix).append(JSON_ID_SEPARATOR).toString() : EMPTY_FILE_PREFIX);

		// Build file ID using timestamp and increment
		long timestamp = Instant.now().toEpochMilli();
		// Within one millisecond the increment climbs from the last value; a new millisecond
		// resets it to 0. Example: three calls at the same millisecond give suffixes 000000000,
		// 000000001 and 000000002.
		int increment = (timestamp == LAST_TIMESTAMP ? LAST_INCEREMENT + 1 : 0);
		// A new SimpleDateFormat is created on each call because that class is not thread-safe;
		// the method is synchronized anyway.
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		String dateSuffix = dateFormat.format(new Date(new Timestamp(timestamp).getTime()));
		// The increment is padded to nine digits so that names sort in creation order, for example
		// 20240101120000123 followed by 000000005.
		String incrementSuffix = String.format(INCREMENT_FORMAT, increment);
		String suffix = new StringBuilder(dateSuffix).append(incrementSuffix).toString();

		// Build file name (using prefix and ID)
		String fileName = new StringBuilder(exportFolder).append(File.separator).append(prefix).append(suffix).append(extension).toString();

		// Complete and return
		LAST_TIMESTAMP = timestamp;
		// The static counters are shared by every integrator in the class loader, which is why
		// this method is static and synchronized.
		LAST_INCEREMENT = increment;
		return fileName;
	}
}
