/*
 * Downloads the bytes of one document by id, writes them to a file and records the file path on
 * the document row. If the file write fails, the row is left unchanged and an error message is
 * shown through the manager.
 */
package de.lanvevik.wbpro.sync.client;

import android.database.sqlite.SQLiteDatabase;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.document.DocumentFileStorage;
import de.lanvevik.wbpro.model.document.DocumentStorage;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.type.ByteSyncResponseCallback;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

public class DocumentLoader extends ByteSyncResponseCallback implements SyncRequester {

    private WBProApplication application;
    /**
     * Used both in the download request and when storing the file and updating the row.
     */
    private long documentId;

    public DocumentLoader(WBProApplication application, long documentId) {
        this.application = application;
        this.documentId = documentId;
    }

    @Override
    public void onSyncSuccessful(SyncManager manager, byte[] result) {
        SQLiteDatabase db = application.getDB();
        db.beginTransaction();
        try {
            DocumentFileStorage documentFileStorage = new DocumentFileStorage(application);
            String documentPath = documentFileStorage.storeFile(result, documentId);
            // A null path means the bytes could not be stored; the row keeps its previous path.
            if (documentPath == null) {
                manager.showMessage(R.string.error_occurred, R.string.could_not_load_document);
            } else {
                DocumentStorage documentStorage = new DocumentStorage(db);
                documentStorage.setDocumentPath(documentId, documentPath);
            }
            // This is marked successful on both branches; on the error branch no row was changed,
            // so the commit has nothing to write.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean runSync(SyncManager manager) {
        manager.getDocument(application.getProjectId(), documentId, this);
        return true;
    }

    @Override
    public String getMessage() {
        // This is fixed text, not a string resource as in the other requesters.
        return "Lade herunter...";
    }
}
