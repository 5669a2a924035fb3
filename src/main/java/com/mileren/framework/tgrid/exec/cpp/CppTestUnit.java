/*
 * Describes one C++ test. Its class name is the permutation's test name. The configuration's
 * arguments are parsed into Parameters once, at construction, and the launcher reads the suite,
 * test name and executable from them.
 */
package com.mileren.framework.tgrid.exec.cpp;

import com.mileren.framework.DummyAbstractTest;
import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.exec.PermutationTestUnit;
import com.mileren.framework.tgrid.util.Parameters;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;

public class CppTestUnit extends PermutationTestUnit{
	
	private static final long serialVersionUID = 1L;

	private Parameters _parameters;

	public CppTestUnit(TestUnitConfiguration testConfig,
			Permutation permutation) throws ClassNotFoundException {
		super(DummyAbstractTest.class, testConfig, permutation);
		_parameters = new Parameters(testConfig.getArgs());
	}
	
	@Override
	public String getClassName() {
		return getPermutation().getTestName();
	}	

	public Parameters getParameters() {
		return _parameters;
	}

}
