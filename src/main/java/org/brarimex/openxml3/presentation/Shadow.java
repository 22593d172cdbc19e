/*
 * Holds a shape's shadow effect settings as plain strings, with a get/set pair for each setting
 * and a static factory that returns a preset shadow. Values are stored and returned unchanged, and
 * every setting starts as an empty string, so an unset one reads back as "" rather than null.
 */
package org.brarimex.openxml3.presentation;

/**
 * Shadow effect settings of a shape.
 */
public class Shadow {

	/**
	 * Creates a shadow with the default settings.
	 * 
	 * @return the default shadow
	 */
	public static Shadow createDefaultShadow() {
		// Fills blur radius, distance, direction, alignment, sRGB colour and alpha. The
		// rotWithShape, scheme colour and preset colour settings stay empty.
		Shadow shadow = new Shadow();
		shadow.setBlurRad("38100");
		shadow.setDist("38100");
		shadow.setDir("2700000");
		shadow.setAlgn("tl");
		shadow.setSrgbClr("000000");
		shadow.setAlpha("43137");
		return shadow;
	}

	/**
	 * Setters store whatever they receive, null included, so only a setting that was never
	 * assigned is guaranteed to be "".
	 */
	private String _dist = "";
	private String _dir = "";
	private String _algn = "";
	private String _rotWithShape = "";
	private String _srgbClr = "";
	private String _alpha = "";
	private String _blurRad = "";
	private String _schemeClr = "";

	private String _prstClr = "";

	public String getAlgn() {
		return _algn;
	}

	public String getAlpha() {
		return _alpha;
	}

	public String getBlurRad() {
		return _blurRad;
	}

	public String getDir() {
		return _dir;
	}

	public String getDist() {
		return _dist;
	}

	public String getPrstClr() {
		return _prstClr;
	}

	public String getRotWithShape() {
		return _rotWithShape;
	}

	public String getSchemeClr() {
		return _schemeClr;
	}

	public String getSrgbClr() {
		return _srgbClr;
	}

	public void setAlgn(String algn) {
		_algn = algn;
	}

	public void setAlpha(String alpha) {
		_alpha = alpha;
	}

	public void setBlurRad(String blurRad) {
		_blurRad = blurRad;
	}

	public void setDir(String dir) {
		_dir = dir;
	}

	public void setDist(String dist) {
		_dist = dist;
	}

	public void setPrstClr(String prstClr) {
		_prstClr = prstClr;
	}

	public void setRotWithShape(String rotWithShape) {
		_rotWithShape = rotWithShape;
	}

	public void setSchemeClr(String schemeClr) {
		_schemeClr = schemeClr;
	}

	public void setSrgbClr(String srgbClr) {
		_srgbClr = srgbClr;
	}

}
