/*
 * Static helpers that walk dom4j element trees by child name instead of XPath. Path lookups take
 * one name per level: selectNodes gathers every match at the last level, while selectSingleNode
 * returns the first one found depth-first. Attribute filters look only at direct children and keep
 * those whose attribute does, or does not, equal the given value. The subelement variant then
 * searches each kept child recursively for a target name.
 */
package org.brarimex.openxml3.utils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class XmlUtils {

	/**
	 * Only the newline character is removed, so a carriage return from a CRLF pair stays.
	 */
	public static String removeLineBreak(String source) {
		return source.replaceAll("\n", "");
	}

	public static List<Element> selectNodes(Element source, final String... elementNames) {
		List<Element> results = new ArrayList<Element>();
		selectNodesInternal(results, source, elementNames);
		return results;
	}

	public static List<Element> selectNodes(Element source, String elementName, String attName, List<String> attributeValues, boolean equals) {
		List<Element> result = new ArrayList<Element>();
		List<Element> elements = source.elements();
		for (Element element : elements) {
			boolean isValid = false;
			if (elementName.equals(element.getName())) {
				isValid = true;
				// Every listed value must pass; with equals false, values [a, b] drop children
				// whose attribute is a or b. An empty list keeps every child with the element
				// name.
				for (String attValue : attributeValues) {
					if (equals) {
						isValid &= attValue.equals(element.attributeValue(attName));
					}
					else {
						isValid &= !attValue.equals(element.attributeValue(attName));
					}
				}
				if (isValid) {
					result.add(element);
				}
			}
		}
		return result;
	}

	public static List<Element> selectNodes(Element source, String elementName, String attName, String attValue, boolean equals) {
		List<Element> result = new ArrayList<Element>();
		List<Element> elements = source.elements();
		for (Element element : elements) {
			if (elementName.equals(element.getName())) {
				// A missing attribute gives null, which never equals attValue, so with equals
				// false children lacking the attribute are kept.
				if (equals && attValue.equals(element.attributeValue(attName))) {
					result.add(element);
				}
				else if (!equals && !attValue.equals(element.attributeValue(attName))) {
					result.add(element);
				}
			}
		}
		return result;
	}

	/**
	 * Find the elements according to the XPATH
	 * "elementName[@attName = 'attValue']//subelementName".
	 */
	public static List<Element> selectNodes(Element source, String elementName, String attName, String attValue, boolean equals, String subelementName) {
		List<Element> result = new ArrayList<Element>();
		List<Element> elements = selectNodes(source, elementName, attName, attValue, equals);
		for (Element element : elements) {
			getAllSubElements(element, subelementName, result);
		}
		return result;
	}

	/**
	 * Checks direct children only, whatever their names.
	 */
	public static List<Element> selectNodesWithoutAttribute(Element source, String attributeName) {
		List<Element> result = new ArrayList<Element>();
		List<Element> elements = source.elements();
		for (Element element : elements) {
			if (element.attribute(attributeName) == null) {
				result.add(element);
			}
		}
		return result;
	}

	public static Element selectSingleNode(Element source, final String... elementNames) {
		if (elementNames != null) {
			int length = elementNames.length;
			if (length > 1) {
				List<Element> elements = source.elements(elementNames[0]);
				Element result = null;
				int elementNamesPos = 1;
				// The first child whose subtree completes the rest of the path wins; for path (a,
				// b), if the first a has no b, the b under the second a is returned.
				for (Element element : elements) {
					// Copies the remaining names for each child, dropping the first level.
					String[] remainElementNames = new String[length - 1];
					System.arraycopy(elementNames, elementNamesPos, remainElementNames, 0, length - 1);
					result = selectSingleNode(element, remainElementNames);

					if (result != null) {
						return result;
					}
				}
			}
			else if (length == 1) {
				return source.element(elementNames[0]);
			}
		}

		// Null also results from a null or empty name array, or a path with no match.
		return null;
	}

	/**
	 * Returns the first direct child that passes the same test as the list variant, or null.
	 */
	public static Element selectSingleNode(Element source, String elementName, String attName, String attValue, boolean equals) {
		List<Element> elements = source.elements();
		for (Element element : elements) {
			if (elementName.equals(element.getName())) {
				if (equals && attValue.equals(element.attributeValue(attName))) {
					return element;
				}
				else if (!equals && !attValue.equals(element.attributeValue(attName))) {
					return element;
				}
			}
		}
		return null;
	}

	private static void getAllSubElements(Element source, final String targetElementName, List<Element> subelements) {
		List<Element> temp = source.elements();
		for (Element element : temp) {
			if (targetElementName.equals(element.getName())) {
				subelements.add(element);
			}
			else {
				// Only non-matching children are descended into, so a target nested inside another
				// target is not collected.
				getAllSubElements(element, targetElementName, subelements);
			}
		}
	}

	/**
	 * Internal method to search the elements according to the element name.
	 *
	 * @param elementList    search results
	 * @param source        search context
	 * @param elementNames    a multi-level element search pattern, the first index is
	 *                    the first level element.
	 */
	private static void selectNodesInternal(List<Element> elementList, Element source, final String... elementNames) {
		if (elementNames != null) {
			int length = elementNames.length;
			if (length > 1) {
				// Every child with the first name is followed, so matches from all branches are
				// appended to the shared list.
				List<Element> elements = source.elements(elementNames[0]);
				int elementNamesPos = 1;
				for (Element element : elements) {
					String[] remainElementNames = new String[length - 1];
					System.arraycopy(elementNames, elementNamesPos, remainElementNames, 0, length - 1);
					selectNodesInternal(elementList, element, remainElementNames);
				}
			}
			else if (length == 1) {
				List<Element> results = source.elements(elementNames[0]);
				for (Element result : results) {
					elementList.add(result);
				}
			}
		}
	}

	private XmlUtils() {
	}
}
