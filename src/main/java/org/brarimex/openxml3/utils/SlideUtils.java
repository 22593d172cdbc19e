package org.brarimex.openxml3.utils;

import org.dom4j.Element;

public class SlideUtils {

	/**
	 * Check if a shape is locked or not.
	 */
	public static boolean isShapeLocked(Element shapeElement) {
		// Any spLocks element under nvSpPr/cNvSpPr counts as locked, whatever attributes it
		// carries.
		Element spLocks = XmlUtils.selectSingleNode(shapeElement, "nvSpPr", "cNvSpPr", "spLocks");
		return (spLocks != null);
	}

	/**
	 * Check if a graphic frame is user defined.
	 */
	public static boolean isUserDefinedGraphicFrame(Element graphicFrameElement) {
		return isUserDefined(graphicFrameElement, "nvGraphicFramePr");
	}

	/**
	 * Check if a shape is user defined.
	 */
	public static boolean isUserDefinedShape(Element shapeElement) {
		return isUserDefined(shapeElement, "nvSpPr");
	}

	private static boolean isUserDefined(Element element, String propertiesElementName) {
		boolean userDefined = false;

		Element nvPrElement = XmlUtils.selectSingleNode(element, propertiesElementName, "nvPr");
		if (nvPrElement != null) {
			// Only a userDrawn value of exactly "1" counts; a missing nvPr or any other value
			// gives false.
			userDefined = "1".equals(nvPrElement.attributeValue("userDrawn"));
		}

		return userDefined;
	}
}
