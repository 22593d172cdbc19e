package org.brarimex.openxml3.presentation;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.dom4j.Element;
import org.brarimex.openxml3.utils.SlideUtils;
import org.brarimex.openxml3.utils.XmlUtils;

/**
 * This class encapsulates a Master Slide. Represents the presentation/slide
 * master. All common attributes are found here.
 */
public class MasterSlide extends BaseSlide {

	/**
	 * This pattern is used to iterate over the layout slides related to the
	 * master
	 */
	private static final Pattern LAYOUT_SLIDE_REGEXP = Pattern.compile("(slideLayouts/slideLayout.*.xml)"); //$NON-NLS-1$

	/**
	 * The base URI for the master rels file
	 */
	private static final String BASE_MASTER_SLIDE_RELS_PATH = "ppt/slideMasters/_rels/slideMaster";//$NON-NLS-1$

	/**
	 * Loaded on the first getTheme() call and reused afterwards. It stays null when no
	 * relationship target matches the theme pattern, so the rels are scanned again on the next
	 * call.
	 */
	private Theme _theme;

	/**
	 * Filled during a visit with each layout slide the visitor accepted. Layouts skipped with SKIP
	 * are never added.
	 */
	private List<LayoutSlide> _layoutSlides = new ArrayList<LayoutSlide>();

	/**
	 * Instantiate a Master Slide object.
	 * 
	 * @param presentation
	 * @param masterZipEntryInputStream
	 * @param masterSlidePath
	 * @throws Exception
	 */
	MasterSlide(Presentation presentation, InputStream masterZipEntryInputStream, String masterSlidePath)
			throws Exception {
		super(presentation, masterZipEntryInputStream, masterSlidePath);
	}

	/**
	 * A helper method to get the font style attribute from a particular path
	 * of the source element
	 * 
	 * @param sourceElement
	 * @param fontStyle
	 * @param path
	 * @return the attribute value, or an empty string if not found
	 */
	private String getFontStyleInternal(Element sourceElement, String fontStyle, String... path) {
		// Stays empty when either the element at the path or the attribute is missing, so an
		// absent style and an empty attribute look the same to callers.
		String internalStyle = ""; //$NON-NLS-1$
		Element masterFormatElemnet = XmlUtils.selectSingleNode(sourceElement, path);

		if (masterFormatElemnet != null) {
			final String internalStyleVal = masterFormatElemnet.attributeValue(fontStyle);

			if (internalStyleVal != null) {
				internalStyle = internalStyleVal;
			}
		}

		return internalStyle;
	}

	/**
	 * Loads a layout slide represented by the relationship Target value
	 * 
	 * @param relationshipVal
	 * @return the loaded layout slide
	 */
	private LayoutSlide getLayoutSlide(String relationshipVal) {
		LayoutSlide layoutSlide = null;
		ZipFile zipFile = null;

		try {
			// The archive is reopened for every layout. The LayoutSlide constructor must finish
			// reading the stream, since the stream is closed right after it.
			zipFile = new ZipFile(getPresentation().getSourceFile());
			// Relationship targets are relative to the "ppt" folder
			String layoutSlidePath = "ppt/" + relationshipVal;
			// Example: the matched target "slideLayouts/slideLayout1.xml" is read from the entry
			// "ppt/slideLayouts/slideLayout1.xml".
			ZipArchiveEntry layoutEntry = zipFile.getEntry(layoutSlidePath);
			InputStream layoutInput = zipFile.getInputStream(layoutEntry);
			layoutSlide = new LayoutSlide(getPresentation(), layoutInput, layoutSlidePath);
			layoutInput.close();
			zipFile.close();
		} catch (Exception e) {
			// Any failure to open or parse the layout is rethrown unchecked with this slide's id,
			// so a normal return always carries a layout.
			throw new RuntimeException(String.format(Messages.getString("LayoutSlide.0"), getSlideId()), e); //$NON-NLS-1$
		} finally {
			ZipFile.closeQuietly(zipFile);
		}

		return layoutSlide;
	}

	/**
	 * Creates LayoutSlide instances according the relationships inside the
	 * Master rels file
	 * 
	 * @param relsElement
	 * @return The list of Layout slides associated with this master
	 */
	private List<LayoutSlide> getLayoutSlides(Element relsElement) {
		List<LayoutSlide> layoutSlides = new ArrayList<LayoutSlide>();
		List<Element> relationships = XmlUtils.selectNodes(relsElement, "Relationship");//$NON-NLS-1$

		for (Element relationship : relationships) {
			// We're just interested in references to the layout slides
			final String relationshipVal = relationship.attributeValue("Target");//$NON-NLS-1$
			// find() is used, so the group keeps only the part from "slideLayouts/" onward. A
			// target of "../slideLayouts/slideLayout1.xml" yields "slideLayouts/slideLayout1.xml".
			Matcher layoutMatcher = LAYOUT_SLIDE_REGEXP.matcher(relationshipVal);

			if (layoutMatcher.find()) {
				final LayoutSlide layoutSlide = getLayoutSlide(layoutMatcher.group(1));
				if (layoutSlide != null) {
					layoutSlides.add(layoutSlide);
				}
			}
		}

		return layoutSlides;
	}

	/*
	 * Iterates over each layout slides. This method triggers the notification
	 * of several events
	 */
	private boolean iterateLayoutSlides(PresentationVisitor visitor, boolean readOnly) throws Exception {
		// The layout list is rebuilt from the rels on every visit, so each visit works on new
		// LayoutSlide objects.
		Element relsElement = getRels();
		List<LayoutSlide> layoutSlides = getLayoutSlides(relsElement);
		for (LayoutSlide layoutSlide : layoutSlides) {
			int resultCode = visitor.visitLayoutSlideStart(layoutSlide);

			// CONTINUE visits the slide, SKIP skips to the next slide, STOP stops the visit
			switch (resultCode) {
			// Skipping also skips visitLayoutSlideEnd for this slide.
			case VisitorAction.SKIP:
				continue;
			case VisitorAction.STOP:
				return false;
			case VisitorAction.CONTINUE:
				if (!layoutSlide.accept(visitor, readOnly)) {
					// It can be stopped from the shapes being visited inside
					// the slide
					return false;
				} else {
					// Keep reference to this slide
					getLayoutSlides().add(layoutSlide);
				}
				break;
			// Codes other than CONTINUE, SKIP and STOP go on to the end event without visiting
			// the slide.
			default:
				break;
			}

			// Only STOP from the end event stops the visit. Any other value moves on to the next
			// layout.
			resultCode = visitor.visitLayoutSlideEnd(layoutSlide);

			if (resultCode == VisitorAction.STOP) {
				return false;
			}

		}

		return true;
	}

	/*
	 * Fires the events to visit a slide
	 */
	@Override
	protected boolean accept(PresentationVisitor visitor, boolean readOnly) throws Exception {
		// The master's own content is visited first. Its layouts are iterated afterwards, unless
		// that visit was stopped.
		boolean continueVisitor = super.accept(visitor, readOnly);

		return continueVisitor && iterateLayoutSlides(visitor, readOnly);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.brarimex.openxml3.presentation.BaseSlide#getBaseRelsUri()
	 */
	@Override
	protected String getBaseRelsUri() {
		return BASE_MASTER_SLIDE_RELS_PATH;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.brarimex.openxml3.presentation.BaseSlide#getLayoutSlide()
	 */
	@Override
	protected LayoutSlide getLayoutSlide() {
		// Master slides don't have a layout
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.brarimex.openxml3.presentation.BaseSlide#getTheme()
	 */
	@Override
	protected Theme getTheme() {
		// The first relationship whose target matches THEME_REGEXP wins. Later theme references
		// are ignored.
		if (_theme == null) {
			Element relsElement = getRels();
			List<Element> relationships = XmlUtils.selectNodes(relsElement, "Relationship");//$NON-NLS-1$

			for (Element relationship : relationships) {
				// We're just interested in references to the theme
				final String relationshipVal = relationship.attributeValue("Target");//$NON-NLS-1$
				Matcher themeMatcher = THEME_REGEXP.matcher(relationshipVal);

				if (themeMatcher.find()) {
					_theme = getTheme(themeMatcher.group(1));
					break;
				}
			}
		}

		return _theme;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.brarimex.openxml3.presentation.BaseSlide#isUserDefinedGraphicFrame(org.
	 * dom4j.Element)
	 */
	@Override
	protected boolean isUserDefinedGraphicFrame(Element graphicFrameElement) {
		return SlideUtils.isUserDefinedGraphicFrame(graphicFrameElement);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.brarimex.openxml3.presentation.BaseSlide#isUserDefinedShape(org.dom4j.Element
	 * )
	 */
	@Override
	protected boolean isUserDefinedShape(Element shapeElement) {
		return SlideUtils.isUserDefinedShape(shapeElement);
	}

	/**
	 * Gets the default font style by a text style type
	 * 
	 * @param style
	 * @param fontStyle
	 * @param level
	 * 
	 * @return the font style value, or an empty string if not found
	 */
	String getFontStyle(String style, String fontStyle, int level) {
		// For style "titleStyle" and level 1, the attribute is read from
		// txStyles/titleStyle/lvl1pPr/defRPr.
		return getFontStyleInternal(getMasterSlideElement(), fontStyle, "txStyles", style, "lvl" + level + "pPr",
				"defRPr");
	}

	/**
	 * Get the layout slides associated with this master
	 * 
	 * @return the layout slide list
	 */
	List<LayoutSlide> getLayoutSlides() {
		return _layoutSlides;
	}

	/**
	 * Gets the master slide root element
	 * 
	 * @return the root element
	 */
	Element getMasterSlideElement() {
		return getSlideDocument().getRootElement();
	}

	/**
	 * Retrieves the font color for a particular shape type and level
	 * 
	 * @param portion
	 * @param shapeType
	 * @param level
	 * 
	 * @return the font color, or null if not found
	 */
	Color getShapeFontColor(Portion portion, String shapeType, int level) {
		Color color = null;
		Element masterSlideElement = getMasterSlideElement();
		// The first placeholder anywhere in the master whose type equals shapeType is used. The
		// value is placed between double quotes in the XPath.
		Element shapeElement = (Element) masterSlideElement
				.selectSingleNode("//p:sp[p:nvSpPr/p:nvPr/p:ph[@type=\"" + shapeType + "\"]]");

		if (shapeElement != null) {
			// Example: shapeType "body" and level 2 read the colour from
			// txBody/lstStyle/lvl2pPr/defRPr/solidFill of that placeholder.
			String[] path = { "txBody", "lstStyle", "lvl" + level + "pPr", "defRPr", "solidFill" };
			color = FontHelper.getFontColor(portion, shapeElement, path);
		}

		return color;
	}

	/**
	 * Retrieves the font style for a particular shape type and level
	 * 
	 * @param shapeType
	 * @param fontStyle
	 * @param level
	 * 
	 * @return the font style value, or an empty string if not found
	 */
	String getShapeFontStyle(String shapeType, String fontStyle, int level) {
		String internalStyle = "";
		Element masterSlideElement = getMasterSlideElement();
		// Same placeholder lookup as getShapeFontColor. A missing placeholder gives an empty
		// string.
		Element shapeElement = (Element) masterSlideElement
				.selectSingleNode("//p:sp[p:nvSpPr/p:nvPr/p:ph[@type=\"" + shapeType + "\"]]");

		if (shapeElement != null) {
			internalStyle = getFontStyleInternal(shapeElement, fontStyle, "txBody", "lstStyle", "lvl" + level + "pPr",
					"defRPr");
		}

		return internalStyle;
	}

}
