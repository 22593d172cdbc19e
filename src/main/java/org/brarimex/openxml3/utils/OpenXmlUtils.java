/*
 * Takes the first two word characters of a locale string, lowercased; for example "EN-us" gives
 * "en".
 */
package org.brarimex.openxml3.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenXmlUtils {

	private static final Pattern NORMALIZE_LOCALE_PATTERN = Pattern.compile("^\\w\\w");

	public static String normalizeLocale(String lang) {
		String normalizedLocale = null;

		// Get the 2 language letters
		Matcher matcher = NORMALIZE_LOCALE_PATTERN.matcher(lang);
		if (matcher.find()) {
			normalizedLocale = matcher.group().toLowerCase();
		}

		// Stays null when the string does not start with two word characters.
		return normalizedLocale;
	}
}
