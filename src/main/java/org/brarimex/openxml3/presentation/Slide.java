/*
 * Represents one ordinary slide read from a stream. Its hidden flag is computed once at
 * construction from the root's show attribute. The layout is found lazily from the first
 * relationship whose Target matches LAYOUT_SLIDED_REGEXP, and it is loaded by reopening the
 * presentation's source zip. The theme is taken from that layout.
 */
package org.brarimex.openxml3.presentation;

import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.openxml3.utils.XmlUtils;

public class Slide extends BaseSlide {

	private static final String BASE_SLIDE_URI = "ppt/slides/_rels/slide";

	private static final String P_SLD = "p:sld ";

	private static final String SHOW = "@show";

	/**
	 * We only load it when needed
	 */
	private LayoutSlide _layoutSlide;

	private boolean _hiddenSlide;

	protected Slide(Presentation presentation, InputStream slide, String slideName) {
		super(presentation, slide, slideName);
		_hiddenSlide = isHiddenSlide(getSlideDocument());
	}

	public boolean isHidden() {
		return _hiddenSlide;
	}

	/**
	 * show="0" means hidden, and a missing attribute means shown. A non-integer value throws
	 * NumberFormatException, and the slide root must be present.
	 */
	private boolean isHiddenSlide(Document slide) {
		boolean result = false;
		Node root = slide.selectSingleNode(P_SLD);
		String showSlide = root.valueOf(SHOW);
		if (!showSlide.isEmpty()) {
			return Integer.parseInt(showSlide) == 0;
		}
		return result;
	}

	@Override
	protected String getBaseRelsUri() {
		return BASE_SLIDE_URI;
	}

	@Override
	protected LayoutSlide getLayoutSlide() {
		// The layout is cached once found. If no relationship matches, it stays null and the
		// search repeats on every call.
		if (_layoutSlide == null) {
			Element relsElement = getRels();
			List<Element> relationships = XmlUtils.selectNodes(relsElement, "Relationship");
			for (Element relationship : relationships) {
				String relationshipVal = relationship.attributeValue("Target");
				Matcher layoutMatcher = LAYOUT_SLIDED_REGEXP.matcher(relationshipVal);
				if (layoutMatcher.find()) {
					_layoutSlide = getLayoutSlide(layoutMatcher.group(1));
					break;
				}
			}
		}
		return _layoutSlide;
	}

	protected LayoutSlide getLayoutSlide(String relationshipVal) {
		LayoutSlide layoutSlide = null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(getPresentation().getSourceFile());
			// The matched group is a path relative to ppt/.
			String layoutPath = "ppt/" + relationshipVal;
			ZipArchiveEntry layoutEntry = zipFile.getEntry(layoutPath);
			InputStream layoutInput = zipFile.getInputStream(layoutEntry);
			layoutSlide = new LayoutSlide(getPresentation(), layoutInput, layoutPath);
			layoutInput.close();
			zipFile.close();
		} catch (Exception e) {
			// Any failure, including a missing entry, is rethrown unchecked with the slide name.
			// The finally block closes the zip even when an error occurs.
			throw new RuntimeException(String.format(Messages.getString("Slide.0"), getSlideName()), e); //$NON-NLS-1$
		} finally {
			ZipFile.closeQuietly(zipFile);
		}
		return layoutSlide;
	}

	@Override
	protected Theme getTheme() {
		// Throws if no layout could be found.
		return getLayoutSlide().getTheme();
	}

	@Override
	protected boolean isUserDefinedGraphicFrame(Element graphicFrameElement) {
		// On a slide, every graphic frame and every shape counts as user-defined, whatever its
		// element holds.
		return true;
	}

	@Override
	protected boolean isUserDefinedShape(Element shapeElement) {
		return true;
	}
}
