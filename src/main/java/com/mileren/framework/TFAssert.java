package com.mileren.framework;

/**
 * Assertions for test writers. A failed assertion throws an AssertionError, the same error JUnit
 * reports as a test failure, so the launcher marks the test as failed.
 */
public class TFAssert
{
    private TFAssert()
    {
    }

    /**
     * Fails with the given message when the condition does not hold.
     */
    public static void assertTrue(String message, boolean condition)
    {
        if (!condition)
        {
            // An Error, not an Exception, so a catch (Exception) block in a test does not swallow
            // the failure.
            throw new AssertionError(message);
        }
    }

    /**
     * Fails the test because of the given exception, which is kept as the cause.
     */
    public static void fail(Throwable cause)
    {
        throw new AssertionError(cause);
    }
}
