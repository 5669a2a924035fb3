/*
 * Pairs a permutation test unit with the BenchmarkConfig parsed from that permutation's test
 * arguments. The two-argument constructor names DummyAbstractTest as the test class. The
 * configuration is built right after the superclass constructor, and the setter lets a caller
 * replace it later.
 */
package com.mileren.framework.tgrid.exec.benchmark;

import com.mileren.framework.DummyAbstractTest;
import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.exec.PermutationTestUnit;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;
import com.mileren.tgrid.client.launcher.benchmark.IBenchmarkUnit;

public class BenchmarkUnit extends PermutationTestUnit implements IBenchmarkUnit<BenchmarkConfig>{

	private static final long serialVersionUID = 1L;
	private BenchmarkConfig _config;

	public BenchmarkUnit(TestUnitConfiguration testConfig,Permutation permutation) throws ClassNotFoundException {
		this(DummyAbstractTest.class.getName(),testConfig,permutation);
	}
	
	public BenchmarkUnit(String testClassName, TestUnitConfiguration testConfig,Permutation permutation) throws ClassNotFoundException {
		super(testClassName, testConfig,permutation);
		setBenchmarkConfig(new BenchmarkConfig(permutation));
	}

	@Override
	public BenchmarkConfig getBenchmarkConfig() {
		return _config;
	}

	public void setBenchmarkConfig(BenchmarkConfig config) {
		_config = config;
	}
}
