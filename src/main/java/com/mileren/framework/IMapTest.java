/*
 * Deprecated test contract whose run receives only its string arguments.
 */
package com.mileren.framework;

@Deprecated
public interface IMapTest extends IAbstractTest
{
    void run( String[] args ) throws Exception;
}
