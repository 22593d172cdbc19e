/*
 * Alignment choices and the algn codes Paragraph.setAlignment writes, except LEFT, for which it
 * writes none.
 */
package org.brarimex.openxml3.presentation;

public enum ParagraphAligmentEnum {
	
	LEFT("l"), RIGHT("r"), CENTER("ctr"), JUSTIFY ("just");

	private String _aligment;
	
	private ParagraphAligmentEnum(String aligment) {
		this._aligment = aligment;
	}
	
	public String getAligment() {
		return _aligment;
	}
	
}
