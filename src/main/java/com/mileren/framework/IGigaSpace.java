/*
 * Test entry point that receives a GigaSpace and its string arguments.
 */
package com.mileren.framework;

import org.openspaces.core.GigaSpace;

public interface IGigaSpace
{
    void run( GigaSpace space, String[] args ) throws Exception;


}
