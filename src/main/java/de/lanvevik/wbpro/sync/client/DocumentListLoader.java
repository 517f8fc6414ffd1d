/*
 * Fetches the project's document list and reconciles local storage with it. The deserialized list
 * is stored, the storage returns the paths of documents no longer listed, and those files are
 * deleted, all inside one database transaction.
 */
package de.lanvevik.wbpro.sync.client;

import android.database.sqlite.SQLiteDatabase;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.document.DocumentFileStorage;
import de.lanvevik.wbpro.model.document.DocumentStorage;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.type.StringSyncResponseCallback;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

import java.util.Set;

public class DocumentListLoader extends StringSyncResponseCallback implements SyncRequester {

    private WBProApplication application;

    public DocumentListLoader(WBProApplication application) {
        this.application = application;
    }

    @Override
    public void onSyncSuccessful(SyncManager manager, String result) {
        SQLiteDatabase db = application.getDB();
        db.beginTransaction();
        try {
            DocumentStorage documentStorage = new DocumentStorage(db);
            // The returned set is passed to deleteByPath, so it holds the file paths of the
            // documents the store dropped.
            Set<String> deletees = documentStorage.storeAndReturnDeletees(documentStorage.deserializeDocuments(result));
            DocumentFileStorage fileStorage = new DocumentFileStorage(application);
            fileStorage.deleteByPath(deletees);
            // If deserializing, storing or deleting files throws, this line is skipped and
            // endTransaction rolls back the row changes.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean runSync(SyncManager manager) {
        manager.getDocumentList(application.getProjectId(), this);
        return true;
    }

    @Override
    public String getMessage() {
        return application.getString(R.string.updating_documents);
    }
}
