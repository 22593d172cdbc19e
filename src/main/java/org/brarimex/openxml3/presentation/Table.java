/*
 * Wraps a table's XML element. It walks the tr rows with a PresentationVisitor, flagging the first
 * and last rows, and reads the on/off options and the style id from tblPr.
 */
package org.brarimex.openxml3.presentation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.openxml3.utils.XmlUtils;

public class Table {

	private Element _tableElement;

	protected Table(Element tableElement) {
		_tableElement = tableElement;
	}

	private Element getTableElement() {
		return _tableElement;
	}

	@SuppressWarnings("unchecked")
	private boolean iterateRows(PresentationVisitor visitor, BaseSlide slide) throws Exception {
		Element tableElement = getTableElement();
		List<Element> rowElements = tableElement.elements("tr");
		int rows = rowElements.size();
		for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
			Element rowElement = rowElements.get(rowIndex);
			Row row = new Row(this, rowElement, rowIndex);

			// A single-row table gets only the first-row flag, because the last-row test sits in
			// the else branch.
			if (rowIndex == 0) {
				row.setFirsRow(true);
			} else if (rowIndex == rows - 1) {
				row.setLastRow(true);
			}

			int rstatus = visitor.visitRowStart(row);
			// Same protocol as paragraphs: CONTINUE falls through so visitRowEnd runs after the
			// cells. SKIP bypasses both. STOP from either call ends the table walk.
			switch (rstatus) {
			case VisitorAction.SKIP: {
				break;
			}
			case VisitorAction.CONTINUE: {
				// A false result from the row's cells ends the whole table walk.
				if (!row.accept(visitor, slide)) {
					return false;
				}
			}
			default:
				int rendstatus = visitor.visitRowEnd(row);
				switch (rendstatus) {
				case VisitorAction.SKIP:
					continue;
				case VisitorAction.STOP:
					return false;
				}
				break;
			case VisitorAction.STOP:
				return false;
			}
		}
		return true;
	}

	protected boolean accept(PresentationVisitor visitor, BaseSlide slide) throws Exception {
		return iterateRows(visitor, slide);
	}

	protected Map<String, Boolean> getAllowedOptions() {
		Map<String, Boolean> options = new HashMap<String, Boolean>();
		Element tableElement = getTableElement();
		Element tablePropertiesElement = tableElement.element("tblPr");
		if (tablePropertiesElement != null) {
			@SuppressWarnings("unchecked")
			List<Attribute> attributes = tablePropertiesElement.attributes();
			for (Attribute att : attributes) {
				// Only the exact value "1" counts as true, so "0" and "true" both give false. With
				// no tblPr, the map is empty.
				options.put(att.getName(), att.getValue().equals("1"));
			}
		}
		return options;
	}

	protected String getTableStyleId() {
		// Returns "" when tblPr/tableStyleId is absent.
		String id = "";
		Element tableElement = getTableElement();
		Element idElement = XmlUtils.selectSingleNode(tableElement, "tblPr", "tableStyleId");
		if (idElement != null) {
			id = idElement.getText();
		}
		return id;
	}
}
