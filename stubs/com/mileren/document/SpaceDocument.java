/* Stand-in for the space (data grid) host (not served): a schema-free space object, a type name with named properties. */
package com.mileren.document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An object stored in a space by type name and property values rather than by class.
 */
public class SpaceDocument implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String typeName;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public SpaceDocument()
    {
    }

    public SpaceDocument(String typeName)
    {
        this.typeName = typeName;
    }

    public String getTypeName()
    {
        return typeName;
    }

    public SpaceDocument setProperty(String name, Object value)
    {
        properties.put(name, value);
        return this;
    }

    public Object getProperty(String name)
    {
        return properties.get(name);
    }
}
