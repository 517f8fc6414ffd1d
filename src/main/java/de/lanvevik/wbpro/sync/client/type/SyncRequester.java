package de.lanvevik.wbpro.sync.client.type;

import de.lanvevik.wbpro.sync.SyncManager;

/**
 * One synchronization step. runSync receives the SyncManager that drives it, and getMessage
 * describes the step.
 */
public interface SyncRequester {

    boolean runSync(SyncManager manager);

    /**
     * Returns a human readable message shown to the user, describing the currently synchronization step.
     *
     * @return a non-null string.
     */
    String getMessage();

}
