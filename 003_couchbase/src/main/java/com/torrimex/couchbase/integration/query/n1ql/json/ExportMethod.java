package com.torrimex.couchbase.integration.query.n1ql.json;

/**
 * The N1QL Export method. It defines the methos used to export N1QL query result ({@link #MULTIPLE_OUTPUT_FILES_JSON_FORMAT} value will export one
 * JSON file for each row, {@link #SINGLE_OUTPUT_FILE_JSON_LINES_FORMAT} will export a JSON Lines file).
 */
public enum ExportMethod {

	MULTIPLE_OUTPUT_FILES_JSON_FORMAT, SINGLE_OUTPUT_FILE_JSON_LINES_FORMAT;

	public static final String MULTIPLE_OUTPUT_FILES_JSON_PARAMETER = "Multiple output files (JSON Format)";

	public static final String SINGLE_OUTPUT_FILE_JSON_LINES_PARAMETER = "Single output file (JSON Lines Format)";

	public static ExportMethod fromString(final String parameterValue) {
		// Null or unrecognised values fall back to the single JSON Lines file; matching is exact
		// and case-sensitive against the display labels.
		ExportMethod exportMethod = SINGLE_OUTPUT_FILE_JSON_LINES_FORMAT;
		if (parameterValue != null) {
			switch (parameterValue) {
			// The switch compares against these labels, so changing the label text changes which
			// parameter values are accepted.
			case MULTIPLE_OUTPUT_FILES_JSON_PARAMETER:
				exportMethod = MULTIPLE_OUTPUT_FILES_JSON_FORMAT;
				break;
			case SINGLE_OUTPUT_FILE_JSON_LINES_PARAMETER:
				exportMethod = SINGLE_OUTPUT_FILE_JSON_LINES_FORMAT;
				break;
			}
		}
		return exportMethod;
	}
}
