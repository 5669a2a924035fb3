/*
 * Deprecated test contract whose run receives the arguments and an IJSpace.
 */
package com.mileren.framework;

import com.j_spaces.core.IJSpace;

@Deprecated
public interface ITest extends IAbstractTest
{
    void run( String[] args, IJSpace space ) throws Exception;
}
