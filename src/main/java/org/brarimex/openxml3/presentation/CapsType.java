/*
 * Lists the three caps settings, each paired with its string value; NO_CAPS repeats NONE's value.
 */
package org.brarimex.openxml3.presentation;

enum CapsType {
    ALL("all"),
    SMALL("small"),
    NONE("none");

    public static final String NO_CAPS = "none";

    private String _type;

    CapsType(String type) {
        this._type = type;
    }

    public String getType() {
        return _type;
    }
}
