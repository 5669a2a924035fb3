/* Stand-in for the grid test runner host (not served): builds an XML document tag by tag. */
package com.mileren.tgrid.util.xml;

import java.util.LinkedList;

/**
 * Builds a tree below a root element. {@link #addChild(String)} steps into the new element, so
 * calls chain downwards; {@link #addSibling(XMLTag)} adds beside the current element.
 */
public class XMLTagBuilder
{
    private final XMLTag root;
    /**
     * Path from the root to the current element, the current element last.
     */
    private final LinkedList<XMLTag> path = new LinkedList<XMLTag>();

    public XMLTagBuilder(String rootName)
    {
        root = new XMLTag(rootName);
        path.add(root);
    }

    /**
     * Adds a new element under the current one and makes it the current element.
     */
    public XMLTagBuilder addChild(String name)
    {
        XMLTag child = new XMLTag(name);
        path.getLast().add(child);
        path.add(child);
        return this;
    }

    /**
     * Adds the element under the parent of the current element (under the root when the root is
     * current); the current element stays.
     */
    public XMLTagBuilder addSibling(XMLTag sibling)
    {
        XMLTag parent = path.size() > 1 ? path.get(path.size() - 2) : root;
        parent.add(sibling);
        return this;
    }

    /**
     * Adds the element under the first element named <code>parentName</code> (depth first from the
     * root).
     */
    public XMLTagBuilder addToParent(String parentName, XMLTag tag)
    {
        XMLTag parent = root.find(parentName);
        if (parent == null)
            throw new IllegalArgumentException("No element named [" + parentName + "] under [" + root.getName() + "]");
        parent.add(tag);
        return this;
    }

    public String toXml()
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + root.toString();
    }

    @Override
    public String toString()
    {
        return toXml();
    }
}
