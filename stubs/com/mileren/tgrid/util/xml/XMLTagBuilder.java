/* Stand-in for the grid test runner host (not served): builds an XML document tag by tag. */
package com.mileren.tgrid.util.xml;

/**
 * Builds a tree below a root element. {@link #addChild(String)} steps into the new element, so
 * calls chain downwards; {@link #addSibling(XMLTag)} adds beside the current element.
 */
public class XMLTagBuilder
{
    private final XMLTag root;
    private XMLTag current;
    private XMLTag currentParent;

    public XMLTagBuilder(String rootName)
    {
        root = new XMLTag(rootName);
        current = root;
    }

    /**
     * Adds a new element under the current one and makes it the current element.
     */
    public XMLTagBuilder addChild(String name)
    {
        XMLTag child = new XMLTag(name);
        current.add(child);
        currentParent = current;
        current = child;
        return this;
    }

    /**
     * Adds the element under the parent of the current element; the current element stays.
     */
    public XMLTagBuilder addSibling(XMLTag sibling)
    {
        currentParent.add(sibling);
        return this;
    }

    /**
     * Adds the element under the first element named <code>parentName</code> (depth first from the
     * root).
     */
    public XMLTagBuilder addToParent(String parentName, XMLTag tag)
    {
        root.find(parentName).add(tag);
        return this;
    }

    public String toXml()
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + root.toString();
    }
}
