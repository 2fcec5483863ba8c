package org.eclipse.emf.transaction;

import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Stand-in for the host's EMF transaction plug-in (not served): an editing domain whose commands
 * run directly on its command stack, without transactions.
 */
public interface TransactionalEditingDomain extends EditingDomain
{
}
