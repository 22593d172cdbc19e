/*
 * Wraps one shape's XML element together with the slide that owns it. It reads the paragraphs
 * under txBody, either all of them or the slice chosen by destOrd and the per-order paragraph
 * counts. Those paragraphs are either passed to a PresentationVisitor or returned as a list.
 * getShapeType reads the placeholder's type and idx and asks the slide's layout whether it defines
 * font formatting, to decide where formatting should come from. A destOrd other than -1 needs a
 * counts map with entries for 0 through destOrd.
 */
package org.brarimex.openxml3.presentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.openxml3.utils.XmlUtils;

public class Shape {

	/**
	 * Enum constants are single shared instances, so an index or type set on one is seen by every
	 * holder of that constant and stays until it is overwritten or reset.
	 */
	public static enum ShapeType {
		TITLE, BODY, OTHER, LAYOUT, PRESENTATION, MASTER_SHAPE;

		private static final long NO_INDEX = -1l;

		private long _index = NO_INDEX;

		private String _type;

		public long getIndex() {
			return _index;
		}

		public String getType() {
			return _type;
		}

		public void resetIndex() {
			_index = NO_INDEX;
		}

		public void resetType() {
			_type = null;
		}

		public void setIndex(long index) {
			_index = index;
		}

		public void setType(String type) {
			_type = type;
		}
	}

	/**
	 * Both patterns need a whole-string match containing lowercase "title", so "subtitle" matches
	 * both of them.
	 */
	public static final Pattern TITLE_TYPE_SHAPE = Pattern.compile(".*title.*");

	public static final Pattern SUBTITLE_TYPE_SHAPE = Pattern.compile(".*subtitle.*");

	public static final long NO_SHAPE_INDEX = -1l;

	private static final String SHAPE_PROPERTIES_ELEMENT_NAME = "nvSpPr";

	/**
	 * A value of -1 means the whole text body is used instead of a slice.
	 */
	private static final int ORDER_OF_PARAGRAPH_NOT_SET = -1;

	private Element _shapeElement;

	private BaseSlide _slide;

	private int _destOrd;

	/**
	 * Maps an order number to how many consecutive p elements belong to it. It is read only when
	 * destOrd is set.
	 */
	private Map<Integer, Integer> _ptParagraphCounts;

	private boolean _savedPtMap = false;

	protected Shape(BaseSlide slide, Element shapeElement) {
		_shapeElement = shapeElement;
		_slide = slide;
		_destOrd = ORDER_OF_PARAGRAPH_NOT_SET;
	}

	public BaseSlide getSlide() {
		return _slide;
	}

	@SuppressWarnings("unchecked")
	private boolean iterateParagraphs(PresentationVisitor visitor, BaseSlide slide) throws Exception {
		Element shapeElement = getXMLElement();
		Element textBody = shapeElement.element("txBody");
		if (textBody != null) {
			List<Element> paragraphElements = textBody.elements("p");
			// Example: with counts {0:2, 1:3, 2:1} and destOrd 1, i becomes 2 and paragraphCount
			// becomes 5, so paragraphs 2, 3 and 4 are visited. A missing key or a total larger
			// than the list throws.
			int destOrder = getDestOrd();
			int i = 0;
			int paragraphCount = paragraphElements.size();
			if (destOrder != ORDER_OF_PARAGRAPH_NOT_SET) {
				for (int j = 0; j < destOrder; j++) {
					i += getPtParagraphCounts().get(j);
				}
				paragraphCount = i + getPtParagraphCounts().get(destOrder);
			}
			for (; i < paragraphCount; i++) {
				Element paragraphElement = paragraphElements.get(i);
				Paragraph paragraph = new Paragraph(null, this, paragraphElement);

				int pstatus = visitor.visitParagraphStart(paragraph);

				// CONTINUE falls through into default, so visitParagraphEnd runs after the
				// contents. SKIP skips both the contents and the end call. Any other status goes
				// straight to the end call. An end status of STOP stops the whole walk.
				switch (pstatus) {
				case VisitorAction.SKIP:
					break;
				case VisitorAction.CONTINUE:
					// A false result from inside the paragraph ends this walk and propagates
					// upward.
					if (!paragraph.accept(visitor, slide)) {
						return false;
					}
				default:
					int pendstatus = visitor.visitParagraphEnd(paragraph);
					switch (pendstatus) {
					case VisitorAction.SKIP:
						// Nothing follows the switch in the loop body, so continue and break both
						// move on to the next paragraph.
						continue;
					case VisitorAction.STOP:
						return false;
					}
					break;
				case VisitorAction.STOP:
					return false;
				}
			}
		}
		// Also true when the shape has no txBody.
		return true;
	}

	/**
	 * readOnly is ignored here, and the walk is the same either way.
	 */
	protected boolean accept(PresentationVisitor visitor, BaseSlide slide, boolean readOnly) throws Exception {
		return iterateParagraphs(visitor, slide);
	}

	protected int getDestOrd() {
		return _destOrd;
	}

	@SuppressWarnings("unchecked")
	protected List<Paragraph> getParagraphs() {
		// Selects the same slice as iterateParagraphs, but attaches the shape's slide to each
		// paragraph. Returns an empty list when there is no txBody.
		List<Paragraph> paragraphs = new ArrayList<Paragraph>();
		Element shapeElement = getXMLElement();
		Element textBody = shapeElement.element("txBody");
		if (textBody != null) {
			List<Element> paragraphElements = textBody.elements("p");
			int destOrder = getDestOrd();
			int i = 0;
			int paragraphCount = paragraphElements.size();
			if (destOrder != ORDER_OF_PARAGRAPH_NOT_SET) {
				for (int j = 0; j < destOrder; j++) {
					i += getPtParagraphCounts().get(j);
				}
				paragraphCount = i + getPtParagraphCounts().get(destOrder);
			}
			for (; i < paragraphCount; i++) {
				Element paragraphElement = paragraphElements.get(i);
				Paragraph paragraph = new Paragraph(null, this, paragraphElement);
				paragraph.setSlide(getSlide());
				paragraphs.add(paragraph);
			}
		}
		return paragraphs;
	}

	protected Map<Integer, Integer> getPtParagraphCounts() {
		return _ptParagraphCounts;
	}

	/**
	 * Being protected and overridable, this name sets the first step of the placeholder lookup
	 * path in getShapeType.
	 */
	protected String getShapePropertiesElementName() {
		return SHAPE_PROPERTIES_ELEMENT_NAME;
	}

	protected ShapeType getShapeType(boolean isAttLevel, String styleName, int level) {
		ShapeType shapeType = ShapeType.OTHER;
		Element shapeElement = getXMLElement();
		// Looks up nvSpPr/nvPr/ph. A non-numeric idx makes Long.parseLong throw
		// NumberFormatException.
		Element shapeTypeElement = XmlUtils.selectSingleNode(shapeElement, getShapePropertiesElementName(), "nvPr",
				"ph");
		String shapeTypeVal = null;
		long shapeIndex = NO_SHAPE_INDEX;
		if (shapeTypeElement != null) {
			Attribute shapeTypeAtt = shapeTypeElement.attribute("type");
			if (shapeTypeAtt != null) {
				shapeTypeVal = shapeTypeAtt.getValue();
			}
			Attribute shapeIndexAtt = shapeTypeElement.attribute("idx");
			if (shapeIndexAtt != null) {
				shapeIndex = Long.parseLong(shapeIndexAtt.getValue());
			}
		}
		// The layout may be null, and each branch checks for it before asking about font formats.
		LayoutSlide layoutSlide = getSlide().getLayoutSlide();
		// Type matching is case-insensitive. A layout that defines formatting for the type and
		// index gives LAYOUT; otherwise the result is BODY for these types and TITLE for the next
		// branch.
		if ((shapeTypeVal != null && shapeTypeVal.equalsIgnoreCase("subtitle"))
				|| (shapeTypeVal != null && shapeTypeVal.equalsIgnoreCase("body"))) {
			// We have a special case body shape type
			if (layoutSlide != null && layoutSlide
					.isFontFormatDefined(shapeTypeVal, shapeIndex, isAttLevel, styleName,
							level)) {
				shapeType = ShapeType.LAYOUT;
				shapeType.setType(shapeTypeVal);
				shapeType.setIndex(shapeIndex);
			} else {
				shapeType = ShapeType.BODY;
			}
		} else if ((shapeTypeVal != null && shapeTypeVal.equalsIgnoreCase("ctrtitle"))
				|| (shapeTypeVal != null && shapeTypeVal.equalsIgnoreCase("title"))) {
			// We have an explicit type of title
			if (layoutSlide != null && layoutSlide
					.isFontFormatDefined(shapeTypeVal, shapeIndex, isAttLevel, styleName,
							level)) {
				shapeType = ShapeType.LAYOUT;
				shapeType.setType(shapeTypeVal);
				shapeType.setIndex(shapeIndex);
			} else {
				shapeType = ShapeType.TITLE;
			}
		} else if (shapeTypeVal != null) {
			// Handle other stuff with their own
			if (layoutSlide != null && layoutSlide.isFontFormatDefined(shapeIndex, isAttLevel, styleName,
					level)) {
				shapeType = ShapeType.LAYOUT;
			} else {
				shapeType = ShapeType.MASTER_SHAPE;
			}
			shapeType.setType(shapeTypeVal);
			shapeType.setIndex(shapeIndex);
		} else if (shapeIndex > 0) {
			if (layoutSlide != null && layoutSlide.isFontFormatDefined(shapeIndex, isAttLevel, styleName,
					level)) {
				shapeType = ShapeType.LAYOUT;
				shapeType.setIndex(shapeIndex);
				// Clears any type left on the shared LAYOUT constant by an earlier call.
				shapeType.resetType();
			} else {
				shapeType = ShapeType.BODY;
			}
		} else {
			shapeType = ShapeType.PRESENTATION;
		}
		return shapeType;
	}

	protected Element getXMLElement() {
		return _shapeElement;
	}

	protected boolean isSavedPtMap() {
		return _savedPtMap;
	}

	protected void setDestOrd(int destOrd) {
		_destOrd = destOrd;
	}

	protected void setPtParagraphCounts(Map<Integer, Integer> ptParagraphCounts) {
		_ptParagraphCounts = ptParagraphCounts;
	}

	protected void setSavedPtMap(boolean savedPtMap) {
		_savedPtMap = savedPtMap;
	}
}
