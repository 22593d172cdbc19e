/*
 * Parses one slide part into a dom4j document, then walks its user-defined shapes and afterwards
 * its tables with a PresentationVisitor, ending early when any visit returns the stop code.
 * Subclasses supply the base rels path, the layout, the theme and the tests that decide which sp
 * and graphicFrame elements count. The slide id taken from the slide path is appended to the base
 * rels path to name the rels part. getRels reads that part from the presentation's source archive
 * on first use and keeps it. Graphic frames met during the shape walk are gathered in a list that
 * subclasses can read.
 */
package org.brarimex.openxml3.presentation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.openxml3.utils.XmlUtils;

public abstract class BaseSlide {

    protected static final Pattern THEME_REGEXP = Pattern.compile("(theme.*.xml)");
    protected static final Pattern LAYOUT_SLIDED_REGEXP = Pattern.compile("(slideLayouts.*.xml)");

    /**
     * Appended after the slide id to form the rels part name.
     */
    public static final String RELS_EXTENSION = ".xml.rels";

    private static final String GRAPHIC_FRAME_ELEMENT_NAME = "graphicFrame";

    private static final String SHAPE_ELEMENT_NAME = "sp";

    /**
     * Used as the slide id when the slide path contains no digits.
     */
    private static final int DEFAULT_SLIDE_ID = 1;

    /**
     * Matches a run of digits; extractSlideId uses only the first run in the path.
     */
    private static final Pattern NUM_REGEXP = Pattern.compile("(\\d+)");

    private Document _slideDocument;

    private String _slideName;

    private int _slideId;

    private Presentation _presentation;

    private String _relsName;

    private Element _relsElement;

    /**
     * Grows by one entry for each user-defined graphic frame iterateShape wraps, on every walk.
     */
    private List<GraphicsFrame> _graphicsFrames;

    /**
     * Parses the whole slide stream and closes it; a parse or close failure becomes an unchecked
     * exception naming the slide path.
     */
    protected BaseSlide(Presentation presentation, InputStream slide, String slidePath) {
        try {
            _slideDocument = XmlParser.parseInputStream(slide);
            slide.close();
        } catch (Exception e) {
            throw new RuntimeException(String.format(Messages.getString("BaseSlide.0"), slidePath), e);
        }

        _slideName = slidePath;
        _slideId = extractSlideId(slidePath);
        _presentation = presentation;
        // getBaseRelsUri runs while this constructor runs, before subclass fields are set, so
        // overrides must not depend on them; for slide12.xml the name ends in 12.xml.rels.
        _relsName = getBaseRelsUri() + _slideId + RELS_EXTENSION;
        _graphicsFrames = new ArrayList<GraphicsFrame>();
    }

    /**
     * Reads the root of this slide's rels part from the source archive on the first call and keeps
     * it, so a relationship added or removed through it is saved with the slide. Any failure is
     * rethrown unchecked.
     */
    public Element getRels() {
        Element relsElement = _relsElement;

        if (relsElement != null) {
            return relsElement;
        }

        Presentation presentation = getPresentation();
        String relsName = getRelsName();
        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(presentation.getSourceFile());
            ZipArchiveEntry relsEntry = zipFile.getEntry(relsName);
            InputStream is = zipFile.getInputStream(relsEntry);
            Document relsDoc = XmlParser.parseInputStream(is);
            relsElement = relsDoc.getRootElement();
            _relsElement = relsElement;

            is.close();
            zipFile.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // On the failure path this is what releases the archive, since the explicit close
            // above is skipped.
            ZipFile.closeQuietly(zipFile);
        }

        return relsElement;
    }

    private void addGraphicsFrame(GraphicsFrame g) {
        getGraphicsFrames().add(g);
    }

    /**
     * Takes the first digit run anywhere in the path, so ppt/slides/slide7.xml gives 7; a run too
     * large for an int throws NumberFormatException out of the constructor.
     */
    private int extractSlideId(String slidePath) {
        int slideId = DEFAULT_SLIDE_ID;

        Matcher numMatcher = NUM_REGEXP.matcher(slidePath);
        if (numMatcher.find()) {
            slideId = Integer.parseInt(numMatcher.group(1));
        }

        return slideId;
    }

    /**
     * Returns true when the shapes ran out, so accept() goes on to iterateTables, and false when a
     * stop code was seen.
     */
    @SuppressWarnings("unchecked")
    private boolean iterateShape(PresentationVisitor visitor, boolean readOnly) throws Exception {
        Document slideDocument = getSlideDocument();

        Element root = slideDocument.getRootElement();

        // Selects sp and graphicFrame elements anywhere under the root, nested ones included; the
        // p prefix must be bound in the parsed document.
        List<Node> shapeNodes = root.selectNodes("//p:" + SHAPE_ELEMENT_NAME + "|//p:" + GRAPHIC_FRAME_ELEMENT_NAME);
        for (Node shapeNode : shapeNodes) {
            Shape shape = null;
            Element shapeElement = (Element) shapeNode;

            if (SHAPE_ELEMENT_NAME.equals(shapeNode.getName())) {
                if (!isUserDefinedShape(shapeElement)) {
                    continue;
                }
                shape = new Shape(this, shapeElement);
            } else {
                // graphic frame
                if (!isUserDefinedGraphicFrame(shapeElement)) {
                    continue;
                }
                shape = new GraphicsFrame(this, shapeElement);
                // The frame is recorded before the visitor sees it, so a frame the visitor skips
                // is still in the list.
                addGraphicsFrame((GraphicsFrame) shape);
            }

            // Visitor codes: CONTINUE descends into the shape, SKIP skips it without the end call,
            // and STOP stops the walk. Any other value does not descend but still gets the end
            // call.
            switch (visitor.visitShapeStart(shape)) {
                case VisitorAction.CONTINUE:
                    if (!shape.accept(visitor, this, readOnly)) {
                        return false;
                    }
                    break;
                case VisitorAction.SKIP:
                    continue;
                case VisitorAction.STOP:
                    return false;
                default:
                    break;
            }

            // Only STOP from the end call stops the walk. Any other value moves on to the next shape.
            switch (visitor.visitShapeEnd(shape)) {
                case VisitorAction.STOP:
                    return false;
                default:
                    continue;
            }
        }

        // returning true lets accept() go on to the tables
        return true;
    }

    /**
     * Visits the tables contained in the slide's graphic frames.
     */
    @SuppressWarnings("unchecked")
    private boolean iterateTables(PresentationVisitor visitor) throws Exception {
        Document slideDocument = getSlideDocument();

        Element root = slideDocument.getRootElement();

        // Frames already walked as shapes are found again here, because their tables are visited
        // in this separate pass.
        List<Element> graphicFramesNodes = root.selectNodes("//p:" + GRAPHIC_FRAME_ELEMENT_NAME);
        for (Element graphicFrameElement : graphicFramesNodes) {

            if (!isUserDefinedGraphicFrame(graphicFrameElement)) {
                continue;
            }

            // Only tbl elements under graphic/graphicData of each frame are visited as tables.
            List<Element> tablesElements = XmlUtils.selectNodes(graphicFrameElement, "graphic", "graphicData", "tbl");
            for (Element tableElement : tablesElements) {

                Table table = new Table(tableElement);

                // Table codes behave as the shape codes above: CONTINUE descends, SKIP omits the
                // end call, STOP ends the walk.
                switch (visitor.visitTableStart(table)) {
                    case VisitorAction.CONTINUE:
                        if (!table.accept(visitor, this)) {
                            return false;
                        }
                        break;
                    case VisitorAction.SKIP:
                        continue;
                    case VisitorAction.STOP:
                        return false;
                    default:
                        break;
                }

                switch (visitor.visitTableEnd(table)) {
                    case VisitorAction.STOP:
                        return false;
                    default:
                        continue;
                }
            }
        }

        return true;
    }

    /**
     * Shapes are walked before tables. A stop code from the shapes ends the walk before the tables.
     */
    protected boolean accept(PresentationVisitor visitor, boolean readOnly) throws Exception {
        // The && short-circuits, so iterateTables runs only when the shape walk returned true.
        return iterateShape(visitor, readOnly) && iterateTables(visitor);
    }

    /**
     * Prefix placed before the slide id when building the rels part name.
     */
    protected abstract String getBaseRelsUri();

    protected List<GraphicsFrame> getGraphicsFrames() {
        return _graphicsFrames;
    }

    protected abstract LayoutSlide getLayoutSlide();

    protected Presentation getPresentation() {
        return _presentation;
    }

    protected String getRelsName() {
        return _relsName;
    }

    protected Document getSlideDocument() {
        return _slideDocument;
    }

    protected int getSlideId() {
        return _slideId;
    }

    protected String getSlideName() {
        return _slideName;
    }

    protected abstract Theme getTheme();

    /**
     * Opens the source archive on every call and reads entry "ppt/" plus relationshipVal, so the
     * value must be a path relative to the ppt folder; nothing is cached, and failures are
     * rethrown unchecked with the slide name.
     */
    protected Theme getTheme(String relationshipVal) {
        Theme theme = null;
        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(getPresentation().getSourceFile());

            ZipArchiveEntry themeEntry = zipFile.getEntry("ppt/" + relationshipVal);

            InputStream is = zipFile.getInputStream(themeEntry);

            theme = new Theme(is);

            is.close();
            zipFile.close();
        } catch (Exception e) {
            throw new RuntimeException(String.format(Messages.getString("BaseSlide.1"), getSlideName()), e);
        } finally {
            ZipFile.closeQuietly(zipFile);
        }

        return theme;
    }

    /**
     * Both walks skip a graphicFrame element for which this returns false.
     */
    protected abstract boolean isUserDefinedGraphicFrame(Element xmlElement);

    /**
     * iterateShape skips an sp element for which this returns false.
     */
    protected abstract boolean isUserDefinedShape(Element xmlElement);
}
