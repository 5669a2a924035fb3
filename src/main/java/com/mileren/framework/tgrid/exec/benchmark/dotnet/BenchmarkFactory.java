/*
 * Configures benchmark units for the external .NET launcher. The parent factory builds the
 * configuration, and the launcher class name is then set to this package's BenchmarkLauncher.
 * Units are built as plain BenchmarkUnit objects from the configuration and permutation.
 */
package com.mileren.framework.tgrid.exec.benchmark.dotnet;

import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkUnit;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;

public class BenchmarkFactory<T extends BenchmarkUnit> extends com.mileren.framework.tgrid.exec.benchmark.BenchmarkFactory<T>{
    @Override
    public TestUnitConfiguration buildTestUnitConfiguration(Permutation permutation, TestUnitConfiguration testConf) {
        testConf = super.buildTestUnitConfiguration(permutation, testConf);
        // This is set after the parent call, so it replaces any launcher name the parent chose.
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
