package org.brarimex.openxml3.presentation;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.brarimex.openxml3.utils.XmlUtils;

/**
 * This class encapsulates a Paragraph inside of an Slide Shape. A paragraph
 * contains one or several portions.
 */
public class Paragraph {

	/**
	 * The a:p element. All reads and edits work on it directly.
	 */
	private Element _paragraphElement;

	private Shape _shape;

	/**
	 * Null until accept() runs. Portions created before then get a null slide, and clearPortions()
	 * needs it whenever a cleared portion has a hyperlink.
	 */
	private BaseSlide _slide;
	private Cell _cell;
	private Paragraph _relatedParagraph = null;

	private static String RTL_ATTR = "rtl";
	private static String ALGN_ATTR = "algn";
	private static String RTL_ATTR_SET = "1";
	private static String PPR_TAG = "pPr";

	/**
	 * Constructs new Paragraph object based on given cell, shape and paragraph
	 * element.
	 */
	protected Paragraph(Cell cell, Shape shape, Element paragraphElement) {
		_paragraphElement = paragraphElement;
		_shape = shape;
		_cell = cell;
	}

	/**
	 * Add portion to paragraph
	 * 
	 * @param portion
	 */
	public void addPortion(Portion portion) {
		// The element is moved, not copied. dom4j's add() rejects an element that still has a
		// parent, so it must be detached first.
		Element portionElement = portion.getPortionElement();

		// Detach newly added portion from previous parent element if any
		// (e.g. when it is copied from other paragraph)
		portionElement.detach();

		// Add new element
		Element paragraphElement = getParagraphElement();
		paragraphElement.add(portionElement);

		portion.setParagraph(this);
	}

	/**
	 * Also returns false when there is no paragraph element.
	 */
	public boolean alreadyExistsPpr() {
		Element paragraphElement = getParagraphElement();

		return paragraphElement != null ? paragraphElement.element(PPR_TAG) != null : false;
	}

	/**
	 * Clears all portions from paragraph
	 */
	public void clearPortions() {
		Element paragraphElement = getParagraphElement();

		// Text runs and line breaks are removed, but a:fld fields stay in the paragraph.
		@SuppressWarnings("unchecked")
		List<Element> portionsElements = paragraphElement.selectNodes("a:r|a:br");

		// Remove each portion element from
		// paragraph

		for (Element portionElement : portionsElements) {
			// A hyperlink is associated to the portion and we need to remove its relationship too
			Element linkElement = XmlUtils.selectSingleNode(portionElement, "rPr", "hlinkClick");
			if (linkElement != null) {
				// A hyperlink without an id leaves the slide rels untouched.
				String rId = linkElement.attributeValue("id");

				if (rId != null) {
					Element slideRels = getSlide().getRels();

					// The relationship with the matching Id is removed from the slide rels, so no
					// relationship is left behind for the deleted link.
					Element relationshipElement = XmlUtils.selectSingleNode(slideRels, "Relationship", "Id", rId, true);

					if (relationshipElement != null) {
						relationshipElement.detach();
					}
				}
			}

			portionElement.detach();
		}

		// The end-of-paragraph run properties are removed as well, so the emptied paragraph keeps
		// no trailing formatting.
		Element paragraphCloseFormatElement = paragraphElement.element("endParaRPr");

		if (paragraphCloseFormatElement != null) {
			paragraphCloseFormatElement.detach();
		}
	}

	/**
	 * True only when pPr exists and carries an rtl attribute, whatever its value.
	 */
	public boolean existsPprRtlAttr() {
		Element paragraphElement = getParagraphElement();

		return paragraphElement != null
				? paragraphElement.element(PPR_TAG) != null
						? paragraphElement.element(PPR_TAG).attribute(RTL_ATTR) != null
						: false
				: false;
	}

	/**
	 * Returns the containing Cell, if any, of this Paragraph
	 * <p>
	 * null if this paragraph is not contained in any cell
	 */
	public Cell getCell() {
		return _cell;
	}

	/**
	 * Returns the number of portions in this paragraph
	 * 
	 * @return number of portions
	 */
	public int getNumberOfPortions() {
		Element paragraphElement = getParagraphElement();

		@SuppressWarnings("unchecked")
		List<Element> portionsElements = paragraphElement.elements("r");

		return portionsElements.size();
	}

	/**
	 * Gets a list containing all paragraph portions
	 * 
	 * @return the portions of this paragraph
	 * @see Portion
	 */
	public List<Portion> getPortions() {
		Element paragraphElement = getParagraphElement();

		@SuppressWarnings("unchecked")
		List<Element> portionsElements = paragraphElement.selectNodes("a:r|a:br|a:fld");

		List<Portion> portions = new ArrayList<Portion>();

		for (Element portionElement : portionsElements) {
			// A new Portion wrapper is created for each element on every call.
			Portion portion = new Portion(this, getSlide(), portionElement);// Keeps a reference to the container slide
			portions.add(portion);
		}

		return portions;
	}

	/**
	 * @return the related paragraph
	 */
	public Paragraph getRelatedParagraph() {
		return _relatedParagraph;
	}

	/**
	 * Returns the containing Shape, if any, of this Paragraph
	 * 
	 * @return null if this paragraph is not contained in any shape
	 */
	public Shape getShape() {
		return _shape;
	}

	/**
	 * @return the slide
	 */
	public BaseSlide getSlide() {
		return _slide;
	}

	/**
	 * Returns the text content of this paragraph
	 * 
	 * @return The text content of this paragraph.
	 */
	public String getText() {
		StringBuffer sb = new StringBuffer();
		Element paragraphElement = getParagraphElement();

		@SuppressWarnings("unchecked")
		List<Element> portions = paragraphElement.selectNodes("a:r|a:br|a:fld");

		for (Element portion : portions) {
			// Runs and fields add their a:t text, and each a:br adds a newline. Run "A", a break,
			// then run "B" gives "A\nB".
			if (portion.getName().equals("r") || portion.getName().equals("fld")) {
				Element textElement = portion.element("t");

				if (textElement != null) {
					sb.append(textElement.getText());
				}
			} else if (portion.getName().equals("br")) {
				sb.append("\n");
			}
		}

		return sb.toString();
	}

	public void setAlignment(ParagraphAligmentEnum aligment) {
		Element paragraphElement = getParagraphElement();

		Element paragraphPropertiesElement = paragraphElement.element(PPR_TAG);

		Namespace ns = paragraphElement.getNamespace();

		// Add paragraph properties
		if (!alreadyExistsPpr()) {
			// pPr must be the first child of a:p, so it is inserted at index 0.
			paragraphPropertiesElement = DocumentHelper.createElement(new QName(PPR_TAG, ns));

			paragraphElement.content().add(0, paragraphPropertiesElement);
		}

		String aligmentValue = null;
		
		// LEFT and null pass a null value, and dom4j's addAttribute then removes algn, leaving the
		// default left alignment.
		if (aligment != null && aligment != ParagraphAligmentEnum.LEFT) {
			aligmentValue = aligment.getAligment();
		}

		paragraphPropertiesElement.addAttribute(ALGN_ATTR, aligmentValue);
	}
	
	public void setPprRtl() {

		Element paragraphElement = getParagraphElement();

		Namespace ns = paragraphElement.getNamespace();

		// Add paragraph properties
		if (!alreadyExistsPpr()) {
			Element paragraphPropertyElement = DocumentHelper.createElement(new QName(PPR_TAG, ns));

			paragraphElement.content().add(0, paragraphPropertyElement);

		}

		// Always writes rtl="1". An existing pPr is reused rather than replaced.
		paragraphElement.element(PPR_TAG).addAttribute(RTL_ATTR, RTL_ATTR_SET);
	}

	/*
	 * Returns paragraph element
	 */
	private Element getParagraphElement() {
		return _paragraphElement;
	}

	/*
	 * Iterate over paragraphs portions
	 */
	private boolean iteratePortions(PresentationVisitor visitor, BaseSlide slide) throws Exception {
		Element paragraphElement = getParagraphElement();

		@SuppressWarnings("unchecked")
		List<Element> portionsElements = paragraphElement.selectNodes("a:r|a:br|a:fld");

		for (Element portionElement : portionsElements) {
			// Each visit creates new Portion objects bound to the slide passed in.
			Portion portion = new Portion(this, slide, portionElement);// Keeps a reference to the container slide

			int resultCode = visitor.visitPortion(portion);

			// STOP stops the visit
			if (resultCode == VisitorAction.STOP) {
				// Only STOP stops the visit. Any other code moves on to the next portion.
				return false;
			}

		}

		return true;
	}

	/*
	 * Fires the events to visit a paragraph
	 */
	protected boolean accept(PresentationVisitor visitor, BaseSlide slide) throws Exception {
		// Keep a reference to the container slide
		setSlide(slide);

		// Returns false only when the visitor stopped at a portion.
		return iteratePortions(visitor, slide);

	}

	/**
	 * Gets the paragraph level
	 * 
	 * @return the level, 0 if not set
	 */
	protected int getLevel() {
		int level = 0;
		Element paragraphElement = getParagraphElement();

		Element paragraphPropertiesElement = paragraphElement.element(PPR_TAG);

		if (paragraphPropertiesElement != null) {
			Attribute levelAtt = paragraphPropertiesElement.attribute("lvl");

			if (levelAtt != null) {
				// A non-integer lvl throws NumberFormatException. For example, lvl="2" gives level
				// 2.
				level = Integer.parseInt(levelAtt.getValue());
			}
		}

		return level;
	}

	/**
	 * Sets a Paragraph related with this paragraph.
	 * 
	 * @param relatedParagraph the paragraph to set
	 */
	protected void setRelatedParagraph(Paragraph relatedParagraph) {
		this._relatedParagraph = relatedParagraph;
	}

	/**
	 * @param slide the slide to set
	 */
	protected void setSlide(BaseSlide slide) {
		this._slide = slide;
	}

}
