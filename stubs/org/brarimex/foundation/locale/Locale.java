/*
 * Stand-in for the locale of the foundation library, which no registry serves. It hands on to
 * java.util.Locale and keeps only the members this library calls.
 */
package org.brarimex.foundation.locale;

import java.util.Arrays;
import java.util.List;

public class Locale {

    public static final Locale US = new Locale(java.util.Locale.US);

    private static final List<String> FAR_EAST_LANGUAGES = Arrays.asList("zh", "ja", "ko");

    // java.util.Locale still reports Hebrew as "iw" and Yiddish as "ji".
    private static final List<String> RTL_LANGUAGES = Arrays.asList("ar", "he", "iw", "fa", "ur", "yi", "ji",
            "ps", "sd", "ug", "dv", "syr");

    private final java.util.Locale _locale;

    private Locale(java.util.Locale locale) {
        _locale = locale;
    }

    /**
     * Takes a tag such as "en", "en-US" or "ja_JP".
     */
    public static Locale makeLocale(String tag) {
        if (tag == null || tag.trim().isEmpty()) {
            throw new LocaleException("No locale given");
        }
        java.util.Locale locale = java.util.Locale.forLanguageTag(tag.trim().replace('_', '-'));
        if (locale.getLanguage().isEmpty()) {
            throw new LocaleException("Not a locale: " + tag);
        }
        return new Locale(locale);
    }

    public boolean isFarEast() {
        return FAR_EAST_LANGUAGES.contains(_locale.getLanguage());
    }

    public boolean isRTL() {
        return RTL_LANGUAGES.contains(_locale.getLanguage());
    }

    /**
     * The form DrawingML writes in lang, such as "en-US".
     */
    @Override
    public String toString() {
        return _locale.toLanguageTag();
    }
}
