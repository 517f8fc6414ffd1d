/*
 * Marks a sync response callback whose successful result arrives as raw bytes.
 */
package de.lanvevik.wbpro.sync.client.type;

import de.lanvevik.wbpro.sync.SyncManager;

public abstract class ByteSyncResponseCallback extends SyncResponseCallback{

    public abstract void onSyncSuccessful(SyncManager manager, byte[] content);

}
