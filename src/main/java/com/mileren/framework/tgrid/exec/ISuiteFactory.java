package com.mileren.framework.tgrid.exec;

import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;

/**
 * Turns one line of a permutation file into a test unit; PermutationSuiteFactory builds the
 * configuration first and passes it to buildTestUnit.
 */
public interface ISuiteFactory<T extends ITestUnit>
{
    /*
     * Returns a new test unit configuration for the given permutation
     */
    TestUnitConfiguration buildTestUnitConfiguration(Permutation permutation, TestUnitConfiguration defaultTestCfg);
    /*
     * Returns a new test unit, for the given permutation and its configuration
     */
    T buildTestUnit(Permutation permutation, TestUnitConfiguration testConf) throws ClassNotFoundException;

}
