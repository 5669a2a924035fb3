/*
 * Common test contract: a test is set up from InfrastructureParameters and exposes its space, and
 * the constants index the test arguments and name the transaction-manager kinds.
 */
package com.mileren.framework;

import com.j_spaces.core.IJSpace;

/**
 * Common contract of framework tests.
 */
public interface IAbstractTest
{
    //test args
    public static final int TEST_ARGS_INDEX = 0;
    public static final int TEST_FACTORY_ARGS_INDEX = 1;

    public enum TransactionManagerType {JINI_EMBEDDED_TXN, JINI_TXN, LOCAL_TXN, NO_TXN};

    void setup( InfrastructureParameters p ) throws Exception;

    IJSpace getSpace();
}
