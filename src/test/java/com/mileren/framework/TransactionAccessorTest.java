package com.mileren.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TransactionAccessorTest
{
    @Test
    public void testUnknownGroupFailsWithItsMessage() throws Exception
    {
        // nanoTime makes a group name no running manager belongs to.
        String group = "no-manager-" + System.nanoTime();
        // The lookup waits 30 seconds for a manager, twice; an interrupted thread ends each wait
        // at once, and the lookup then fails as it does when the time is up.
        Thread.currentThread().interrupt();
        try
        {
            TransactionAccessor.getTransactionManager(group);
            fail("a transaction manager was found in group " + group);
        }
        catch (Exception e)
        {
            assertEquals("> TransactionAccessor | JINI transaction manager cannot be found in jini group: " + group,
                    e.getMessage());
        }
        finally
        {
            // Clears the interrupt so it does not carry over to the next test on this thread.
            Thread.interrupted();
        }
    }
}
