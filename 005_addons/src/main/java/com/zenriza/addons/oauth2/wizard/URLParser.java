/*
 * Splits the part of a URL string after its first "?" (parameter mode) or first "#" (fragment
 * mode) into key/value pairs. It URL-decodes each value as UTF-8 and serves the values by name.
 * Parsing runs once in the constructor. A null URL, no separator, or nothing after the separator
 * leaves the map empty.
 */
package com.zenriza.addons.oauth2.wizard;

import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

/**
 * permet de parser une chaine de caractères qui represent une URL. Il utilise le "?" ou le "#" comme séparateur selon le mode
 *
 */
public class URLParser {
	static int MODE_FRAGMENT = 1;
	static int MODE_PARAMETER = 2;
	
	private String url;
	private Map<String, String> parameters = new HashMap<String, String>();

	public URLParser(String url, int mode) {
		super();
		Assert.isTrue(MODE_FRAGMENT == mode || MODE_PARAMETER == mode);
		this.url = url;
		parse(mode);

	}

	private void parse(int mode) {

		if (this.url == null) {
			return;
		}

		int separatorIndex = this.url.indexOf(MODE_PARAMETER == mode ? "?" : "#");

		if (separatorIndex == -1) {
			return;
		}

		if ((separatorIndex + 1) >= this.url.length()) {
			return;
		}

		String paramString = this.url.substring((separatorIndex + 1)).trim();

		String[] paramPairs = paramString.split("\\&");

		for (String param : paramPairs) {

			// Only the first two pieces are used, so "a=b=c" gives a→b. "a" and "a=" are both
			// skipped, because split drops trailing empty strings. Keys are trimmed but not
			// decoded, and a repeated key keeps its last value.
			String[] pair = param.split("=");

			if (pair.length > 1) {

				String key = pair[0].trim();
				String value=null;
				try {
					value = URLDecoder.decode(pair[1].trim(), "UTF-8");
				} catch (Exception e) {
					value = pair[1].trim();
				}
				parameters.put(key, value);
			}
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}
	
	public Collection<String> getParameters(){
		return this.parameters.keySet();
	}

}
