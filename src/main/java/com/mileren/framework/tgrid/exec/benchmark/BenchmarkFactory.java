/*
 * Builds one BenchmarkUnit per permutation, using the permutation's test name as the test class
 * name and passing the unit configuration through unchanged.
 */
package com.mileren.framework.tgrid.exec.benchmark;

import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.exec.PermutationSuiteFactory;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;

public class BenchmarkFactory<T extends BenchmarkUnit> extends
		PermutationSuiteFactory<T> {

	@Override
	public T buildTestUnit(Permutation permutation, TestUnitConfiguration config)
			throws ClassNotFoundException {
		BenchmarkUnit bu = new BenchmarkUnit(permutation.getTestName(), config, permutation);
		return (T) bu;
	}
}
