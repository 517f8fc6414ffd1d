/*
 * Fetches the project's work cycles and stores the returned JSON object through
 * WorkCycleStorageManager inside a single database transaction.
 */
package de.lanvevik.wbpro.sync.client;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.workcycle.WorkCycleStorageManager;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.type.StringSyncResponseCallback;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

public class WorkCycleRequester extends StringSyncResponseCallback implements SyncRequester {
    
    private WBProApplication application;

    public WorkCycleRequester(WBProApplication application) {
        this.application = application;
    }

    @Override
    public void onSyncSuccessful(SyncManager manager, String result) {
        JsonParser jsonParser = new JsonParser();
        // The cast requires a JSON object at the top level; parsing happens before the transaction
        // opens, so a reply that can't be parsed or isn't an object fails before the database is
        // touched.
        JsonObject workCycleJSON = (JsonObject)jsonParser.parse(result);
        SQLiteDatabase db = application.getDB();
        db.beginTransaction();
        try {
            WorkCycleStorageManager workCycleStorageManager = new WorkCycleStorageManager(db);
            workCycleStorageManager.storeWorkCycleContent(workCycleJSON);
            // If storing throws, this line is skipped and endTransaction rolls back everything the
            // storage manager wrote.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean runSync(SyncManager manager) {
        manager.getWorkCycles(application.getProjectId(), this);
        // Always true; the storing happens in the callback.
        return true;
    }

    @Override
    public String getMessage() {
        return application.getString(R.string.synchronize_workcycles);
    }
}
