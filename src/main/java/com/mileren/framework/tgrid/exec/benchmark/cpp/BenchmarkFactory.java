/*
 * Routes benchmark permutations to the native launcher. The configuration built by the parent gets
 * BenchmarkLauncher as its launcher class, and each unit is created with DummyAbstractTest as its
 * test class instead of the permutation's test name.
 */
package com.mileren.framework.tgrid.exec.benchmark.cpp;

import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkUnit;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;

public class BenchmarkFactory<T extends BenchmarkUnit> extends
com.mileren.framework.tgrid.exec.benchmark.BenchmarkFactory<T> {

	@Override
	public TestUnitConfiguration buildTestUnitConfiguration(
			Permutation permutation, TestUnitConfiguration testConf) {
		testConf = super.buildTestUnitConfiguration(permutation, testConf);
		testConf.setTestLauncherClassName(BenchmarkLauncher.class.getName());
		return testConf;
	}
	

	@Override
	public T buildTestUnit(Permutation permutation, TestUnitConfiguration config)
			throws ClassNotFoundException {
		BenchmarkUnit bu = new BenchmarkUnit(config, permutation);
		return (T) bu;
	}
}
