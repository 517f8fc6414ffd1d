/*
 * Uploads the data records created since the last sync and stores the records the server sends
 * back. The cutoff date is captured once at construction, so the request uses the moment the run
 * was set up even if the application's last-sync value changes during the run. When records come
 * back, the media ids they reference are stored as references and registered as remote media ids,
 * which the media request step reads when it runs.
 */
package de.lanvevik.wbpro.sync.client;

import android.database.sqlite.SQLiteDatabase;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.datarecord.DataRecord;
import de.lanvevik.wbpro.model.datarecord.DataRecordStorage;
import de.lanvevik.wbpro.model.media.MediaRefStorage;
import de.lanvevik.wbpro.model.media.MediaStorage;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.type.StringSyncResponseCallback;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

import java.util.Date;
import java.util.Set;

public class DataRecordSynchronizer extends StringSyncResponseCallback implements SyncRequester {

    private WBProApplication application;
    /**
     * Read from the application when the object is built in SyncTrigger.run, not when runSync
     * executes.
     */
    private final Date lastSync;

    public DataRecordSynchronizer(WBProApplication application) {
        this.application = application;
        this.lastSync = application.getLastSync();
    }

    @Override
    public boolean runSync(SyncManager manager) {
        String projectId = application.getProjectId();
        SQLiteDatabase db = application.getDB();
        DataRecordStorage dataRecordStorage = new DataRecordStorage(db);
        // A serialized string of the local records created after lastSync, sent as-is together
        // with the project id.
        String newDataRecords = dataRecordStorage.getDataRecordsCreatedAfterAsString(lastSync);
        manager.synchronizeDataRecords(projectId, lastSync, newDataRecords, this);
        return true;
    }

    @Override
    public String getMessage() {
        return application.getString(R.string.updating_datarecords);
    }

    @Override
    public void onSyncSuccessful(SyncManager manager, String result) {
        SQLiteDatabase db = application.getDB();
        DataRecordStorage dataRecordStorage = new DataRecordStorage(db);
        DataRecord[] syncedDataRecords = dataRecordStorage.storeDataRecords(result);
        // An empty reply skips the media bookkeeping entirely.
        if (syncedDataRecords.length > 0) {
            MediaRefStorage mediaRefStorage = new MediaRefStorage(db);
            Set<String> mediaIds = mediaRefStorage.storeMediaIdsForDataRecords(syncedDataRecords);
            MediaStorage mediaStorage = new MediaStorage(db);
            mediaStorage.storeRemoteMediaIds(mediaIds);
        }
    }
}
