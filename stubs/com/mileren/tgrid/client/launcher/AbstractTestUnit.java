/* Stand-in for the grid test runner host (not served): base of the test units suite factories build. */
package com.mileren.tgrid.client.launcher;

public abstract class AbstractTestUnit implements ITestUnit
{
    private static final long serialVersionUID = 1L;

    private final Class testClass;
    private final TestUnitConfiguration config;

    /**
     * Loads the test class through the context class loader, without initializing it.
     */
    public AbstractTestUnit(String testClassName, TestUnitConfiguration config) throws ClassNotFoundException
    {
        this(Class.forName(testClassName, false, Thread.currentThread().getContextClassLoader()), config);
    }

    public AbstractTestUnit(Class testClass, TestUnitConfiguration config)
    {
        this.testClass = testClass;
        this.config = config;
    }

    public String getClassName()
    {
        return testClass.getName();
    }

    public TestUnitConfiguration getConfig()
    {
        return config;
    }

    @Override
    public String toString()
    {
        return getClassName();
    }
}
