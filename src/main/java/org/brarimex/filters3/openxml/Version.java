/*
 * Holds the fixed version string for this filter and returns it.
 */
package org.brarimex.filters3.openxml;

public class Version {

    private static final String VERSION = "6.39.0";

    public static String getVersion() {
        return VERSION;
    }
}
