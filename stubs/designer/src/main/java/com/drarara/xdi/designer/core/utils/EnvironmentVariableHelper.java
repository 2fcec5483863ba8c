package com.drarara.xdi.designer.core.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host: replaces ${NAME} in a value with the environment variable (or else the
 * system property) of that name; unknown names stay as they are.
 */
public class EnvironmentVariableHelper {

	public enum Mode {
		MdModel
	}

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	public static String resolveEnvironmentVariables(String value, Mode mode) {
		if (value == null) {
			return null;
		}
		Matcher m = VARIABLE.matcher(value);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String resolved = System.getenv(m.group(1));
			if (resolved == null) {
				resolved = System.getProperty(m.group(1), m.group());
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(resolved));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
