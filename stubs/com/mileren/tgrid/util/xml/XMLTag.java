/* Stand-in for the grid test runner host (not served): an XML element that writes itself as text. */
package com.mileren.tgrid.util.xml;

import com.mileren.tgrid.tools.TGridHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * An element with an optional text and child elements.
 */
public class XMLTag
{
    private final String name;
    private final String text;
    private final List<XMLTag> children = new ArrayList<XMLTag>();

    public XMLTag(String name)
    {
        this(name, null);
    }

    public XMLTag(String name, String text)
    {
        this.name = name;
        this.text = text;
    }

    public XMLTag add(XMLTag child)
    {
        children.add(child);
        return this;
    }

    /**
     * @return this element or the first element below it (depth first) with the given name; null
     *         if there is none
     */
    XMLTag find(String tagName)
    {
        if (name.equals(tagName))
            return this;
        for (XMLTag child : children)
        {
            XMLTag found = child.find(tagName);
            if (found != null)
                return found;
        }
        return null;
    }

    void write(StringBuilder sb, String indent)
    {
        sb.append(indent).append('<').append(name);
        if (text == null && children.isEmpty())
        {
            sb.append("/>\n");
            return;
        }
        sb.append('>');
        if (text != null)
            sb.append(TGridHelper.escapeXml(text));
        if (!children.isEmpty())
        {
            sb.append('\n');
            for (XMLTag child : children)
                child.write(sb, indent + "  ");
            sb.append(indent);
        }
        sb.append("</").append(name).append(">\n");
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        write(sb, "");
        return sb.toString();
    }
}
