/*
 * Marks a sync response callback whose successful result arrives as text.
 */
package de.lanvevik.wbpro.sync.client.type;

import de.lanvevik.wbpro.sync.SyncManager;

public abstract class StringSyncResponseCallback extends SyncResponseCallback {

    public abstract void onSyncSuccessful(SyncManager manager, String content);
}
