/*
 * Test unit for one .NET permutation. The parent gets DummyAbstractTest as its class, and
 * getClassName() reports the permutation's test name instead of that class.
 */
package com.mileren.framework.tgrid.exec.dotnet;

import com.mileren.framework.DummyAbstractTest;
import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.exec.PermutationTestUnit;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;

public class DotNetTestUnit extends PermutationTestUnit {
	private static final long serialVersionUID = 1L;

	public DotNetTestUnit(TestUnitConfiguration testConfig, Permutation permutation) throws ClassNotFoundException {
		super(DummyAbstractTest.class, testConfig, permutation);
	}
	
	@Override
	public String getClassName() {
		return getPermutation().getTestName();
	}
}
