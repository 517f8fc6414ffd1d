/*
 * Turns every media row returned by getLocalMedias into its own TaskMediaPoster and adds all of
 * them to the manager's queue in one call. Each poster gets a progress message numbered in cursor
 * order, the local raw file path to upload and the stored file name.
 */
package de.lanvevik.wbpro.sync.client;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.media.MediaStorage;
import de.lanvevik.wbpro.model.media.PictureStore;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

import java.util.ArrayList;
import java.util.List;

public class TaskMediaPostPreparer implements SyncRequester {
    private final WBProApplication application;
    
    /**
     * The storage helpers and the message format are created once here, using the database
     * available at construction.
     */
    private final MediaStorage mediaStorage;
    private final PictureStore pictureStore;
    private final String postProgressMessageFormat;


    public TaskMediaPostPreparer(WBProApplication application) {
        this.application = application;
        SQLiteDatabase db = application.getDB();
        mediaStorage = new MediaStorage(db);
        pictureStore = new PictureStore(application);
        postProgressMessageFormat = application.getString(R.string.loading_media_arg1_arg2_fmt);
    }

    @Override
    public boolean runSync(SyncManager manager) {
        manager.addToQueue(createMediaPosters());
        // Returns false, whereas the requesters that send a request themselves return true.
        return false;
    }

    private List<SyncRequester> createMediaPosters() {
        List<SyncRequester> mediaRequesters = new ArrayList<SyncRequester>();
        final Cursor localMedias = mediaStorage.getLocalMedias();
        // The total is taken before iterating so that each message can show "index of total".
        final int medias = localMedias.getCount();
        int mediaIndex = 0;
        try {
            while(localMedias.moveToNext()) {
                // The pre-increment makes numbering start at 1: with 3 rows the messages are
                // formatted with (1,3), (2,3) and (3,3).
                String progressMessage = String.format(postProgressMessageFormat, ++mediaIndex, medias);
                // Column 0 is read as the media id and column 1 as the file name, so
                // getLocalMedias must return them in that order.
                String mediaId = localMedias.getString(0);
                String fileName = localMedias.getString(1);

                String localRawFileName = pictureStore.getLocalRawFileName(fileName);
                mediaRequesters.add(new TaskMediaPoster(application, mediaId, localRawFileName, fileName, progressMessage));
            }
        } finally {
            // Closed in finally so the cursor is released even if building a poster throws.
            localMedias.close();
        }
        return mediaRequesters;
    }

    @Override
    public String getMessage() {
        return application.getString(R.string.aggregate_mediaids);
    }
}
