/*
 * Maps each strikethrough kind to the attribute string used for it. NO_STRIKE repeats NOSTRIKE's
 * string as a constant.
 */
package org.brarimex.openxml3.presentation;

/**
 * strikethrough types
 * 
 */
enum StrikeType {
	SNGSTRIKE("sngStrike"), DBLSTRIKE("dblStrike"), NOSTRIKE(
			"nostrike"), NONE("none");

	public static final String NO_STRIKE = "nostrike";

	private String _type;

	StrikeType(String type) {
		_type = type;
	}

	public String getType() {
		return _type;
	}
}
