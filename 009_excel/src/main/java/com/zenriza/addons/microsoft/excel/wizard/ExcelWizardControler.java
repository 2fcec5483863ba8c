/*
 * Translates between the bean and the JDBC URL stored in the node's url attribute. setBean and
 * setNode must be called first, because parseUrl, getUrl and checkPath all read those fields.
 * parseUrl splits the URL into protocol, path and parameters and fills the bean. getUrl rebuilds
 * the URL from the bean in the same format, and checkPath validates the path after evaluating it
 * against the node.
 */
package com.zenriza.addons.microsoft.excel.wizard;

import com.zenriza.addons.microsoft.excel.Messages;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdAttributeNativeEvaluator;
import com.torrimex.md.util.MdAttributeReader;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExcelWizardControler {

	private ExcelWizardBean bean;
	private MdNode reversedMdNode;

	private final Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * Any exception thrown while reading or parsing is logged as a warning, and the bean keeps
	 * whatever was set before it.
	 */
	protected void parseUrl() {
		try {
			// JDBC URL is read from JDBC node
			String url = MdAttributeReader.readAttribute(Constant.URL_ATTRIBUTE, reversedMdNode);

			if (url != null) {
				// URI is parsed
				String[] splittedUrl = url.split(Constant.URL_REGEXP);
				int splittedUrlLength = splittedUrl.length;

				// Without "?" there are only two parts, so only the path is read and no parameters
				// are parsed.
				if (splittedUrlLength >= 2) {
					// Path and Type(File or Folder) are valued
					String path = splittedUrl[1];
					bean.setFileFolderPath(path);
					// A path ending in .xlsx in any case is treated as FILE and any other path as
					// FOLDER. LEGACY is never chosen here.
					ExcelWizardBean.PATH_TYPE pathType = path.toUpperCase()
							.endsWith(Constant.UPPER_EXCEL_EXTENSION) ? ExcelWizardBean.PATH_TYPE.FILE : ExcelWizardBean.PATH_TYPE.FOLDER;
					bean.setPathType(pathType);
					this.checkPath();

					if (splittedUrlLength >= 3) {
						String parameters = splittedUrl[2];
						String[] splittedParameters = parameters.split(Constant.PARAMETER_SEPARATOR);
						final int splittedParametersNumber = splittedParameters.length;

						for (int splittedParametersIndex = 0; splittedParametersIndex < splittedParametersNumber; splittedParametersIndex++) {
							String parameterNameValue = splittedParameters[splittedParametersIndex];
							// A parameter without "=" keeps an empty value. An empty parameter
							// keeps an empty name, which matches neither branch below.
							String[] splittedParameter = parameterNameValue.split(Constant.PARAMETER_NAME_VALUE_SEPARATOR);
							int splittedParameterLength = splittedParameter.length;
							String parameterName = Constant.EMPTY;
							String parameterValue = Constant.EMPTY;

							if (splittedParameterLength >= 1) {
								// parameter is not empty
								parameterName = splittedParameter[0];

								if (splittedParameterLength >= 2) {
									// parameterValue is not empty
									parameterValue = splittedParameter[1];
								}
							}

							// The style value must match an enum name, in any case, or the style
							// becomes null.
							if (Constant.COLUMN_STYLE_MARKUP.equalsIgnoreCase(parameterName)) {
								bean.setColumnNameStyle(parameterValue);
							} else if (parameterName
									.toUpperCase()
									.startsWith(Constant.UPPER_DEFINED_NAME_MARKUP)) {
								// parameterName is a Defined Name
								ExcelWizardBean.DefinedName definedName = new ExcelWizardBean.DefinedName();
								bean.addDefinedName(definedName);

								// Cuts the markup prefix and the closing quote, so
								// definedNamed:"Sales" gives Sales.
								String definedame = parameterName.substring(Constant.DEFINED_NAME_MARKUP_LENGTH, parameterName.length() - 1);
								definedName.setName(definedame);

								// The leading quote produces an empty first element, so the parts
								// start at index 1. Parts missing at the end keep their defaults.
								String[] splittedDefinedName = parameterValue.split(Constant.DEFINED_NAME_REGEX);
								int splittedDefinedNameLength = splittedDefinedName.length;

								if (splittedDefinedNameLength >= 2) {
									String fileName = splittedDefinedName[1];
									definedName.setFile(fileName);

									if (splittedDefinedNameLength >= 3) {
										String sheetName = splittedDefinedName[2];
										definedName.setSheet(sheetName);

										if (splittedDefinedNameLength >= 4) {
											String area = splittedDefinedName[3];
											definedName.setArea(area);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn("unexpected", e); //$NON-NLS-1$
		}
	}

	protected String getUrl() {
		StringBuilder url = new StringBuilder(Constant.PROTOCOL + bean.getFileFolderPath() + Constant.PARAMETER_START + Constant.COLUMN_STYLE_MARKUP + Constant.PARAMETER_NAME_VALUE_SEPARATOR
			+ bean.getColumnNameStyle()
					.toString());

		List<ExcelWizardBean.DefinedName> definedNames = bean.getDefinedNames();

		if (definedNames != null) {
			for (ExcelWizardBean.DefinedName definedName : definedNames) {
				url = url.append(Constant.PARAMETER_SEPARATOR)
						.append(Constant.DEFINED_NAME_MARKUP)
						.append(definedName.getName())
						.append(Constant.ENCOTED_PARAMETER_NAME_VALUE_SEPARATOR)
						.append(definedName.getFile())
						.append(Constant.FILE_SHEET_SEPARATOR)
						.append(definedName.getSheet())
						.append(Constant.SHEET_AREA_SEPARATOR)
						.append(definedName.getArea())
						.append(Constant.QUOTE);
			}
		}

		return url.toString();
	}

	/**
	 * Returns null when the path passes. Otherwise it returns the localized message of the first
	 * failed check, in this order: no path, no target, undefined type, wrong kind.
	 */
	protected String checkPath() {
		String errorMessage = null;
		String rawPath = bean.getFileFolderPath();
		// The raw path is resolved through the node's evaluator before any check. A null or blank
		// result gives the no-path error.
		String evaluatedpath = MdAttributeNativeEvaluator.evaluate(rawPath, reversedMdNode, null);

		if ((evaluatedpath != null) && (!evaluatedpath.trim()
				.isEmpty())) {
			File file = new File(evaluatedpath);

			if (file.exists()) {
				ExcelWizardBean.PATH_TYPE pathType = bean.getPathType();

				if (pathType != null) {
					switch (pathType) {
						case FOLDER:
							if (!file.isDirectory()) {
								errorMessage = Messages.error_directory;
							}
							break;
						case FILE:
							if (!file.isFile()) {
								errorMessage = Messages.error_file;
							}
							break;
						// LEGACY only needs an existing target.
						default:
							break;
					}
				} else {
					errorMessage = Messages.error_undifined;
				}
			} else {
				errorMessage = Messages.error_noTarget;
			}
		} else {
			errorMessage = Messages.error_noPath;
		}

		return errorMessage;
	}

	protected void setBean(ExcelWizardBean bean) {
		this.bean = bean;
	}

	protected void setNode(MdNode reversedMdNode) {
		this.reversedMdNode = reversedMdNode;
	}
}
