package com.mileren.framework.tgrid.util.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses an XML file into a DOM document and reads element values out of it.
 */
public class XMLParser
{
    private final Document document;

    public XMLParser(String fileName) throws ParserConfigurationException, SAXException, IOException
    {
        // A default factory is neither namespace-aware nor validating, so tag names match as
        // written, prefix included.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        document = builder.parse(new File(fileName));
    }

    public Element getRootElement()
    {
        return document.getDocumentElement();
    }

    /**
     * Returns the text of the first element named tagName below parent, without surrounding
     * white space, or defaultValue when there is no such element.
     */
    public static String getNodeValueIfExists(Element parent, String tagName, String defaultValue)
    {
        // Searches all descendants, not only direct children, in document order; the first match
        // wins.
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() == 0)
        {
            return defaultValue;
        }
        // Text of the element and all its descendants; an empty element gives "" rather than
        // defaultValue.
        return nodes.item(0).getTextContent().trim();
    }
}
