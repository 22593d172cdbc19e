package org.brarimex.openxml3.presentation;

import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.dom4j.Element;
import org.brarimex.openxml3.utils.XmlUtils;

/**
 * Notes page of a slide. Its theme comes from the notes master named in its rels.
 */
public class NotesSlide extends BaseSlide {

	/**
	 * This pattern is used to find the notes master slide related to this
	 * notes slide
	 */
	private static final Pattern MASTER_SLIDE_REGEXP = Pattern.compile("(notesMaster.*.xml)");//$NON-NLS-1$

	/**
	 * The base URI for the rels file
	 */
	private static final String BASE_NOTES_SLIDE_URI = "ppt/notesSlides/_rels/notesSlide";//$NON-NLS-1$

	/**
	 * Loaded on the first request and kept. It stays null if no relationship target matches the
	 * notes master pattern.
	 */
	private NotesMasterSlide _notesMasterSlide;

	/**
	 * @param presentation
	 * @param slide
	 * @param slideName
	 */
	protected NotesSlide(Presentation presentation, InputStream slide, String slideName) {
		super(presentation, slide, slideName);
	}

	/**
	 * @param relationshipVal
	 * @return the loaded notes master slide
	 */
	private NotesMasterSlide getNotesMasterSlide(String relationshipVal) {
		NotesMasterSlide notesMasterSlide = null;
		ZipFile zipFile = null;

		try {
			// The archive is reopened on each load. The NotesMasterSlide constructor must finish
			// reading the stream before it is closed below.
			zipFile = new ZipFile(getPresentation().getSourceFile());
			// Relationship targets are relative to the "ppt" folder
			String notesMasterSlidePath = "ppt/" + relationshipVal;
			// Example: a target of "../notesMasters/notesMaster1.xml" matches as
			// "notesMasters/notesMaster1.xml" and is read from the entry
			// "ppt/notesMasters/notesMaster1.xml".
			ZipArchiveEntry notesMasterEntry = zipFile.getEntry(notesMasterSlidePath);
			InputStream notesMasterInput = zipFile.getInputStream(notesMasterEntry);
			notesMasterSlide = new NotesMasterSlide(getPresentation(), notesMasterInput, notesMasterSlidePath);
			notesMasterInput.close();
			zipFile.close();
		} catch (Exception e) {
			// Any failure is rethrown unchecked with this slide's name.
			throw new RuntimeException(String.format(Messages.getString("NotesSlide.0"), getSlideName()), e);
		} finally {
			ZipFile.closeQuietly(zipFile);
		}

		return notesMasterSlide;
	}

	@Override
	protected String getBaseRelsUri() {
		return BASE_NOTES_SLIDE_URI;
	}

	@Override
	protected LayoutSlide getLayoutSlide() {
		// Notes slide doesn't have a layout
		return null;
	}

	/**
	 * Loads and caches a NotesMasterSlide instance.
	 *
	 * @return the notes master slide, or null if none is referenced
	 * @throws RuntimeException If an exception occurs while parsing master file
	 */
	protected NotesMasterSlide getNotesMasterSlide() {
		if (_notesMasterSlide == null) {
			Element relsElement = getRels();
			List<Element> relationships = XmlUtils.selectNodes(relsElement, "Relationship");//$NON-NLS-1$

			for (Element relationship : relationships) {
				// We're just interested in references to the notes master
				final String relationshipVal = relationship.attributeValue("Target");//$NON-NLS-1$
				Matcher notesMasterMatcher = MASTER_SLIDE_REGEXP.matcher(relationshipVal);

				if (notesMasterMatcher.find()) {
					_notesMasterSlide = getNotesMasterSlide(notesMasterMatcher.group(1));
					break;
				}
			}
		}

		return _notesMasterSlide;
	}

	@Override
	protected Theme getTheme() {
		// This needs a notes master relationship. With none, getNotesMasterSlide() returns null
		// and this call throws NullPointerException.
		return getNotesMasterSlide().getTheme();
	}

	@Override
	protected boolean isUserDefinedGraphicFrame(Element graphicFrameElement) {
		// Every graphic frame and shape on a notes slide counts as user defined, unlike the notes
		// master, which excludes locked shapes.
		return true;
	}

	@Override
	protected boolean isUserDefinedShape(Element shapeElement) {
		return true;
	}

}
