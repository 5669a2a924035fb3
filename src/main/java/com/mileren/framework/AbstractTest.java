/*
 * Base for framework tests: it keeps an ordered list of HsqlProcess handles that setHsqlProcesses
 * appends to and getHsqlProcess reads from. It leaves generateDump and setup as no-ops and leaves
 * runTest to subclasses.
 */
package com.mileren.framework;

import com.mileren.framework.tgrid.exec.remote.HsqlProcess;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTest implements IAbstractTest
{
    private final List<HsqlProcess> hsqlProcesses = new ArrayList<HsqlProcess>();

    public void generateDump() throws RemoteException {
    }

    /**
     * Appends rather than replaces, so two calls keep both lists, in order.
     */
    public void setHsqlProcesses(List<HsqlProcess> hsqlProcesses) {
        for (HsqlProcess hsqlProcess : hsqlProcesses) {
            this.hsqlProcesses.add(hsqlProcess);
        }
    }

    /**
     * Returns the first registered process; throws IndexOutOfBoundsException when none were set.
     */
    protected HsqlProcess getHsqlProcess() {
        return hsqlProcesses.get(0);
    }

    /**
     * Returns the internal list itself, so the caller's changes show here.
     */
    public List<HsqlProcess> getHsqlProcesses() {
        return hsqlProcesses;
    }

    @Override
    public void setup(InfrastructureParameters infrastructureParameters) throws Exception {
    }

    public abstract void runTest() throws Exception;
}
