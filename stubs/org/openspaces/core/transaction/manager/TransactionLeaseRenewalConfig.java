/* Stand-in for the space platform's transaction lease renewal settings (not served): callers only name the type. */
package org.openspaces.core.transaction.manager;

/**
 * Settings for renewing the lease of a running transaction. No configurer here takes it, so a
 * "leaseRenewalConfig" transaction-manager argument is refused.
 */
public class TransactionLeaseRenewalConfig
{
}
