/*
 * Asks the server for the project overview and compares its version with the version stored on the
 * local root element. A ProjectDetailLoader is added to the queue only when the server version is
 * higher, so the full structure is downloaded only when it has changed.
 */
package de.lanvevik.wbpro.sync.client;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.element.ElementProperties;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.type.StringSyncResponseCallback;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

public class ProjectOverviewLoader extends StringSyncResponseCallback implements SyncRequester {

    private WBProApplication application;

    public ProjectOverviewLoader(WBProApplication application) {
        this.application = application;
    }

    @Override
    public boolean runSync(SyncManager manager) {
        manager.getProjectOverview(application.getProjectId(), this);
        return true;
    }

    @Override
    public String getMessage() {
        return application.getString(R.string.check_project_version);
    }

    @Override
    public void onSyncSuccessful(SyncManager manager, String result) {
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonElement = jsonParser.parse(result);
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        JsonObject properties = jsonObject.get("properties").getAsJsonObject();
        // The reply must be a JSON object with properties.version; if a key is missing or the
        // shape differs, these lines throw.
        int currentVersion = properties.get("version").getAsInt();
        SQLiteDatabase db = application.getDB();
        ElementStorage elements = new ElementStorage(db);
        ElementProperties elementProperties = elements.getRootElement();
        // 0 stands for "no local structure yet", so any positive server version triggers a full
        // load.
        int localVersion = 0;
        if (elementProperties != null) {
            localVersion = elementProperties.getProperties().get("version").getAsInt();
        }
        // Example: server 7 and local 7 queue nothing; server 8 and local 7 queue the detail
        // loader; server 3 with no root element gives 3 > 0, so it is queued. A lower server
        // version never triggers a reload.
        if (currentVersion > localVersion) {
            manager.addToQueue(new ProjectDetailLoader(application));
        }
    }
}
