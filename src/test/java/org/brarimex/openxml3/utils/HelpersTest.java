/*
 * Checks the shared helpers on small inline inputs: the reported library version, locale
 * normalisation, and path queries and shape flags over a dom4j tree of two slide shapes.
 */
package org.brarimex.openxml3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.brarimex.filters3.openxml.Version;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class HelpersTest {

    @Test
    public void reportsTheLibraryVersion() {
        assertEquals("6.39.0", Version.getVersion());
    }

    @Test
    public void helpersForCallers() throws Exception {
        // The region is expected to be dropped, so "en-US" gives just the language "en".
        assertEquals("en", OpenXmlUtils.normalizeLocale("en-US"));

        // The first shape has a lock element and no text body. The second has neither lock nor
        // spLocks but has two paragraphs.
        Element tree = DocumentHelper.parseText("<spTree>"
                + "<sp><nvSpPr><cNvSpPr><spLocks noGrp=\"1\"/></cNvSpPr><nvPr userDrawn=\"true\"/></nvSpPr></sp>"
                + "<sp><nvSpPr><cNvSpPr/><nvPr userDrawn=\"1\"/></nvSpPr><txBody><p/><p/></txBody></sp>"
                + "</spTree>").getRootElement();
        List<Element> shapes = XmlUtils.selectNodes(tree, "sp");
        assertTrue(SlideUtils.isShapeLocked(shapes.get(0)));
        // userDrawn="true" is expected to read as not user defined, while "1" on the second shape
        // reads as user defined.
        assertFalse(SlideUtils.isUserDefinedShape(shapes.get(0)));
        assertFalse(SlideUtils.isShapeLocked(shapes.get(1)));
        assertTrue(SlideUtils.isUserDefinedShape(shapes.get(1)));

        // the first shape has no txBody, so the path is completed through the second
        assertEquals(2, XmlUtils.selectNodes(tree, "sp", "txBody", "p").size());
        // Only the first of the two matching paragraphs is expected.
        assertEquals(shapes.get(1).element("txBody").element("p"), XmlUtils.selectSingleNode(tree, "sp", "txBody", "p"));
    }
}
