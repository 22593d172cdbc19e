package org.brarimex.openxml3.presentation;

import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;

import org.dom4j.Element;
import org.brarimex.openxml3.utils.SlideUtils;
import org.brarimex.openxml3.utils.XmlUtils;

/**
 * Notes master part. It supplies the theme and the default note text styles used by notes slides,
 * and it has no layout.
 */
public class NotesMasterSlide extends BaseSlide {

	/**
	 * The base URI for the rels file
	 */
	private static final String BASE_MASTER_SLIDE_RELS_PATH = "ppt/notesMasters/_rels/notesMaster";//$NON-NLS-1$

	/**
	 * Cached after the first successful lookup. It stays null when no relationship references a
	 * theme, and in that case the rels are scanned again on each call.
	 */
	private Theme _theme;

	/**
	 * @param presentation
	 * @param notesMasterZipEntryInputStream
	 * @param notesMastersPath
	 * @throws Exception
	 */
	public NotesMasterSlide(Presentation presentation, InputStream notesMasterZipEntryInputStream,
			String notesMastersPath) throws Exception {
		super(presentation, notesMasterZipEntryInputStream, notesMastersPath);
	}

	/**
	 * Gets the default font style of the notes for a level
	 *
	 * @param fontStyle
	 * @param level
	 *
	 * @return the font style value, or an empty string if not found
	 */
	public String getDefaultFontStyle(String fontStyle, int level) {
		// Empty when the level or the attribute is not defined. Level 1 reads
		// notesStyle/lvl1pPr/defRPr.
		String internalStyle = ""; //$NON-NLS-1$
		Element masterElement = getNotesMasterSlideElement();
		Element masterFormatElement = XmlUtils.selectSingleNode(masterElement, "notesStyle", "lvl" + level + "pPr",
				"defRPr");

		if (masterFormatElement != null) {
			final String internalStyleVal = masterFormatElement.attributeValue(fontStyle);

			if (internalStyleVal != null) {
				internalStyle = internalStyleVal;
			}
		}

		return internalStyle;
	}

	@Override
	protected String getBaseRelsUri() {
		return BASE_MASTER_SLIDE_RELS_PATH;
	}

	@Override
	protected LayoutSlide getLayoutSlide() {
		// Notes master slides don't have a layout
		return null;
	}

	/**
	 * Gets the notes master slide root element
	 *
	 * @return the root element
	 */
	protected Element getNotesMasterSlideElement() {
		return getSlideDocument().getRootElement();
	}

	/**
	 * Loads and caches a Theme instance.
	 *
	 * @return the theme, or null if none is referenced
	 */
	@Override
	protected Theme getTheme() {
		if (_theme == null) {
			Element relsElement = getRels();
			List<Element> relationships = XmlUtils.selectNodes(relsElement, "Relationship");//$NON-NLS-1$

			for (Element relationship : relationships) {
				// We're just interested in references to the theme
				final String relationshipVal = relationship.attributeValue("Target");//$NON-NLS-1$
				Matcher themeMatcher = THEME_REGEXP.matcher(relationshipVal);

				if (themeMatcher.find()) {
					// Only the first matching theme relationship is used.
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
		// All graphic frames are user defined
		return true;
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
		// Only unlocked shapes are user defined
		return !SlideUtils.isShapeLocked(shapeElement);
	}

}
