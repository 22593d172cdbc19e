/*
 * A graphic frame shape that, when visited, looks for a diagram attached to it. The dm attribute
 * under graphic/graphicData/relIds gives a relationship id, and the slide's rels resolve that id
 * to a diagrams data part. That part, plus the drawing part with the same number if one exists,
 * becomes a GraphicsFrameData. Visiting is then handed to that data object. Frames with no such
 * relationship, or whose data part is absent, are treated as plain frames and let the walk go on.
 */
package org.brarimex.openxml3.presentation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.openxml3.utils.XmlUtils;

public class GraphicsFrame extends Shape {

    private static final String SHAPE_PROPERTIES_ELEMENT_NAME = "nvGraphicFramePr";

    /**
     * Group 1 is the data part path relative to ppt, and group 2 is the number that pairs it with
     * its drawing part: ../diagrams/data3.xml gives diagrams/data3.xml and 3.
     */
    public static final Pattern GRAPHICS_FRAME_DATA_REGEXP = Pattern.compile("(diagrams/data(\\d+)\\.xml)");

    private GraphicsFrameData _graphicsFrameData;
    private String _graphicFrameDataPath;

    protected GraphicsFrame(BaseSlide slide, Element graphicsFrameElement) {
        super(slide, graphicsFrameElement);
    }

    private String getDataRelationId() {
        String relId = null;

        Element graphicsFrameElement = getXMLElement();

        // A null result means the frame carries no diagram relationship ids, so no data is looked
        // up.
        Element relationsElement = XmlUtils.selectSingleNode(graphicsFrameElement, "graphic", "graphicData", "relIds");
        if (relationsElement != null) {
            Attribute dataRelationsAtt = relationsElement.attribute("dm");
            if (dataRelationsAtt != null) {
                relId = dataRelationsAtt.getValue();
            }
        }

        return relId;
    }

    /**
     * Reloads the parts on every call; only accept stores the result.
     */
    private GraphicsFrameData getGraphicsFrameDataInternal() {
        GraphicsFrameData data = null;

        String relationshipId = getDataRelationId();
        String dataPath = getGraphicsFrameDataPath(relationshipId);

        if (dataPath != null) {
            dataPath = "ppt/" + dataPath;

            Document presentationPart = getSlide().getPresentation().getPresentationPart(dataPath);

            if (presentationPart != null) {
                Matcher matcher = GRAPHICS_FRAME_DATA_REGEXP.matcher(dataPath);
                // dataPath was built from a match of this same pattern, so find succeeds and group
                // 2 is set.
                matcher.find();
                String drawingId = matcher.group(2);

                Document drawingPart = getSlide().getPresentation()
                        .getPresentationPart("ppt/" + "diagrams/drawing"
                                + drawingId + ".xml");

                GraphicsFrameDrawing drawing = null;
                // The drawing part is optional; the data object is built with a null drawing when
                // it is absent.
                if (drawingPart != null) {
                    drawing = new GraphicsFrameDrawing(this, drawingPart);
                }

                data = new GraphicsFrameData(this, presentationPart, drawing);

                // The path is recorded only when the data part was found.
                setGraphicFrameDataPath(dataPath);
            }
        }

        return data;
    }

    private String getGraphicsFrameDataPath(String relId) {
        String path = null;

        if (relId != null) {
            Element slideRel = getSlide().getRels();

            // Finds the slide relationship with this id; getRels reads and caches the slide's rels
            // part on first use.
            Element relationshipElement = XmlUtils.selectSingleNode(slideRel, "Relationship", "Id", relId, true);
            if (relationshipElement != null) {
                Attribute targetAtt = relationshipElement.attribute("Target");
                if (targetAtt != null) {
                    String targetVal = targetAtt.getValue();

                    Matcher matcher = GRAPHICS_FRAME_DATA_REGEXP.matcher(targetVal);
                    // A target that does not name a diagrams data part leaves the path null, and
                    // the frame counts as plain.
                    if (matcher.find()) {
                        path = matcher.group(1);
                    }
                }
            }
        }

        return path;
    }

    private void setGraphicFrameDataPath(String graphicFrameDataPath) {
        _graphicFrameDataPath = graphicFrameDataPath;
    }

    private void setGraphicsFrameData(GraphicsFrameData graphicsFrameData) {
        _graphicsFrameData = graphicsFrameData;
    }

    /**
     * The data is stored before visiting so getGraphicsFrameData returns it during the walk; the
     * walk's result is passed back, and a plain frame returns true so visiting continues.
     */
    @Override
    protected boolean accept(PresentationVisitor visitor, BaseSlide slide, boolean readOnly) throws Exception {
        GraphicsFrameData data = getGraphicsFrameDataInternal();
        if (data != null) {
            setGraphicsFrameData(data);

            return data.accept(visitor, readOnly);
        } else {
            // Okay. It's just normal graphics frame.
            return true;
        }
    }

    protected String getGraphicFrameDataPath() {
        return _graphicFrameDataPath;
    }

    protected GraphicsFrameData getGraphicsFrameData() {
        return _graphicsFrameData;
    }

    /**
     * Graphic frames keep their non-visual properties under nvGraphicFramePr.
     */
    @Override
    protected String getShapePropertiesElementName() {
        return SHAPE_PROPERTIES_ELEMENT_NAME;
    }
}
