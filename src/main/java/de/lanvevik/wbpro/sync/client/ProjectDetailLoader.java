/*
 * Downloads the full project structure, stores it, rebuilds the work cycle tree indices from the
 * stored elements and makes the localized root element the application's current element.
 * SyncTrigger queues it directly on a forced reload, and ProjectOverviewLoader queues it when the
 * server's version is newer.
 */
package de.lanvevik.wbpro.sync.client;

import android.database.sqlite.SQLiteDatabase;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.localization.LocalizedElement;
import de.lanvevik.wbpro.localization.LocalizedElementFactory;
import de.lanvevik.wbpro.model.element.Element;
import de.lanvevik.wbpro.model.element.ElementProperties;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.model.workcycle.WorkCycleTreeIndexStorage;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.type.StringSyncResponseCallback;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

import org.json.JSONException;

public class ProjectDetailLoader extends StringSyncResponseCallback implements SyncRequester {

    private final WBProApplication application;

    public ProjectDetailLoader(WBProApplication application) {
        this.application = application;
    }

    @Override
    public void onSyncSuccessful(SyncManager manager, String result) {
        SQLiteDatabase db = application.getDB();
        try {
            ElementStorage elementStorage = new ElementStorage(db);
            // Returns the elements that were stored; they are the input for the tree index rebuild
            // that follows.
            Element[] syncedElements = elementStorage.storeProject(result);
            WorkCycleTreeIndexStorage workCycleTreeIndexStorage = new WorkCycleTreeIndexStorage(db);
            workCycleTreeIndexStorage.storeWorkCycleTreeIndices(syncedElements);
            // The root is read back from storage after the store, so the current element reflects
            // the new structure.
            ElementProperties rootElement = elementStorage.getRootElement();
            LocalizedElement localizedElement = new LocalizedElementFactory(elementStorage).create(rootElement);
            application.setCurrentElement(localizedElement);
        } catch (JSONException e) {
            e.printStackTrace();
            manager.showToast(R.string.error_occurred);
        }
    }

    @Override
    public boolean runSync(SyncManager manager) {
        manager.getProjectDetails(application.getProjectId(), this);
        return true;
    }

    @Override
    public String getMessage() {
        return application.getString(R.string.updating_project_structure);
    }
}
