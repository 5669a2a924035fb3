/*
 * Configures benchmark units to run through this package's in-process BenchmarkLauncher. It keeps
 * the parent factory's configuration and replaces only the launcher class name; unit building is
 * inherited.
 */
package com.mileren.framework.tgrid.exec.benchmark.java;

import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkUnit;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;

public class BenchmarkFactory extends com.mileren.framework.tgrid.exec.benchmark.BenchmarkFactory<BenchmarkUnit>{
    public TestUnitConfiguration buildTestUnitConfiguration(Permutation permutation, TestUnitConfiguration testConf) {
        testConf = super.buildTestUnitConfiguration(permutation, testConf);
        testConf.setTestLauncherClassName(BenchmarkLauncher.class.getName());
        return testConf;
    }
}
