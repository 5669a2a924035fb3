/* Stand-in for the space (data grid) host (not served): the type of a schema-free space object. */
package com.mileren.document;

/**
 * An object stored in a space by type name and property values rather than by class. The
 * project's files use only the type (the element type of document arrays).
 */
public class SpaceDocument
{
}
