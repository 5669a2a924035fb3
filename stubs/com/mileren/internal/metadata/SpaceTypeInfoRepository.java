/* Stand-in for the space (data grid) host (not served): the JVM-wide repository of space type information. */
package com.mileren.internal.metadata;

/**
 * One repository per JVM, created on first use.
 */
public class SpaceTypeInfoRepository
{
    private static final SpaceTypeInfoRepository GLOBAL_REPOSITORY = new SpaceTypeInfoRepository();

    private SpaceTypeInfoRepository()
    {
    }

    public static SpaceTypeInfoRepository getGlobalRepository()
    {
        return GLOBAL_REPOSITORY;
    }
}
