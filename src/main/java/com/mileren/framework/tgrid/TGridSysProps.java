/*
 * Holds the system property names for the grid test runner as string constants in nested
 * interfaces: a global switch, IDE suite launch settings and IDE debug settings.
 * DEFAULT_LAUNCHER_CLASSNAME is PermutationLauncher's class name.
 */
package com.mileren.framework.tgrid;

import com.mileren.framework.tgrid.exec.PermutationLauncher;

public interface TGridSysProps {
    interface TGRID {
        String ENABLED = "tgrid.enabled";
    }
    
    interface IDE {
        String ENABLED = "tgrid.ide.enabled";
        String SUITE_JVM_ARGS = "tgrid.ide.suite.jvm-args";
        String FACTORY_CLASSNAME = "tgrid.ide.suite.factory-class";
        String LAUNCHER_CLASSNAME = "tgrid.ide.suite.launcher-class";
        String DEFAULT_LAUNCHER_CLASSNAME = PermutationLauncher.class.getName();

        interface DEBUG {
            String ENABLED = "tgrid.ide.debug.enabled";
            String CONFIG = "tgrid.ide.debug.config";
            String TARGETS = "tgrid.ide.debug.targets";
        }
    }

}
