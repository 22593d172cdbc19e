/*
 * Stand-in for the XML parser of the foundation library, which no registry serves. It hands on to
 * dom4j: documents are namespace aware, and failures are rethrown unchecked.
 */
package org.brarimex.foundation3.xml;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;

public class XmlParser {

    public static Document parseInputStream(InputStream input) {
        try {
            return new SAXReader().read(input);
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    public static Document parseXml(String xml) {
        try {
            return DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    private XmlParser() {
    }
}
