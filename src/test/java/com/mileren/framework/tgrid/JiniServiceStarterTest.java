package com.mileren.framework.tgrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mileren.framework.SimplicityTestUtillities;
import com.mileren.framework.TransactionAccessor;

import net.jini.admin.Administrable;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.server.ServerTransaction;
import net.jini.core.transaction.server.TransactionConstants;
import net.jini.core.transaction.server.TransactionManager;

import org.junit.Test;

public class JiniServiceStarterTest
{
    private static final String GROUPS_PROPERTY = "com.gs.jini_lus.groups";

    @Test
    public void testStartedManagerIsFoundByGroupAndMakesTransactions() throws Exception
    {
        // The starter sets the groups property, and the policy property is restored too, so both
        // are saved first.
        String savedGroups = System.getProperty(GROUPS_PROPERTY);
        String savedPolicy = System.getProperty("java.security.policy");
        // nanoTime keeps the group apart from managers of other runs.
        String group = "starter-test-" + System.nanoTime();
        try
        {
            JiniServiceStarter starter = new JiniServiceStarter(group, group + "-b");
            // The groups are joined with ", ".
            assertEquals(group + ", " + group + "-b", System.getProperty(GROUPS_PROPERTY));

            Administrable txnManager = starter.startTxnManager();
            ServiceRegistrar registrar = starter.startLookupService();
            // The lookup service is bound to a real port.
            assertTrue(registrar.getLocator().getPort() > 0);
            assertArrayEquals(new String[] {group, group + "-b"}, registrar.getGroups());

            // Lookup by the second group alone finds the very manager started above.
            TransactionManager found = TransactionAccessor.getTransactionManager(group + "-b");
            assertSame(txnManager, found);

            // Asks for 2 transactions with a lease of 60000 ms.
            Transaction[] transactions = SimplicityTestUtillities.createTransactions(found, 2, 60000, null);
            assertEquals(2, transactions.length);
            transactions[0].commit();
            assertEquals(TransactionConstants.COMMITTED, ((ServerTransaction) transactions[0]).getState());
            // Committing one leaves the other active. It is aborted so no transaction is left
            // open.
            assertEquals(TransactionConstants.ACTIVE, ((ServerTransaction) transactions[1]).getState());
            transactions[1].abort();
        }
        finally
        {
            restore(GROUPS_PROPERTY, savedGroups);
            restore("java.security.policy", savedPolicy);
        }
    }

    private static void restore(String key, String value)
    {
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }
}
