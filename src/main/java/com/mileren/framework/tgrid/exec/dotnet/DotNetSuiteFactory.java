/*
 * Builds .NET test units from permutations. Each unit configuration comes from the parent factory
 * and is then set to require Windows.
 */
package com.mileren.framework.tgrid.exec.dotnet;

import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.exec.PermutationSuiteFactory;
import com.mileren.tgrid.client.PlatformCapability;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;

public class DotNetSuiteFactory<T extends DotNetTestUnit> extends PermutationSuiteFactory<T> {
	@Override
	public TestUnitConfiguration buildTestUnitConfiguration(Permutation permutation, TestUnitConfiguration defaultTestCfg) {
		TestUnitConfiguration testUnitCfg = super.buildTestUnitConfiguration(permutation, defaultTestCfg);
		// Overrides whatever OS the parent or default configuration gave.
		testUnitCfg.getPlatformCapability().setOS(PlatformCapability.OS.WINDOWS);
		return testUnitCfg;
	}
	
	@Override
	public T buildTestUnit(Permutation permutation, TestUnitConfiguration testConf) throws ClassNotFoundException {
		DotNetTestUnit testUnit = new DotNetTestUnit(testConf, permutation);
		// Unchecked cast: the object is always a plain DotNetTestUnit, so it only matches when T
		// is that class.
		return (T) testUnit;
	}
}
