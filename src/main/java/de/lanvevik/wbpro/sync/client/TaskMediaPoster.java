/*
 * Uploads one local media file for the project and, on a successful reply, marks that media as
 * synchronized. The reply body is not read.
 */
package de.lanvevik.wbpro.sync.client;

import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.media.MediaStorage;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.type.ByteSyncResponseCallback;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

public class TaskMediaPoster extends ByteSyncResponseCallback implements SyncRequester {
    private final WBProApplication application;
    private final String mediaId;
    /**
     * Local path of the raw file to send; fileName is passed alongside it as a separate value.
     */
    private final String mediaPath;
    private final String progressMessage;
    private final String fileName;

    public TaskMediaPoster(WBProApplication application, String mediaId, String mediaPath, String fileName, String progressMessage) {
        this.application = application;
        this.mediaId = mediaId;
        this.mediaPath = mediaPath;
        this.fileName = fileName;
        this.progressMessage = progressMessage;
    }

    @Override
    public boolean runSync(SyncManager manager) {
        manager.postMedia(application.getProjectId(), mediaId, mediaPath, fileName, this);
        return true;
    }

    @Override
    public String getMessage() {
        return progressMessage;
    }

    @Override
    public void onSyncSuccessful(SyncManager manager, byte[] result) {
        MediaStorage mediaStorage = new MediaStorage(application.getDB());
        // Reached only on success, so a failed upload does not mark the media.
        mediaStorage.setMediaSynchronized(mediaId);
    }

    @Override
    public boolean continueOnFailedSync() {
        // Answers true, like TaskMediaLoader.
        return true;
    }
}
