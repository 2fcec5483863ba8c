/*
 * Holds the wizard's state: the path kind (folder, single file or legacy), the path, the
 * column-name style and the list of defined names. The controller fills it from a parsed URL and
 * reads it back to build a new one. The setters for path type and path also record the last values
 * in static fields. The DefinedName constructor reads those fields to prefill the file of each new
 * defined name.
 */
package com.zenriza.addons.microsoft.excel.wizard;

import com.zenriza.addons.microsoft.excel.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExcelWizardBean {
	protected enum PATH_TYPE {
		FOLDER, FILE, LEGACY
	}

	protected enum Style {
		FLAT, PRESERVE, NORMALIZE;
		/**
		 * Builds the set of constant names, so a string can be tested before valueOf, which would
		 * throw on an unknown name.
		 */
		protected static Set<String> stringValues() {
			Set<String> values = new HashSet<>();

			for (Style style : Style.values()) {
				values.add(style.toString());
			}

			return values;
		}
	}

	protected static class DefinedName {
		private String name;
		private String file;
		private String sheet;
		private String area;

		public DefinedName() {
			super();
			this.name = Messages.default_name;
			this.file = Messages.default_file;
			this.sheet = Messages.default_sheet;
			this.area = Messages.default_area;

			// When the last path type was FILE, the file defaults to the base name recorded by
			// setFileFolderPath instead of the bundle default.
			if (lastPathType != null && lastPathType == PATH_TYPE.FILE) {
				this.file = lastFile;
			}
		}

		protected String getName() {
			return this.name;
		}

		protected String getFile() {
			return this.file;
		}

		protected String getSheet() {
			return this.sheet;
		}

		protected String getArea() {
			return this.area;
		}

		protected void setName(String name) {
			this.name = name;
		}

		protected void setFile(String file) {
			this.file = file;
		}

		protected void setSheet(String sheet) {
			this.sheet = sheet;
		}

		protected void setArea(String area) {
			this.area = area;
		}
	}

	private PATH_TYPE pathType;
	private String fileFolderPath;
	private Style columnNameStyle;
	private List<DefinedName> definedNames;

	/**
	 * Static, so these values are shared by all beans and outlive each one.
	 */
	private static PATH_TYPE lastPathType;
	private static String lastFile;

	public ExcelWizardBean() {
		super();
		// A new bean starts as LEGACY with an empty path, PRESERVE style and no defined names.
		this.pathType = PATH_TYPE.LEGACY;
		this.fileFolderPath = Constant.EMPTY;
		this.columnNameStyle = Style.PRESERVE;
		this.definedNames = new ArrayList<>();
	}

	protected PATH_TYPE getPathType() {
		return this.pathType;
	}

	protected void setPathType(PATH_TYPE pathType) {
		this.pathType = pathType;
		ExcelWizardBean.lastPathType = pathType;
	}

	protected String getFileFolderPath() {
		return this.fileFolderPath;
	}

	protected void setFileFolderPath(String filePath) {
		this.fileFolderPath = filePath;
		ExcelWizardBean.lastFile = filePath;

		String separator = System.getProperty("file.separator"); //$NON-NLS-1$

		// Keeps only the part after the last platform separator, then drops a lower-case .xlsx
		// suffix. With \ as the separator, C:\data\sales.xlsx becomes sales.
		if (lastFile.contains(separator)) {
			int index = lastFile.lastIndexOf(separator);
			lastFile = lastFile.substring(index + 1);
		}

		if (lastFile.endsWith(Constant.EXCEL_EXTENSION)) {
			int index = lastFile.length() - Constant.EXCEL_EXTENSION_LENGTH;
			lastFile = lastFile.substring(0, index);
		}
	}

	protected Style getColumnNameStyle() {
		return this.columnNameStyle;
	}

	/**
	 * The name is read in any case. An unknown name sets the style to null, and getUrl then fails
	 * when it calls toString.
	 */
	protected void setColumnNameStyle(String columnNameStyle) {
		columnNameStyle = columnNameStyle.toUpperCase();
		this.columnNameStyle = Style.stringValues().contains(columnNameStyle) ? Style.valueOf(columnNameStyle) : null;
	}

	protected List<DefinedName> getDefinedNames() {
		return this.definedNames;
	}

	protected void addDefinedName(DefinedName definedName) {
		this.definedNames.add(definedName);
	}
}
