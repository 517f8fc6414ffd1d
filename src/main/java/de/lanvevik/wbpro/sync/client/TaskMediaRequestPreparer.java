/*
 * Reads the list of remote media ids from the database and queues one TaskMediaLoader per id, each
 * with a progress message of the form "n of total". It sends no request of its own.
 */
package de.lanvevik.wbpro.sync.client;

import android.database.sqlite.SQLiteDatabase;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.media.MediaStorage;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

import java.util.ArrayList;
import java.util.List;

public class TaskMediaRequestPreparer implements SyncRequester {
    private WBProApplication application;

    private final MediaStorage mediaStorage;
    private final String loadProgressMessageFormat;


    public TaskMediaRequestPreparer(WBProApplication application) {
        this.application = application;
        SQLiteDatabase db = this.application.getDB();
        mediaStorage = new MediaStorage(db);
        loadProgressMessageFormat = application.getString(R.string.loading_media_arg1_arg2_fmt);
    }

    @Override
    public boolean runSync(SyncManager manager) {
        manager.addToQueue(createMediaRequesters());
        // Returns false, like TaskMediaPostPreparer, after queueing all loaders in one call.
        return false;
    }

    private List<SyncRequester> createMediaRequesters() {
        List<SyncRequester> mediaRequesters = new ArrayList<SyncRequester>();
        // Read at runSync time, so ids stored before this step runs are included.
        final List<String> remoteMediaIds = mediaStorage.getRemoteMediaIds();
        final int medias = remoteMediaIds.size();
        for(int i = 0; i < medias; i++) {
            // The loop index is zero-based, hence i + 1: for two ids the messages use (1,2) and
            // (2,2). An empty list queues nothing.
            String progressMessage = String.format(loadProgressMessageFormat, i + 1, medias);
            mediaRequesters.add(new TaskMediaLoader(application, remoteMediaIds.get(i), progressMessage));
        }
        return mediaRequesters;
    }

    @Override
    public String getMessage() {
        return application.getString(R.string.aggregate_mediaids);
    }
}
