/* Stand-in for the space (data grid) host (not served): describes a space type. */
package com.mileren.metadata;

/**
 * Describes a type the space stores, e.g. the type of a document.
 */
public interface SpaceTypeDescriptor
{
}
