/*
 * Downloads one remote media item by its id, saves the bytes as a picture through PictureStore and
 * records the local file path for that id. TaskMediaRequestPreparer creates it with a ready-made
 * "n of total" progress message.
 */
package de.lanvevik.wbpro.sync.client;

import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.media.MediaStorage;
import de.lanvevik.wbpro.model.media.PictureStore;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.type.ByteSyncResponseCallback;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

import java.io.File;

public class TaskMediaLoader extends ByteSyncResponseCallback implements SyncRequester {
    private final WBProApplication application;
    private final String remoteMediaId;
    private String progressMessage;

    public TaskMediaLoader(WBProApplication application, String remoteMediaId, String progressMessage) {
        this.application = application;
        this.remoteMediaId = remoteMediaId;
        this.progressMessage = progressMessage;
    }

    @Override
    public boolean runSync(SyncManager manager) {
        manager.getMedias(application.getProjectId(), remoteMediaId, this);
        return true;
    }

    @Override
    public String getMessage() {
        return progressMessage;
    }

    @Override
    public void onSyncSuccessful(SyncManager manager, byte[] result) {
        PictureStore pictureStore = new PictureStore(application);
        // The path is recorded only if a file came back and exists on disk; otherwise the media
        // row is left untouched.
        File picture = pictureStore.storeBitmap(result, remoteMediaId);
        if (picture != null && picture.exists()) {
            MediaStorage mediaStorage = new MediaStorage(application.getDB());
            mediaStorage.storeRemoteMediaPath(remoteMediaId, picture.getAbsolutePath());
        }
    }

    @Override
    public boolean continueOnFailedSync() {
        // Answers true, as TaskMediaPoster does; the other requesters shown don't override this.
        return true;
    }
}
