/*
 * Wraps one DrawingML text run element (a:r, a:br or a:fld) together with its a:rPr run
 * properties, and reads and writes that run's text, character formatting, hyperlink, shadow and
 * reflection. Getters resolve a property through a fallback chain: first the run's own rPr, then
 * the table style for runs in a cell, then notes-master styles, the shape's list style, the
 * matching layout placeholder, the master text styles or the presentation defaults, picked by
 * slide kind and shape type. In that chain the paragraph level plus one selects the lvlNpPr entry.
 * Setters change the rPr in place, creating it on demand and moving font and hlinkClick children
 * so they stay behind fill and effect elements added later. Hyperlinks share state with the
 * slide's rels element: setLink may add Relationship entries there and getLink reads them back.
 * Most getters read the paragraph's level, cell and shape, so the paragraph must be set first,
 * through the protected constructor or setParagraph.
 */
package org.brarimex.openxml3.presentation;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation.locale.LocaleException;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.openxml3.utils.ColorUtils;
import org.brarimex.openxml3.utils.OpenXmlUtils;
import org.brarimex.openxml3.utils.XmlUtils;
import org.jaxen.SimpleVariableContext;

/**
 * A run of text inside a Paragraph on a BaseSlide, backed directly by its XML element, so every
 * change is made in the owning document.
 */
public class Portion {
    /**
     * DrawingML main namespace; the public constructor binds the "a" prefix to it so that names
     * such as "a:r" and "a:rPr" land in this namespace.
     */
    private static final String A_NAMESPACE_URI = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String A_HLINKCLICK = "a:hlinkClick";
    private static final String RELATIONSHIP = "Relationship";
    private static final String TARGET = "Target";
    private static final String TARGET_MODE = "TargetMode";
    private static final String TYPE = "Type";
    private static final String ID = "id";
    private static final String ACTION = "action";
    private static final String TOOLTIP = "tooltip";
    private static final String NAMESPACE_RELS = "rels";
    private static final String TARGET_URL_VARIABLE = "targetUrl";
    private static final String REL_TARGET = "//" + NAMESPACE_RELS + ":"
            + RELATIONSHIP + "[@" + TARGET + "=$" + TARGET_URL_VARIABLE + "]";
    /**
     * Qualified name written by setLink; getLink and the id cleanup in setLink read the same
     * attribute under its local name ID.
     */
    private static final String R_ID = "r:id";
    private static final String HLINKCLICK = "hlinkClick";
    private static final String REL_ATTR_ID = "Id";
    /**
     * Declaration added to the hlinkClick element so that the r prefix of R_ID resolves to the
     * relationships namespace below.
     */
    private static final String RELATIONSHIPS_NAMESPACE_PREFIX = "xmlns:r";
    private static final String RELATIONSHIPS_NAMESPACE_URI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /*
     * Default font size in case actual font size cannot be retrieved.
     */
    private static final int DEFAULT_FONT_SIZE = 0;

    /**
     * The a:r, a:br or a:fld element of this run; the rPr, t and link children are all found under
     * it.
     */
    private Element _portionElement;

    /**
     * Null for a portion made by the public constructor until setParagraph is called; font, color
     * and style lookups dereference it.
     */
    private Paragraph _paragraph;

    /**
     * Source of the presentation, theme, rels and layout slide used by the lookups and by setLink.
     */
    private BaseSlide _slide;

    /**
     * Chooses the element the public constructor creates: BREAKPORTION builds a:br, anything else
     * builds a:r.
     */
    public enum PortionType {
        PORTION, BREAKPORTION
    }

    /**
     * Builds a detached run element: a:br with only an rPr, or a:r with an rPr and an empty a:t,
     * with lang taken from the presentation language and dirty and smtClean set to "0".
     */
    public Portion(BaseSlide slide, PortionType portionType) {
        // The temporary parent exists only to declare the "a" namespace, so that the added child
        // gets the DrawingML namespace; the child is detached from it below.
        Element temp = DocumentHelper.createElement(new QName("temp",
                new Namespace("a", A_NAMESPACE_URI)));

        Element portionElement;
        switch (portionType) {
        case BREAKPORTION:
            portionElement = temp.addElement("a:br");
            break;
        default:
            portionElement = temp.addElement("a:r");
            break;
        }

        Element portionFormat = portionElement.addElement("a:rPr");
        if (portionType == PortionType.PORTION) {
            portionElement.addElement("a:t");
        }

        portionFormat.addAttribute("lang",
                slide.getPresentation().getPresentationLanguage());
        portionFormat.addAttribute("dirty", "0");
        portionFormat.addAttribute("smtClean", "0");
        // Detaching leaves the element without a parent, ready to be inserted into a paragraph by
        // the caller.
        _portionElement = (Element) portionElement.detach();
        _slide = slide;
    }

    /**
     * Wraps an element that is already in a slide document; the element is used as given, not
     * copied.
     */
    protected Portion(Paragraph paragraph, BaseSlide slide,
            Element portionElement) {
        _portionElement = portionElement;
        _slide = slide;
        _paragraph = paragraph;
    }

    /**
     * Reads the baseline value through getFontStyle, so an inherited value counts, and divides it
     * by 1000 with integer division: "30000" gives 30 and "-25000" gives -25. A non-numeric value
     * makes Integer.parseInt throw.
     */
    public short getEscapement() {
        short escapement = Font.NO_ESCAPEMENT;

        String fontEscapement = getFontStyle("baseline");
        if (StringUtils.isNotEmpty(fontEscapement)) {
            escapement = (short) (Integer.parseInt(fontEscapement) / 1000);
        }

        return escapement;
    }

    /**
     * Walks the color fallback chain and stops at the first step that yields a color; when every
     * step fails the result is Color.BLACK, so callers such as setUnderline get a non-null color.
     */
    public Color getFontColor() {
        Color color = null;
        Element portionFormatElement = getPortionFormatElement();

        // Step one is the run's own rPr/solidFill; a run without rPr skips it.
        if (portionFormatElement != null) {
            color = FontHelper.getFontColor(this, portionFormatElement,
                    "solidFill");
        }

        // Step two is the shape's style/fontRef color.
        Shape shape = getShape();
        if (shape != null && color == null) {
            color = FontHelper.getFontColor(this, shape.getXMLElement(),
                    "style", "fontRef");
        }

        Cell cell = getParagraph().getCell();
        TableStyle tableStyle = getSlide().getPresentation().getTableStyle();

        // Step three applies only to runs inside a table cell and asks the presentation's table
        // style.
        if (cell != null && color == null) {
            color = tableStyle.getFontColor(this);
        }
        // Paragraph level 0 maps to "lvl1pPr", level 1 to "lvl2pPr" and so on, in every
        // level-based path below.
        int level = getParagraph().getLevel() + 1;

        if (color == null) {

            BaseSlide bSlide = getSlide();

            // Notes masters read their own notesStyle; notes slides read the notesStyle of their
            // notes master, and get no color here when they have none.
            if (bSlide instanceof NotesMasterSlide && color == null) {
                NotesMasterSlide notesMasterSlide = (NotesMasterSlide) bSlide;
                String[] path = { "notesStyle",
                        "lvl" + level + "pPr", "defRPr",
                        "solidFill" };
                color = FontHelper.getFontColor(this,
                        notesMasterSlide.getNotesMasterSlideElement(), path);
            } else if (bSlide instanceof NotesSlide && color == null) {

                NotesMasterSlide notesMasterSlide = ((NotesSlide) bSlide)
                        .getNotesMasterSlide();

                if (notesMasterSlide != null) {
                    String[] path = { "notesStyle",
                            "lvl" + level + "pPr",
                            "defRPr", "solidFill" };

                    color = FontHelper.getFontColor(this,
                            notesMasterSlide.getNotesMasterSlideElement(), path);
                }
            } else {
                // On other slides the shape's own txBody/lstStyle entry for this level comes
                // first.
                if (shape != null) {
                    color = FontHelper.getFontColor(this,
                            shape.getXMLElement(), "txBody",
                            "lstStyle", "lvl" + level
                                    + "pPr", "defRPr",
                            "solidFill");
                }

                if (color == null) {

                    // Without a shape the run is treated as PRESENTATION and falls back to the
                    // presentation's defaultTextStyle.
                    Shape.ShapeType shapeType = Shape.ShapeType.PRESENTATION;

                    if (shape != null) {
                        // The shape type decides which master or layout style holds the inherited
                        // color for this level.
                        shapeType = shape.getShapeType(false,
                                "solidFill", level);
                    }

                    if (color == null
                            && shapeType == Shape.ShapeType.PRESENTATION) {
                        String[] path = { "defaultTextStyle",
                                "lvl" + level + "pPr",
                                "defRPr", "solidFill" };

                        color = FontHelper.getFontColor(this,
                                getSlide().getPresentation()
                                        .getPresentationElement(), path);
                    } else if (color == null
                            && shapeType == Shape.ShapeType.TITLE) {
                        String[] path = { "txStyles",
                                "titleStyle",
                                "lvl" + level + "pPr",
                                "defRPr", "solidFill" };

                        // A master slide reads its own titleStyle; any other slide goes through
                        // its layout to the master.
                        if (bSlide instanceof MasterSlide) {
                            color = FontHelper.getFontColor(this,
                                    ((MasterSlide) bSlide)
                                            .getMasterSlideElement(), path);
                        } else {
                            color = FontHelper.getFontColor(
                                    this,
                                    getSlide().getLayoutSlide()
                                            .getMasterSlide()
                                            .getMasterSlideElement(), path);
                        }
                    } else if (color == null
                            && shapeType == Shape.ShapeType.BODY) {
                        String[] path = { "txStyles",
                                "bodyStyle",
                                "lvl" + level + "pPr",
                                "defRPr", "solidFill" };

                        // Same master-or-layout choice as for titles, using bodyStyle.
                        if (bSlide instanceof MasterSlide) {
                            color = FontHelper.getFontColor(this,
                                    ((MasterSlide) bSlide)
                                            .getMasterSlideElement(), path);
                        } else {
                            color = FontHelper.getFontColor(
                                    this,
                                    getSlide().getLayoutSlide()
                                            .getMasterSlide()
                                            .getMasterSlideElement(), path);
                        }
                    } else if (color == null
                            && shapeType == Shape.ShapeType.OTHER) {
                        String[] path = { "txStyles",
                                "otherStyle",
                                "lvl" + level + "pPr",
                                "defRPr", "solidFill" };

                        // otherStyle is always read from the layout's master, even when the slide
                        // is itself a master.
                        color = FontHelper.getFontColor(this,
                                getSlide().getLayoutSlide().getMasterSlide()
                                        .getMasterSlideElement(), path);
                    } else if (color == null
                            && shapeType == Shape.ShapeType.LAYOUT) {
                        LayoutSlide layoutSlide = getSlide().getLayoutSlide();

                        // LAYOUT shapes delegate to the layout slide, which matches the
                        // placeholder by the type and index carried in the ShapeType.
                        color = layoutSlide.getFontColor(this,
                                shapeType.getType(), shapeType.getIndex(),
                                level);
                    } else if (color == null
                            && shapeType == Shape.ShapeType.MASTER_SHAPE) {
                        color = getSlide().getLayoutSlide().getMasterSlide()
                                .getShapeFontColor(this, shapeType.getType(),
                                        level);
                    }
                }
            }

            // Final default when no style along the chain defines a solidFill.
            if (color == null) {
                color = Color.BLACK;
            }
        }

        return color;
    }

    /**
     * Reads sz through getFontStyle and divides by 100 with integer division: "1800" gives 18 and
     * "1050" gives 10. When no value is found anywhere, DEFAULT_FONT_SIZE is returned.
     */
    public int getFontHeight() {
        int height = DEFAULT_FONT_SIZE;

        String fontStyle = getFontStyle("sz");
        if (StringUtils.isNotEmpty(fontStyle)) {
            height = Integer.parseInt(fontStyle) / 100;
        }

        return height;
    }

    /**
     * Resolves the typeface through the run's script element, the shape's fontRef, the table
     * style, the notes or master text styles, and finally the theme fonts, stopping at the first
     * non-empty name.
     */
    public String getFontName() {
        String fontName = "";
        Element portionFormatElement = getPortionFormatElement();
        boolean isMajor = false;

        Theme theme = getSlide().getTheme();
        // The language decides which script element applies: Far East uses ea, right-to-left uses
        // cs, everything else uses latin.
        String lang = getLanguageInternal();

        String styleName = "latin";
        Element latinFontElement = null;
        Element eaFontElement = null;
        Element csFontElement = null;
        if (portionFormatElement != null) {

            Locale locale = null;
            // A language that Locale cannot parse leaves locale null, which falls through to the
            // latin element.
            try {
                locale = Locale.makeLocale(lang);
            } catch (LocaleException e) {
            }

            if (locale != null && locale.isFarEast()) {
                eaFontElement = portionFormatElement.element("ea");
                // styleName carries the chosen script name into the later FontHelper and
                // getShapeType lookups, so inherited fonts come from the same script slot.
                styleName = "ea";
            } else if (locale != null && locale.isRTL()) {
                csFontElement = portionFormatElement.element("cs");
                styleName = "cs";
            } else {
                latinFontElement = portionFormatElement.element("latin");
            }
        }

        String typeVal = null;
        if (latinFontElement != null) {
            typeVal = latinFontElement.attributeValue("typeface");
            // A typeface that FontHelper.isValidFontName rejects is passed to the theme for
            // resolution instead of being used directly.
            if (!FontHelper.isValidFontName(typeVal)) {
                fontName = theme.getFontName(typeVal);
            } else {
                fontName = typeVal;
            }
        } else if (eaFontElement != null) {
            typeVal = eaFontElement.attributeValue("typeface");
            if (!FontHelper.isValidFontName(typeVal)) {
                fontName = theme.getFontName(typeVal);
            } else {
                fontName = typeVal;
            }
        } else if (csFontElement != null) {
            typeVal = csFontElement.attributeValue("typeface");
            if (!FontHelper.isValidFontName(typeVal)) {
                fontName = theme.getFontName(typeVal);
            } else {
                fontName = typeVal;
            }
        }

        int level = getParagraph().getLevel() + 1;
        Shape shape = getShape();
        Shape.ShapeType shapeType = Shape.ShapeType.PRESENTATION;
        // The shape is consulted only when the rPr gave no name; its type, found for this script
        // and level, also steers the later fallbacks.
        if (shape != null && StringUtils.isEmpty(fontName)) {

            shapeType = shape.getShapeType(false, styleName, level);

            Element fontRefElement = XmlUtils
                    .selectSingleNode(shape.getXMLElement(), "style",
                            "fontRef");
            if (fontRefElement != null) {
                Attribute idxAtt = fontRefElement.attribute("idx");
                if (idxAtt != null) {
                    // An idx of "major" selects the major theme font; any other idx value selects
                    // the minor one.
                    isMajor = idxAtt.getValue().equals("major");
                    fontName = theme.getFontName(isMajor);
                }
            } else {
                // Without a fontRef, title shapes count as major for the final theme fallback.
                isMajor = shapeType == Shape.ShapeType.TITLE;
            }
        }

        Cell cell = getParagraph().getCell();
        TableStyle tableStyle = getSlide().getPresentation().getTableStyle();

        if (cell != null && StringUtils.isEmpty(fontName)) {
            // The comparison against Boolean.TRUE treats a null answer from the table style as
            // minor.
            isMajor = Boolean.TRUE == tableStyle.isFontMajor(this);
            fontName = theme.getFontName(isMajor);
        }

        BaseSlide bSlide = getSlide();

        // Notes masters and notes slides read notesStyle for this level, and for them the
        // shape-type branches below are skipped.
        if (bSlide instanceof NotesMasterSlide && StringUtils.isEmpty(fontName)) {
            NotesMasterSlide notesMasterSlide = (NotesMasterSlide) bSlide;
            String[] path = { "notesStyle",
                    "lvl" + level + "pPr", "defRPr" };

            fontName = FontHelper.getFontName(
                    notesMasterSlide.getNotesMasterSlideElement(), styleName,
                    path);
        } else if (bSlide instanceof NotesSlide
                && StringUtils.isEmpty(fontName)) {

            NotesMasterSlide notesMasterSlide = ((NotesSlide) bSlide)
                    .getNotesMasterSlide();

            if (notesMasterSlide != null) {
                String[] path = { "notesStyle",
                        "lvl" + level + "pPr", "defRPr" };

                fontName = FontHelper.getFontName(
                        notesMasterSlide.getNotesMasterSlideElement(),
                        styleName, path);
            }
        } else if (StringUtils.isEmpty(fontName)
                && shapeType == Shape.ShapeType.PRESENTATION) {
            String[] path = { "defaultTextStyle",
                    "lvl" + level + "pPr", "defRPr" };

            fontName = FontHelper.getFontName(
                    getSlide().getPresentation().getPresentationElement(),
                    styleName, path);
        } else if (StringUtils.isEmpty(fontName)
                && shapeType == Shape.ShapeType.TITLE) {
            String[] path = { "txStyles", "titleStyle",
                    "lvl" + level + "pPr", "defRPr" };

            if (bSlide instanceof MasterSlide) {
                fontName = FontHelper.getFontName(
                        ((MasterSlide) bSlide).getMasterSlideElement(),
                        styleName, path);
            } else {
                fontName = FontHelper.getFontName(
                        getSlide().getLayoutSlide().getMasterSlide()
                                .getMasterSlideElement(), styleName, path);
            }
        } else if (StringUtils.isEmpty(fontName)
                && shapeType == Shape.ShapeType.BODY) {
            String[] path = { "txStyles", "bodyStyle",
                    "lvl" + level + "pPr", "defRPr" };

            if (bSlide instanceof MasterSlide) {
                fontName = FontHelper.getFontName(
                        ((MasterSlide) bSlide).getMasterSlideElement(),
                        styleName, path);
            } else {
                fontName = FontHelper.getFontName(
                        getSlide().getLayoutSlide().getMasterSlide()
                                .getMasterSlideElement(), styleName, path);
            }
        } else if (StringUtils.isEmpty(fontName)
                && shapeType == Shape.ShapeType.LAYOUT) {

            String[] path = { "txBody", "lstStyle",
                    "lvl" + level + "pPr", "defRPr" };

            // The list style is read from the layout placeholder that matches this shape, chosen
            // as LayoutSlide.getFontColor chooses it.
            String placeholder = shapeType.getIndex() == Shape.NO_SHAPE_INDEX ? ""
                    : "[@idx=\"" + shapeType.getIndex() + "\"]";
            // With type "body" and index 1 the predicate becomes [@type="body"][@idx="1"]; with no
            // index it is only the type part, and with neither the query matches any placeholder
            // shape.
            if (shapeType.getType() != null) {
                placeholder = "[@type=\"" + shapeType.getType() + "\"]" + placeholder;
            }
            Element layoutShapeElement = (Element) getSlide().getLayoutSlide().getLayoutSlideElement()
                    .selectSingleNode("//p:sp[p:nvSpPr/p:nvPr/p:ph" + placeholder + "]");

            fontName = FontHelper.getFontName(layoutShapeElement, styleName, path);
        }

        // Last resort: the theme font of the chosen weight, then the other weight if that one is
        // empty too.
        if (StringUtils.isEmpty(fontName)) {
            fontName = theme.getFontName(isMajor);

            if (StringUtils.isEmpty(fontName)) {
                theme = getSlide().getTheme();
                fontName = theme.getFontName(!isMajor);
            }
        }

        return fontName;
    }

    /**
     * Finds the Id of the first Relationship in rels whose Target equals target, or returns null
     * for a blank target or no match.
     */
    public String getId(String target, Element rels) {
        SimpleVariableContext variableContext = new SimpleVariableContext();
        // Passing the target as an XPath variable rather than splicing it into the expression
        // keeps quotes or other characters in a URL from changing the query.
        variableContext.setVariableValue(TARGET_URL_VARIABLE, target);

        String rId = null;
        Namespace namespaceName = rels.getNamespace();
        String namespaceUri = namespaceName.getURI();

        Map<String, String> namespaceUris = new HashMap<String, String>();
        // The rels prefix is bound to whatever namespace the rels element itself uses, so the
        // query matches its Relationship children.
        namespaceUris.put(NAMESPACE_RELS, namespaceUri);

        XPath xpathSelector = DocumentHelper.createXPath(REL_TARGET,
                variableContext);
        xpathSelector.setNamespaceURIs(namespaceUris);

        if (StringUtils.isNotBlank(target)) {
            @SuppressWarnings("unchecked")
            List<Element> relationships = xpathSelector.selectNodes(rels);

            if (relationships != null && !relationships.isEmpty()) {
                rId = relationships.get(0).attributeValue(REL_ATTR_ID);
            }
        }
        return rId;
    }

    /**
     * Ensures an rPr exists, adding one with lang set to the US locale when missing, and parses
     * its lang attribute.
     */
    public Locale getLanguage() {
        Element protionFormatElement = addPortionFormatElement();
        Locale language = Locale
                .makeLocale(protionFormatElement.attributeValue("lang"));
        return language;
    }

    /**
     * Builds a Link from rPr/hlinkClick, or returns null when there is none; target and target
     * mode come from the slide's rels.
     */
    public Link getLink() {
        Link link = null;
        Element portionFormatElement = getPortionFormatElement();
        Element linkElement = null;

        if (portionFormatElement != null) {
            linkElement = portionFormatElement.element(HLINKCLICK);
        }

        if (linkElement != null) {
            link = new Link();
            // Read by local name, so this picks up the r:id attribute that setLink writes.
            String id = linkElement.attributeValue(ID);

            Attribute actionAtt = linkElement.attribute(ACTION);
            if (actionAtt != null) {
                link.setAction(actionAtt.getValue());
            }

            Attribute tooltipAtt = linkElement.attribute(TOOLTIP);
            if (tooltipAtt != null) {
                // Line breaks are stripped from the tooltip before it is stored on the Link.
                link.setTooltip(XmlUtils.removeLineBreak(tooltipAtt.getValue()));
            }

            Element rels = getSlide().getRels();

            if (rels != null && id != null) {
                // The Relationship whose Id matches the link's id provides Target and TargetMode;
                // a missing relationship leaves both unset.
                Element relationship = XmlUtils.selectSingleNode(rels,
                        RELATIONSHIP, REL_ATTR_ID, id, true);
                if (relationship != null) {
                    Attribute targetAtt = relationship.attribute(TARGET);
                    if (targetAtt != null) {
                        link.setTarget(targetAtt.getValue());
                    }

                    Attribute targetModeAtt = relationship.attribute(TARGET_MODE);
                    if (targetModeAtt != null) {
                        link.setTargetMode(targetModeAtt.getValue());
                    }
                }
            }
        }

        return link;
    }

    public Paragraph getParagraph() {
        return _paragraph;
    }

    /**
     * Returns the rPr's effectLst/reflection serialized as an XML string inside a new Reflection,
     * or null when there is none.
     */
    public Reflection getReflection() {

        Reflection reflection = null;
        Element portionFormatElement = getPortionFormatElement();
        if (portionFormatElement != null) {
            Element reflectionElement = XmlUtils.selectSingleNode(
                    portionFormatElement, "effectLst",
                    "reflection");
            if (reflectionElement != null) {
                reflection = new Reflection();
                reflection.setXmlString(reflectionElement.asXML());
            }
        }

        return reflection;
    }

    /**
     * Copies the attributes and the first srgbClr, schemeClr or prstClr child of
     * effectLst/outerShdw into a new Shadow.
     */
    public Shadow getShadow() {
        Shadow shadow = null;
        Element portionFormatElement = getPortionFormatElement();

        Element effectListElement = null;

        if (portionFormatElement != null) {
            effectListElement = portionFormatElement
                    .element("effectLst");
        }

        if (effectListElement != null) {

            Element outerShadowElement = effectListElement
                    .element("outerShdw");

            // An outerShdw with no content yields null, so a shadow without a color child is not
            // reported.
            if (outerShadowElement != null
                    && !outerShadowElement.content().isEmpty()) {

                shadow = new Shadow();
                Attribute blurRad = outerShadowElement
                        .attribute("blurRad");
                if (blurRad != null) {
                    shadow.setBlurRad(blurRad.getValue());
                }

                Attribute dist = outerShadowElement.attribute("dist");
                if (dist != null) {
                    shadow.setDist(dist.getValue());
                }

                Attribute dir = outerShadowElement.attribute("dir");
                if (dir != null) {
                    shadow.setDir(dir.getValue());
                }

                Attribute algn = outerShadowElement.attribute("algn");
                if (algn != null) {
                    shadow.setAlgn(algn.getValue());
                }

                Attribute rotWithShape = outerShadowElement
                        .attribute("rotWithShape");
                if (rotWithShape != null) {
                    shadow.setRotWithShape(rotWithShape.getValue());
                }

                Element colorElement = (Element) outerShadowElement
                        .selectSingleNode("a:srgbClr|a:schemeClr|a:prstClr");
                if (colorElement != null) {

                    Attribute colorAtt = colorElement.attribute("val");
                    if (colorAtt != null) {
                        // The matched element's local name decides which Shadow field receives its
                        // val.
                        if (colorElement.getName().equalsIgnoreCase(
                                "srgbClr")) {
                            shadow.setSrgbClr(colorAtt.getValue());
                        } else if (colorElement.getName().equalsIgnoreCase(
                                "schemeClr")) {
                            shadow.setSchemeClr(colorAtt.getValue());
                        } else if (colorElement.getName().equalsIgnoreCase(
                                "prstClr")) {
                            shadow.setPrstClr(colorAtt.getValue());
                        }
                    }

                    // Only an alpha directly under the color element is read.
                    Element alphaElement = colorElement
                            .element("alpha");
                    if (alphaElement != null) {
                        Attribute alpha = alphaElement
                                .attribute("val");
                        if (alpha != null) {
                            shadow.setAlpha(alpha.getValue());
                        }
                    }
                }
            }
        }

        return shadow;
    }

    /**
     * Delegates to the paragraph, so it needs the paragraph to be set.
     */
    public Shape getShape() {
        return getParagraph().getShape();
    }

    public BaseSlide getSlide() {
        return _slide;
    }

    /**
     * Runs (r) and fields (fld) return their t text, or null when there is no t; a break (br)
     * returns a newline; any other element returns null.
     */
    public String getText() {
        String text = null;
        Element portionElement = getPortionElement();

        if (portionElement.getName().equals("r")
                || portionElement.getName().equals("fld")) {
            Element textElement = portionElement.element("t");

            if (textElement != null) {
                text = textElement.getText();
            }
        } else if (portionElement.getName().equals("br")) {
            text = "\n";
        }

        return text;
    }

    /**
     * Reads the type attribute of the run element itself, not of its rPr; null when absent.
     */
    public String getType() {
        String type = null;
        Element portionElement = getPortionElement();

        Attribute typeAttribute = portionElement.attribute("type");

        if (typeAttribute != null) {
            type = typeAttribute.getValue();
        }

        return type;
    }

    /**
     * Returns an Underline that keeps its defaults when rPr has no u attribute; otherwise the type
     * comes from u and the color from uFill/solidFill.
     */
    public Underline getUnderline() {
        Underline underline = new Underline();
        Element portionFormatElement = getPortionFormatElement();

        Attribute underlineAtt = null;

        if (portionFormatElement != null) {
            underlineAtt = portionFormatElement
                    .attribute("u");
        }

        if (underlineAtt != null) {
            // The u value is upper-cased and looked up with Enum.valueOf, which throws for a value
            // naming no UnderlineType constant.
            UnderlineType underlineType = UnderlineType
                    .valueOf(underlineAtt.getValue().toUpperCase());

            underline.setType(underlineType.getId());

            Element colorElement = XmlUtils.selectSingleNode(
                    portionFormatElement, "uFill",
                    "solidFill", "srgbClr");

            // An srgbClr fill is taken as given; a schemeClr fill is first mapped through
            // getThemeColor; either one is then adjusted by the color element's children through
            // ColorUtils.adjustColor.
            if (colorElement == null) {
                colorElement = XmlUtils.selectSingleNode(portionFormatElement,
                        "uFill", "solidFill",
                        "schemeClr");

                if (colorElement != null) {
                    Color color = ColorUtils.adjustColor(
                            getThemeColor(colorElement
                                    .attributeValue("val")),
                            colorElement);
                    underline.setColor(color);
                }
            } else {
                Color color = ColorUtils.adjustColor(
                        ColorUtils.createColor(colorElement
                                .attributeValue("val")),
                        colorElement);
                underline.setColor(color);
            }
        }

        return underline;
    }

    /**
     * The cap value, inherited or local, is upper-cased and looked up in CapsType; an empty value
     * becomes CapsType.NO_CAPS first, and a value naming no constant makes valueOf throw.
     */
    public boolean isAllCaps() {
        boolean allCaps = false;

        String caps = getCaps();

        CapsType capsType = CapsType.valueOf(caps.toUpperCase());
        allCaps = capsType == CapsType.ALL;

        return allCaps;
    }

    /**
     * "1", "true" and "on" are bold, while any other value is not.
     */
    public boolean isBold() {
        // Reads b through getFontStyle, so a value from the table style or a master style counts
        // when the run sets none.
        boolean isBold = false;
        String fontStyle = getFontStyle("b");

        if (StringUtils.isNotEmpty(fontStyle)) {
            isBold = fontStyle.equals("1") || fontStyle.equals("true") || fontStyle.equals("on");
        }

        return isBold;
    }

    /**
     * Same resolution and valueOf lookup as isStrike, testing for DBLSTRIKE.
     */
    public boolean isDoubleStrike() {
        boolean isDoubleStrike = false;

        String strike = getStrike();
        isDoubleStrike = StrikeType.valueOf(strike.toUpperCase()) == StrikeType.DBLSTRIKE;

        return isDoubleStrike;
    }

    /**
     * Reads i with the same fallback chain and the same true values as isBold.
     */
    public boolean isItalic() {
        boolean isItalic = false;
        String fontStyle = getFontStyle("i");

        if (StringUtils.isNotEmpty(fontStyle)) {
            isItalic = fontStyle.equals("1") || fontStyle.equals("true") || fontStyle.equals("on");
        }

        return isItalic;
    }

    /**
     * Only "1" and "true" count as true.
     */
    public boolean isNormalizeH() {
        boolean isNormalizeH = false;

        String fontStyle = getFontStyle("normalizeH");

        if (StringUtils.isNotEmpty(fontStyle)) {
            isNormalizeH = fontStyle.equals("1") || fontStyle.equals("true");
        }

        return isNormalizeH;
    }

    /**
     * Same lookup as isAllCaps, testing for SMALL.
     */
    public boolean isSmallCaps() {
        boolean smallCaps = false;

        String caps = getCaps();

        CapsType capsType = CapsType.valueOf(caps.toUpperCase());
        smallCaps = capsType == CapsType.SMALL;

        return smallCaps;
    }

    /**
     * An empty strike value becomes StrikeType.NO_STRIKE before the upper-cased valueOf lookup,
     * which throws for a value naming no constant.
     */
    public boolean isStrike() {
        boolean isStrike = false;

        String strike = getStrike();
        isStrike = StrikeType.valueOf(strike.toUpperCase()) == StrikeType.SNGSTRIKE;

        return isStrike;
    }

    /**
     * Clearing writes CapsType.NONE's value explicitly instead of removing cap, so inherited caps
     * stay overridden.
     */
    public void setAllCaps(boolean allCaps) {
        if (allCaps) {
            setCaps(CapsType.ALL);
        } else {
            setCaps(CapsType.NONE);
        }
    }

    /**
     * Writes "1" or "0" explicitly; an explicit "0" stops getFontStyle from falling back to an
     * inherited bold.
     */
    public void setBold(boolean bold) {
        Element portionFormatElement = addPortionFormatElement();

        Attribute boldAtt = portionFormatElement.attribute("b");

        if (boldAtt != null) {
            if (bold) {
                boldAtt.setValue("1");
            } else {
                boldAtt.setValue("0");
            }
        } else {
            if (bold) {
                portionFormatElement.addAttribute("b", "1");
            } else {
                portionFormatElement.addAttribute("b", "0");
            }
        }
    }

    /**
     * Clearing writes the no-strike value rather than removing the attribute.
     */
    public void setDoubleStrike(boolean dobleStrike) {
        if (dobleStrike) {
            setStrike(StrikeType.DBLSTRIKE);
        } else {
            setStrike(StrikeType.NOSTRIKE);
        }
    }

    /**
     * Stores escapement times 1000 in baseline, so 30 becomes "30000", the inverse of
     * getEscapement; a short times 1000 stays within int range.
     */
    public void setEscapement(short escapement) {
        Element portionFormatElement = addPortionFormatElement();
        Attribute escapmentAtt = portionFormatElement
                .attribute("baseline");

        if (escapmentAtt == null) {
            portionFormatElement.addAttribute("baseline",
                    String.valueOf(escapement * 1000));
        } else {
            escapmentAtt.setValue(String.valueOf(escapement * 1000));
        }
    }

    /**
     * Replaces any rPr/solidFill with a single srgbClr fill; rPr must already exist, since this
     * uses getPortionFormatElement rather than addPortionFormatElement.
     */
    public void setFontColor(Color color) {
        Element portionFormatElement = getPortionFormatElement();
        Element solidFillElement = portionFormatElement
                .element("solidFill");

        if (solidFillElement != null) {
            solidFillElement.detach();
        }

        solidFillElement = portionFormatElement
                .addElement("a:solidFill");
        Element colorElement = solidFillElement.addElement("a:srgbClr");
        colorElement.addAttribute("val",
                ColorUtils.createColorString(color));

        // The fill comes first among rPr's children, after ln only.
        solidFillElement.detach();
        // Index 1 places the fill right after an existing ln, otherwise at the front; this assumes
        // ln, when present, is the first child.
        portionFormatElement.elements().add(portionFormatElement.element("ln") == null ? 0 : 1, solidFillElement);
    }

    /**
     * Stores size times 100 in sz, so 18 becomes "1800"; addAttribute replaces an existing sz.
     */
    public void setFontHeight(int size) {
        Element portionFormatElement = addPortionFormatElement();
        portionFormatElement.addAttribute("sz",
                String.valueOf(size * 100));
    }

    public void setFontName(String fontName) {
        // Compared against the resolved name, so setting the name that is already inherited writes
        // nothing.
        String fName = getFontName();

        if (!fontName.equals(fName)) {
            Element portionFormatElement = addPortionFormatElement();
            Locale locale = getLanguage();
            Element fontElement = null;

            // The script slot follows the rPr's lang: right-to-left writes cs, Far East writes ea,
            // others write latin.
            if (locale.isRTL()) {
                fontElement = portionFormatElement.element("cs");

                if (fontElement == null) {
                    fontElement = portionFormatElement.addElement("a:cs");

                    // The other two script elements are removed only when the slot is newly
                    // created; an existing slot is updated and its siblings are kept.
                    removeElements(portionFormatElement, "ea",
                            "latin");
                }
            } else if (locale.isFarEast()) {
                fontElement = portionFormatElement.element("ea");

                if (fontElement == null) {
                    fontElement = portionFormatElement.addElement("a:ea");

                    removeElements(portionFormatElement, "cs",
                            "latin");
                }
            } else {
                fontElement = portionFormatElement.element("latin");

                if (fontElement == null) {
                    fontElement = portionFormatElement.addElement("a:latin");

                    removeElements(portionFormatElement, "ea",
                            "cs");
                }
            }

            fontElement.addAttribute("typeface", fontName);
            fontElement.addAttribute("pitchFamily", "18");
            fontElement.addAttribute("charset", "0");

            // A newly added font element is appended last, so the hyperlink is moved back behind
            // it.
            arangeFontNameAndLinkElements();
        }
    }

    /**
     * Writes "1" or "0" explicitly, mirroring setBold.
     */
    public void setItalic(boolean italic) {
        Element portionFormatElement = addPortionFormatElement();

        Attribute italicAtt = portionFormatElement.attribute("i");

        if (italicAtt != null) {
            if (italic) {
                italicAtt.setValue("1");
            } else {
                italicAtt.setValue("0");
            }
        } else {
            if (italic) {
                portionFormatElement.addAttribute("i", "1");
            } else {
                portionFormatElement.addAttribute("i", "0");
            }
        }
    }

    /**
     * A null locale leaves lang unchanged, though rPr is still created when missing.
     */
    public void setLanguage(Locale locale) {
        Element portionFormatElement = addPortionFormatElement();

        if (locale != null) {
            portionFormatElement.addAttribute("lang",
                    locale.toString());
        }
    }

    /**
     * Writes or updates rPr/hlinkClick; the rels lookup runs when a target is given or when no
     * action is given, and a target not yet in rels gets a new Relationship.
     */
    public void setLink(Link link) {
        String target = link.getTarget();
        String action = link.getAction();
        String tooltip = link.getTooltip();

        Element portionFormatElement = addPortionFormatElement();

        Element linkElement = portionFormatElement.element(HLINKCLICK);

        if (linkElement == null) {
            linkElement = portionFormatElement.addElement(A_HLINKCLICK);
        }

        if (!StringUtils.isEmpty(target) || !StringUtils.isNotEmpty(action)) {
            BaseSlide slide = getSlide();
            Element rels = slide.getRels();
            String rId = getId(target, rels);

            if (StringUtils.isBlank(rId) && StringUtils.isNotBlank(target)) {
                // A target that the rels don't hold yet gets a new relationship, under the first
                // free rId number.
                int number = rels.elements().size() + 1;
                // Starts at the number of rels children plus one and counts up past taken ids:
                // with rId1, rId2 and rId4 present it tries rId4, finds it taken, and uses rId5.
                while (XmlUtils.selectSingleNode(rels, RELATIONSHIP, REL_ATTR_ID, "rId" + number, true) != null) {
                    number++;
                }
                rId = "rId" + number;
                Element relationship = rels.addElement(RELATIONSHIP);

                relationship.addAttribute(TARGET, target);
                relationship.addAttribute(REL_ATTR_ID, rId);
                // Written as internal first; a non-empty target mode replaces Type with the
                // external value, since addAttribute overwrites an attribute of the same name.
                relationship.addAttribute(TYPE, Link.TYPE_INTERNAL);

                String targetMode = link.getTargetMode();

                if (!StringUtils.isEmpty(targetMode)) {
                    relationship.addAttribute(TARGET_MODE, targetMode);
                    relationship.addAttribute(TYPE, Link.TYPE_EXTERNAL);
                }
            }

            if (StringUtils.isNotBlank(rId)) {
                linkElement.addAttribute(RELATIONSHIPS_NAMESPACE_PREFIX,
                        RELATIONSHIPS_NAMESPACE_URI);

                // A read link's id is named by its local name alone, so it is dropped before the new
                // one is added, or the element would carry two r:id attributes.
                Attribute idAtt = linkElement.attribute(ID);
                if (idAtt != null) {
                    linkElement.remove(idAtt);
                }
                linkElement.addAttribute(R_ID, rId);
            }
        }

        // Action and tooltip are written only when non-empty, so existing values stay when the
        // Link carries none.
        if (!StringUtils.isEmpty(action)) {
            linkElement.addAttribute(ACTION, action);
        }

        if (!StringUtils.isEmpty(tooltip)) {
            linkElement.addAttribute(TOOLTIP, tooltip);
        }
    }

    /**
     * Writes "1" or "0" explicitly, like setBold.
     */
    public void setNormalizeH(boolean normalize) {
        Element portionFormatElement = addPortionFormatElement();

        Attribute isNormalizeHAtt = portionFormatElement
                .attribute("normalizeH");

        if (isNormalizeHAtt != null) {
            if (normalize) {
                isNormalizeHAtt.setValue("1");
            } else {
                isNormalizeHAtt.setValue("0");
            }
        } else {
            if (normalize) {
                portionFormatElement.addAttribute("normalizeH", "1");
            } else {
                portionFormatElement.addAttribute("normalizeH", "0");
            }
        }
    }

    /**
     * A non-null reflection replaces any existing one; null removes it, and effectLst too once it
     * is left empty.
     */
    public void setReflection(Reflection reflection) {
        Element portionFormatElement = addPortionFormatElement();

        Element effectListElement = portionFormatElement
                .element("effectLst");
        Element reflectionElement = null;
        if (effectListElement != null) {
            reflectionElement = effectListElement.element("reflection");
        }

        if (reflectionElement == null) {
            if (reflection != null) {
                if (effectListElement == null) {
                    effectListElement = portionFormatElement
                            .addElement("a:effectLst");
                }

                // The element comes from re-parsing the Reflection's XML string, so what is
                // inserted is whatever that string holds.
                effectListElement.add(createReflectionElement(reflection));
                // effectLst or its new child was appended at the end of rPr, so font and link
                // elements are moved back behind it.
                arangeFontNameAndFormatElements();
            }
        } else if (reflection != null) {
            reflectionElement.detach();
            effectListElement.add(createReflectionElement(reflection));
            arangeFontNameAndFormatElements();
        } else {
            reflectionElement.detach();

            if (effectListElement.content().isEmpty()) {
                effectListElement.detach();
            }
        }
    }

    /**
     * A null shadow removes outerShdw, and effectLst once empty; otherwise the shadow attributes
     * and color are written onto a new or existing outerShdw.
     */
    public void setShadow(Shadow shadow) {
        Element portionFormatElement = addPortionFormatElement();
        Element effectListElement = portionFormatElement
                .element("effectLst");

        Element outerShadowElement = null;

        if (effectListElement != null) {
            outerShadowElement = effectListElement
                    .element("outerShdw");
        }

        if (outerShadowElement == null) {
            if (shadow != null) {
                if (effectListElement == null) {
                    effectListElement = portionFormatElement
                            .addElement("a:effectLst");
                }

                outerShadowElement = effectListElement
                        .addElement("a:outerShdw");
                formatShadow(outerShadowElement, shadow);
                arangeFontNameAndFormatElements();
            }
        } else if (shadow != null) {
            formatShadow(outerShadowElement, shadow);
            arangeFontNameAndFormatElements();
        } else {
            outerShadowElement.detach();

            if (effectListElement.content().isEmpty()) {
                effectListElement.detach();
            }
        }
    }

    /**
     * Clearing writes CapsType.NONE's value, as setAllCaps does.
     */
    public void setSmallCaps(boolean smallCaps) {
        if (smallCaps) {
            setCaps(CapsType.SMALL);
        } else {
            setCaps(CapsType.NONE);
        }
    }

    public void setStrike(boolean strike) {
        if (strike) {
            setStrike(StrikeType.SNGSTRIKE);
        } else {
            setStrike(StrikeType.NOSTRIKE);
        }
    }

    /**
     * The rPr is ensured before t is looked up, so when both are missing rPr is added ahead of t.
     */
    public void setText(String text) {
        Element portionElement = getPortionElement();
        addPortionFormatElement();

        Element textElement = portionElement.element("t");

        if (textElement == null) {
            textElement = portionElement.addElement("a:t");
        }

        textElement.setText(text);
    }

    /**
     * Sets or clears rPr's u attribute; an underline color is written as uFill only when it
     * differs from the resolved font color and is not black.
     */
    public void setUnderline(Underline underline) {
        Element portionFormatElement = getPortionFormatElement();

        boolean isUnderline = underline.getType() != Underline.NO_UNDERLINE;

        Attribute underlineAtt = portionFormatElement
                .attribute("u");

        if (underlineAtt == null) {
            if (isUnderline) {
                portionFormatElement.addAttribute("u",
                        String.valueOf(UnderlineType.getUnderlineType(underline
                                .getType())));

                Element uFillElement = portionFormatElement
                        .element("uFill");
                // getFontColor falls back to black, so it returns a color to compare against.
                Color fontColor = getFontColor();

                if (uFillElement == null && !fontColor.equals(underline.getColor()) && !underline.getColor().equals(Color.BLACK)) {
                    uFillElement = portionFormatElement.addElement("a:uFill");
                    formatUnderlineFillFormat(underline, uFillElement);
                    // The new uFill was appended at the end, so the font and link elements are
                    // moved back behind it.
                    arangeFontNameAndFormatElements();
                }
            }
        } else if (isUnderline) {
            underlineAtt.setValue(String.valueOf(UnderlineType
                    .getUnderlineType(underline.getType())));

            Element uFillElement = portionFormatElement
                    .element("uFill");
            // An existing uFill is dropped first so that a matching color removes it instead of
            // keeping an old one.
            if (uFillElement != null) {
                uFillElement.detach();
            }

            Color fontColor = getFontColor();

            if (!fontColor.equals(underline.getColor()) && !underline.getColor().equals(Color.BLACK)) {
                uFillElement = portionFormatElement
                        .addElement("a:uFill");
                formatUnderlineFillFormat(underline, uFillElement);
                arangeFontNameAndFormatElements();
            }
        } else {
            // No underline requested: both u and uFill are removed.
            underlineAtt.detach();
            Element uFillElement = portionFormatElement
                    .element("uFill");

            if (uFillElement != null) {
                uFillElement.detach();
            }
        }
    }

    /**
     * Returns the rPr, appending a new one with lang set to the US locale and dirty and smtClean
     * set to "0" when the run has none; most setters call this so they can write attributes.
     */
    private Element addPortionFormatElement() {
        Element portionElement = getPortionElement();
        Element portionFormatElement = getPortionFormatElement();

        if (portionFormatElement == null) {
            portionFormatElement = portionElement
                    .addElement("a:rPr");
            portionFormatElement.addAttribute("lang", Locale.US.toString());
            portionFormatElement.addAttribute("dirty", "0");
            portionFormatElement.addAttribute("smtClean", "0");
        }
        return portionFormatElement;
    }

    /**
     * Moves latin, ea, cs and sym, each when present, to the end of rPr in that order, then the
     * hyperlink after them, so elements appended by a setter end up ahead of the fonts.
     */
    private void arangeFontNameAndFormatElements() {
        Element portionFormatElement = getPortionFormatElement();
        Element latinFontElement = portionFormatElement
                .element("latin");
        Element eaFontElement = portionFormatElement.element("ea");
        Element csFontElement = portionFormatElement.element("cs");
        Element symFontElement = portionFormatElement.element("sym");

        if (latinFontElement != null) {
            latinFontElement.detach();
            portionFormatElement.add(latinFontElement);
        }

        if (eaFontElement != null) {
            eaFontElement.detach();
            portionFormatElement.add(eaFontElement);
        }

        if (csFontElement != null) {
            csFontElement.detach();
            portionFormatElement.add(csFontElement);
        }

        if (symFontElement != null) {
            symFontElement.detach();
            portionFormatElement.add(symFontElement);
        }

        arangeFontNameAndLinkElements();
    }

    /**
     * Moves hlinkClick to the end of rPr so it follows every font element.
     */
    private void arangeFontNameAndLinkElements() {
        Element portionFormatElement = getPortionFormatElement();
        Element linkElement = portionFormatElement.element(HLINKCLICK);

        if (linkElement != null) {
            linkElement.detach();
            portionFormatElement.add(linkElement);
        }
    }

    /**
     * Places uFill right after effectLst: with content [solidFill, effectLst, latin, uFill],
     * effectLst is at index 1 and uFill is reinserted at index 2.
     */
    private void arangeUndelineColorAndEffects(Element uFillElement) {
        Element portionFormatElement = getPortionFormatElement();
        Element effectListElement = portionFormatElement
                .element("effectLst");

        if (effectListElement != null) {
            List<Element> portionFormatContent = portionFormatElement.content();
            int effectIndex = portionFormatContent.indexOf(effectListElement);

            // When effectLst is the first child (index 0) nothing is moved.
            if (effectIndex > 0) {
                uFillElement.detach();
                portionFormatContent.add(effectIndex + 1, uFillElement);
            }
        }
    }

    /**
     * Parses the Reflection's XML string and detaches the root from its temporary document so it
     * can be added to effectLst.
     */
    private Element createReflectionElement(Reflection reflection) {
        Document reflectionDocument = XmlParser.parseXml(
                reflection.getXmlString());

        Element reflectionElement = reflectionDocument.getRootElement();
        reflectionElement.detach();

        return reflectionElement;
    }

    /**
     * Writes each non-empty Shadow property as an attribute, then one color child per non-empty
     * color field in the order srgbClr, schemeClr, prstClr.
     */
    private void formatShadow(Element outerShadowElement, Shadow shadow) {
        if (StringUtils.isNotEmpty(shadow.getBlurRad())) {
            outerShadowElement.addAttribute("blurRad",
                    shadow.getBlurRad());
        }

        if (StringUtils.isNotEmpty(shadow.getDist())) {
            outerShadowElement.addAttribute("dist", shadow.getDist());
        }

        if (StringUtils.isNotEmpty(shadow.getDir())) {
            outerShadowElement.addAttribute("dir", shadow.getDir());
        }

        if (StringUtils.isNotEmpty(shadow.getAlgn())) {
            outerShadowElement.addAttribute("algn", shadow.getAlgn());
        }

        if (StringUtils.isNotEmpty(shadow.getRotWithShape())) {
            outerShadowElement.addAttribute("rotWithShape",
                    shadow.getRotWithShape());
        }

        Element colorElement = null;

        if (StringUtils.isNotEmpty(shadow.getSrgbClr())) {
            colorElement = outerShadowElement.addElement("a:srgbClr");
            colorElement.addAttribute("val",
                    shadow.getSrgbClr());
        }

        if (StringUtils.isNotEmpty(shadow.getSchemeClr())) {
            colorElement = outerShadowElement.addElement("a:schemeClr");
            colorElement.addAttribute("val",
                    shadow.getSchemeClr());
        }

        if (StringUtils.isNotEmpty(shadow.getPrstClr())) {
            colorElement = outerShadowElement.addElement("a:prstClr");
            colorElement.addAttribute("val",
                    shadow.getPrstClr());
        }

        // Alpha goes under the color element added last; with no color field set it is not
        // written.
        if (colorElement != null) {
            if (StringUtils.isNotEmpty(shadow.getAlpha())) {
                Element alphaElement = colorElement.addElement("a:alpha");
                alphaElement
                        .addAttribute("val", shadow.getAlpha());
            }
        }
    }

    /**
     * Ensures uFill/solidFill, drops any schemeClr, and writes the underline color as the val of a
     * new or existing srgbClr.
     */
    private void formatUnderlineFillFormat(Underline underline,
            Element uFillElement) {
        Element solidFillElement = uFillElement
                .element("solidFill");

        if (solidFillElement == null) {
            solidFillElement = uFillElement
                    .addElement("a:solidFill");
        }

        Color color = underline.getColor();

        Element colorElement = solidFillElement.element("schemeClr");

        if (colorElement != null) {
            colorElement.detach();
        }

        colorElement = solidFillElement.element("srgbClr");

        if (colorElement == null) {
            colorElement = solidFillElement.addElement("a:srgbClr");
        }

        colorElement.addAttribute("val",
                ColorUtils.createColorString(color));

        // Called after uFill was appended, so this moves it to directly after effectLst.
        arangeUndelineColorAndEffects(uFillElement);
    }

    /**
     * Empty cap resolves to CapsType.NO_CAPS so that the caller's enum lookup has a value.
     */
    private String getCaps() {
        String caps = CapsType.NO_CAPS;
        String capsVal = getFontStyle("cap");

        caps = capsVal.equals("") ? CapsType.NO_CAPS : capsVal;

        return caps;

    }

    /**
     * Resolves a run attribute by name: the rPr value first, then the table style for cells, then
     * the notes-master default, or for slides the style chosen by shape type; "" when only the rPr
     * step runs and finds nothing.
     */
    private String getFontStyle(String fontStyle) {
        String fontStyleVal = "";
        Element portionFormatElement = getPortionFormatElement();
        Attribute fontStyleAtt = null;

        if (portionFormatElement != null) {
            fontStyleAtt = portionFormatElement.attribute(fontStyle);
        }

        if (fontStyleAtt != null) {
            fontStyleVal = fontStyleAtt.getValue();
        }

        Cell cell = getParagraph().getCell();
        TableStyle tableStyle = getSlide().getPresentation().getTableStyle();

        if (cell != null && StringUtils.isEmpty(fontStyleVal)) {
            fontStyleVal = tableStyle.getFontStyle(fontStyle, this);
        }

        BaseSlide bslide = getSlide();

        // Notes masters use their own default style for this level; notes slides use their notes
        // master's, but only when the run has a shape.
        if (bslide instanceof NotesMasterSlide && StringUtils.isEmpty(fontStyleVal)) {
            NotesMasterSlide notesMaster = (NotesMasterSlide) bslide;
            int level = getParagraph().getLevel() + 1;
            fontStyleVal = notesMaster.getDefaultFontStyle(fontStyle, level);
        } else if (bslide instanceof NotesSlide && StringUtils.isEmpty(fontStyleVal)) {
            Shape shape = getShape();

            if (shape != null) {
                NotesMasterSlide notesMaster = ((NotesSlide) bslide).getNotesMasterSlide();

                if (notesMaster != null) {
                    int level = getParagraph().getLevel() + 1;
                    fontStyleVal = notesMaster.getDefaultFontStyle(fontStyle, level);
                }
            }
        } else if (bslide instanceof Slide && StringUtils.isEmpty(fontStyleVal)) {
            Shape shape = getShape();
            MasterSlide masterSlide = bslide.getLayoutSlide().getMasterSlide();
            LayoutSlide layoutSlide;
            int level = getParagraph().getLevel() + 1;

            if (shape != null) {
                // The first argument is true here and false in getFontColor and getFontName; the
                // type also carries the placeholder type and index used by the LAYOUT and
                // MASTER_SHAPE cases.
                Shape.ShapeType shapeType = shape.getShapeType(true, fontStyle, level);

                switch (shapeType) {
                case TITLE:
                    fontStyleVal = masterSlide.getFontStyle("titleStyle", fontStyle, level);
                    break;

                case BODY:
                    fontStyleVal = masterSlide.getFontStyle("bodyStyle", fontStyle, level);
                    break;

                case LAYOUT:
                    layoutSlide = getSlide().getLayoutSlide();
                    fontStyleVal = layoutSlide.getFontStyle(shapeType.getType(), shapeType.getIndex(), fontStyle, level);
                    break;

                case OTHER:
                    fontStyleVal = masterSlide.getFontStyle("otherStyle", fontStyle, level);
                    break;

                case MASTER_SHAPE:
                    fontStyleVal = masterSlide.getShapeFontStyle(shapeType.getType(), fontStyle, level);
                    break;

                default:
                    // PRESENTATION and any other type read the presentation-wide default style for
                    // this level.
                    fontStyleVal = bslide.getPresentation().getFontStyle(fontStyle, level);
                    break;
                }
            }
        }

        return fontStyleVal;
    }

    /**
     * Starts from the presentation language; an rPr lang overrides it, replaced by its normalized
     * form when OpenXmlUtils returns a non-blank one.
     */
    private String getLanguageInternal() {
        String lang = getSlide().getPresentation().getPresentationLanguage();
        Element portionFormatElement = getPortionFormatElement();

        if (portionFormatElement != null) {
            Attribute langAtt = portionFormatElement.attribute("lang");

            if (langAtt != null) {
                lang = langAtt.getValue();

                String normalizedLocale = OpenXmlUtils.normalizeLocale(lang);

                if (StringUtils.isNotBlank(normalizedLocale)) {
                    lang = normalizedLocale;
                }
            }
        }

        return lang;
    }

    /**
     * Empty strike resolves to StrikeType.NO_STRIKE so the enum lookup in isStrike and
     * isDoubleStrike has a value.
     */
    private String getStrike() {
        String strike = StrikeType.NO_STRIKE;

        String strikeVal = getFontStyle("strike");

        strike = strikeVal.equals("") ? StrikeType.NO_STRIKE
                : strikeVal;

        return strike;

    }

    /**
     * Detaches the first child of each given name; names with no matching child are skipped.
     */
    private void removeElements(Element parentElement, String... elementNames) {
        for (String elementName : elementNames) {
            Element forRemoval = parentElement.element(elementName);

            if (forRemoval != null) {
                forRemoval.detach();
            }
        }
    }

    /**
     * Always writes cap, creating it when absent; CapsType.NONE writes its own value rather than
     * removing the attribute.
     */
    private void setCaps(CapsType capsType) {
        Element portionFormatElement = addPortionFormatElement();
        Attribute capsAtt = portionFormatElement.attribute("cap");

        if (capsAtt != null) {
            if (capsType != CapsType.NONE) {
                capsAtt.setValue(capsType.getType());
            } else {
                capsAtt.setValue(CapsType.NONE.getType());
            }
        } else {
            if (capsType != CapsType.NONE) {
                portionFormatElement.addAttribute("cap",
                        capsType.getType());
            } else {
                portionFormatElement.addAttribute("cap",
                        CapsType.NONE.getType());
            }
        }
    }

    /**
     * Always writes strike; a NOSTRIKE request writes StrikeType.NONE's value.
     */
    private void setStrike(StrikeType strikeType) {
        Element portionFormatElement = addPortionFormatElement();
        Attribute strikeAtt = portionFormatElement.attribute("strike");

        if (strikeAtt != null) {
            if (strikeType != StrikeType.NOSTRIKE) {
                strikeAtt.setValue(strikeType.getType());
            } else {
                strikeAtt.setValue(StrikeType.NONE.getType());
            }
        } else {
            if (strikeType != StrikeType.NOSTRIKE) {
                portionFormatElement.addAttribute("strike",
                        strikeType.getType());
            } else {
                portionFormatElement.addAttribute("strike",
                        StrikeType.NONE.getType());
            }
        }
    }

    protected Element getPortionElement() {
        return _portionElement;
    }

    /**
     * Returns the run's rPr child or null; callers that write use addPortionFormatElement instead.
     */
    protected Element getPortionFormatElement() {
        Element portionElement = getPortionElement();
        return portionElement.element("rPr");
    }

    /**
     * Maps a scheme color name through the color map and looks it up in the theme's clrScheme,
     * returning black when nothing matches.
     */
    protected Color getThemeColor(String colorName) {
        Color color = Color.BLACK;

        LayoutSlide layoutSlide = getSlide().getLayoutSlide();
        Element colorMap = null;

        // A layout's clrMapOvr/overrideClrMapping takes priority over the master's clrMap.
        if (layoutSlide != null) {
            Element layoutElement = layoutSlide.getLayoutSlideElement();
            colorMap = XmlUtils.selectSingleNode(layoutElement,
                    "clrMapOvr", "overrideClrMapping");
        }

        BaseSlide bSlide = getSlide();

        String themeColor = null;
        Element masterElement = null;

        // Picks the master element holding clrMap: a slide's layout master, a notes slide's notes
        // master, a notes master itself, a master's own document root, or a layout's master root.
        if (bSlide instanceof Slide) {
            MasterSlide mSlide = bSlide.getLayoutSlide().getMasterSlide();
            masterElement = mSlide.getMasterSlideElement();
        } else if (bSlide instanceof NotesSlide) {
            NotesMasterSlide mNotes = ((NotesSlide) bSlide)
                    .getNotesMasterSlide();
            masterElement = mNotes.getNotesMasterSlideElement();
        }

        if (bSlide instanceof NotesMasterSlide) {
            NotesMasterSlide mNotes = (NotesMasterSlide) bSlide;
            masterElement = mNotes.getNotesMasterSlideElement();
        } else if (bSlide instanceof MasterSlide) {
            MasterSlide masterSlide = (MasterSlide) bSlide;
            masterElement = masterSlide.getSlideDocument().getRootElement();
        } else if (bSlide instanceof LayoutSlide) {
            LayoutSlide lSlide = (LayoutSlide) bSlide;
            masterElement = lSlide.getMasterSlide().getSlideDocument().getRootElement();
        }

        if (colorMap == null) {
            colorMap = XmlUtils.selectSingleNode(masterElement, "clrMap");
        }

        // With clrMap tx1="dk1" the name "tx1" becomes "dk1"; a name the map has no attribute for
        // is used unchanged.
        themeColor = colorMap.attributeValue(colorName);

        if (themeColor == null) {
            themeColor = colorName;
        }

        Theme theme = getSlide().getTheme();
        // A sysClr entry gives its lastClr; otherwise an srgbClr entry gives its val; a missing
        // attribute leaves the color black.
        Element themeColorElement = XmlUtils
                .selectSingleNode(
                        theme.getThemeElement(),
                        "themeElements",
                        "clrScheme", themeColor, "sysClr");

        Attribute themeColorAtt = null;

        if (themeColorElement != null) {
            themeColorAtt = themeColorElement.attribute("lastClr");

            if (themeColorAtt != null) {
                color = ColorUtils.createColor(themeColorAtt.getValue());
            }
        } else {
            themeColorElement = XmlUtils
                    .selectSingleNode(theme.getThemeElement(),
                            "themeElements", "clrScheme",
                            themeColor, "srgbClr");

            if (themeColorElement != null) {
                themeColorAtt = themeColorElement
                        .attribute("val");

                if (themeColorAtt != null) {
                    color = ColorUtils.createColor(themeColorAtt
                            .getValue());
                }
            }
        }

        return color;
    }

    /**
     * Attaches the run to its paragraph; a portion built with the public constructor needs this
     * before any getter that reads the paragraph.
     */
    protected void setParagraph(Paragraph paragraph) {
        _paragraph = paragraph;
    }
}
