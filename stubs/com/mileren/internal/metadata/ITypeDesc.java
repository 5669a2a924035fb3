/* Stand-in for the space (data grid) host (not served): the space's own view of a type descriptor. */
package com.mileren.internal.metadata;

import com.mileren.metadata.SpaceTypeDescriptor;

/**
 * The type descriptor as the space proxy registers it.
 */
public interface ITypeDesc extends SpaceTypeDescriptor
{
}
