package org.brarimex.openxml3.presentation;

/**
 * Holds a reflection as an XML string.
 * 
 */
public class Reflection
{
    /**
     * Stored exactly as given; nothing here parses it.
     */
    private String _xmlString;

    public String getXmlString()
    {
        return _xmlString;
    }

    public void setXmlString(String xmlString)
    {
        _xmlString = xmlString;
    }
}
