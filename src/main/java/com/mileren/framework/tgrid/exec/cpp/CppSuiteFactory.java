/*
 * Creates C++ test units from permutations. Configuration building is passed to the parent
 * unchanged, and each permutation gets a new CppTestUnit, cast unchecked to T.
 */
package com.mileren.framework.tgrid.exec.cpp;

import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.exec.PermutationSuiteFactory;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;

/**
 * Suite factory that builds C++ test units from permutations.
 */
public class CppSuiteFactory<T extends CppTestUnit> extends PermutationSuiteFactory<T>
{

    @Override
    public TestUnitConfiguration buildTestUnitConfiguration(Permutation permutation, TestUnitConfiguration defaultTestCfg)
    {
        TestUnitConfiguration testUnitCfg = super.buildTestUnitConfiguration(permutation, defaultTestCfg);
        return testUnitCfg;
    }

    @Override
    public T buildTestUnit(Permutation permutation, TestUnitConfiguration testConf) throws ClassNotFoundException
    {
    	CppTestUnit testUnit = new CppTestUnit(testConf, permutation);
        return (T)testUnit;
    }

   
}
