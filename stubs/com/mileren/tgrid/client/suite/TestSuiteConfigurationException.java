/* Stand-in for the grid test runner host (not served): a suite that could not be built. */
package com.mileren.tgrid.client.suite;

public class TestSuiteConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TestSuiteConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
