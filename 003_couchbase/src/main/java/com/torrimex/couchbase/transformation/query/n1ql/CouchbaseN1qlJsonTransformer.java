/*
 * Runs a N1QL query whose rows are exported as JSON into a folder. Besides the parent's settings,
 * it reads the folder, a file name prefix and an export method, and creates the folder if it is
 * absent. It then picks one of two JSON integrators from the method. Its statistics are the N1QL
 * set plus one extra counter.
 */
package com.torrimex.couchbase.transformation.query.n1ql;

import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.torrimex.couchbase.integration.query.CouchbaseQueryIntegrator;
import com.torrimex.couchbase.integration.query.n1ql.CouchbaseN1qlIntegrator;
import com.torrimex.couchbase.integration.query.n1ql.json.CouchbaseN1qlJsonFileIntegrator;
import com.torrimex.couchbase.integration.query.n1ql.json.CouchbaseN1qlJsonIntegrator;
import com.torrimex.couchbase.integration.query.n1ql.json.CouchbaseN1qlJsonLinesIntegrator;
import com.torrimex.couchbase.integration.query.n1ql.json.ExportMethod;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

public class CouchbaseN1qlJsonTransformer extends CouchbaseN1qlTransformer {

	private static final String OUT_NB_JSON_FILES = "OUT_NB_JSON_FILES";

	private String exportFolder = null;

	private String exportedFilesPrefix = null;

	private ExportMethod exportMethod = null;

	protected static final String EXPORT_FOLDER = "exportFolder";

	protected static final String EXPORTED_FILES_PREFIX = "exportedFilesPrefix";

	protected static final String EXPORT_METHOD = "exportMethod";

	@Override
	protected void getExtraProperties() throws Exception {

		super.getExtraProperties();

		this.exportFolder = getProperty(EXPORT_FOLDER);

		this.exportedFilesPrefix = getProperty(EXPORTED_FILES_PREFIX);
		
		String rawExportMethod = getProperty(EXPORT_METHOD);

		// Parsing is left to ExportMethod.fromString; whatever it returns, including null, is only
		// ever compared in setQueryIntegrator.
		this.exportMethod = ExportMethod.fromString(rawExportMethod);

		// Create the export folder if it doesn't exist
		if (!new File(this.exportFolder).exists()) {
			Files.createDirectories(Paths.get(this.exportFolder));
		}

	}

	@Override
	public CouchbaseQueryIntegrator setQueryIntegrator(String queryString, Duration timeout) throws Exception {

		// Calling equals on the constant means a null exportMethod simply selects the JSON Lines
		// integrator, as does every value other than MULTIPLE_OUTPUT_FILES_JSON_FORMAT.
		CouchbaseN1qlJsonIntegrator couchbaseN1qlJsonIntegrator = ExportMethod.MULTIPLE_OUTPUT_FILES_JSON_FORMAT.equals(this.exportMethod) 
				? new CouchbaseN1qlJsonFileIntegrator(inputStream, queryString, timeout, cluster, this.exportFolder, outputStream, this.exportedFilesPrefix)
						: new CouchbaseN1qlJsonLinesIntegrator(inputStream, queryString, timeout, cluster, this.exportFolder, outputStream, this.exportedFilesPrefix);

						return couchbaseN1qlJsonIntegrator;
	}

	@Override
	protected void handleStatistics(OutputStreamTransformer.OutputStreamTransformerStatisticHandler statisticHandler, Map<String, Number> statistics) throws Exception {

		super.handleStatistics(statisticHandler, statistics);

		// Reports the result count a second time, under OUT_NB_JSON_FILES, after super has already
		// published it as RESULT_COUNT.
		statisticHandler.handle(OUT_NB_JSON_FILES,  (long) statistics.get(CouchbaseN1qlIntegrator.RESULT_COUNT));

	}

}
