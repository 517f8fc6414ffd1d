/*
 * Sends the tasks completed since the last sync together with the local project version, then
 * applies the server's task list to local storage. Each returned task goes into a delete set or a
 * store set according to its status and tree index; tasks that match neither are ignored. The
 * delete phase runs first and also removes the tasks' data records and media references, plus any
 * media rows and picture files no longer referenced. The store phase then inserts tasks and
 * registers the media they reference as remote media. Each phase runs in its own transaction.
 */
package de.lanvevik.wbpro.sync.client;

import android.database.sqlite.SQLiteDatabase;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.datarecord.DataRecordStorage;
import de.lanvevik.wbpro.model.element.ElementProperties;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.model.media.MediaRefStorage;
import de.lanvevik.wbpro.model.media.MediaStorage;
import de.lanvevik.wbpro.model.media.PictureStore;
import de.lanvevik.wbpro.model.task.Status;
import de.lanvevik.wbpro.model.task.Task;
import de.lanvevik.wbpro.model.task.TaskStorage;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.type.StringSyncResponseCallback;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class TaskSynchronizer extends StringSyncResponseCallback implements SyncRequester {

    /**
     * Tasks with this status are removed locally.
     */
    private static final EnumSet<Status> taskStatusToDelete = EnumSet.of(Status.DEFECT_ELIMINATED);
    /**
     * Only tasks in these two statuses are kept locally; a task with any other status is neither
     * stored nor deleted.
     */
    private static final EnumSet<Status> taskStatusToStore = EnumSet.of(Status.CONTROL_DEFECT, Status.DEFECTIVE);
    private WBProApplication application;
    /**
     * Captured at construction, as in DataRecordSynchronizer, and used as the cutoff for done
     * tasks.
     */
    private final Date lastSync;
    /**
     * One instance, bound to the database at construction, is shared by the request,
     * deserialization and both phases.
     */
    private TaskStorage taskStorage;

    public TaskSynchronizer(WBProApplication application) {
        this.application = application;
        this.lastSync = application.getLastSync();
        this.taskStorage = new TaskStorage(this.application.getDB());
    }

    @Override
    public void onSyncSuccessful(SyncManager manager, String result) {
        Task[] syncedItems = taskStorage.deserializeTasks(result);
        // The ids go into a HashSet, so an id returned twice is deleted only once.
        Collection<String> tasksToDelete = new HashSet<String>();
        Collection<Task> tasksToStore = new HashSet<Task>();
        for (Task syncedItem : syncedItems) {
            final Status itemStatus = syncedItem.getStatus();
            // Delete is checked first, so a DEFECTIVE task with tree index -1 is deleted, not
            // stored; a tree index of -1 deletes a task whatever its status.
            if (taskStatusToDelete.contains(itemStatus) || (syncedItem.getTreeIndex() == -1)) {
                tasksToDelete.add(syncedItem.getId());
            } else if (taskStatusToStore.contains(itemStatus)) {
                tasksToStore.add(syncedItem);
            }
        }
        // The delete phase runs before the store phase, and each commits separately, so a failure
        // while storing does not undo deletions that are already committed.
        deleteTasks(tasksToDelete);
        storeTasks(tasksToStore);
    }

    private void deleteTasks(Collection<String> tasksToDelete) {
        SQLiteDatabase db = this.application.getDB();
        // With an empty set no transaction is opened and nothing is touched.
        if (!tasksToDelete.isEmpty()) {
            db.beginTransaction();
            try {
                // first, delete tasks
                taskStorage.deleteTasks(tasksToDelete);

                // all media references belonging to deleted tasks must be deleted as well
                DataRecordStorage dataRecordStorage = new DataRecordStorage(db);
                // The ids of the removed data records are returned so that their media refs can be
                // removed too.
                final Collection<String> deletedDataRecordIds = dataRecordStorage.deleteForTaskIds(tasksToDelete);
                // media refs are looked up by the ids of the deleted tasks and their data records
                Collection<String> referencingIdsToDelete = new HashSet<String>(tasksToDelete);
                referencingIdsToDelete.addAll(deletedDataRecordIds);
                MediaRefStorage mediaRefStorage = new MediaRefStorage(db);
                // The now unreferenced media ids drive both the file deletion and the media row
                // deletion.
                final Collection<String> unreferencedMediaIds = mediaRefStorage.deleteMediaRefs(referencingIdsToDelete);
                PictureStore pictureStorage = new PictureStore(application);
                pictureStorage.deletePictureFiles(unreferencedMediaIds);
                MediaStorage mediaStorage = new MediaStorage(db);
                mediaStorage.deleteMedias(unreferencedMediaIds);

                // when all seems to be done, commit changes to storage
                db.setTransactionSuccessful();
            } finally {
                // This runs on success and on exception; without setTransactionSuccessful,
                // endTransaction rolls back every step above.
                db.endTransaction();
            }
        }
    }

    private void storeTasks(Collection<Task> tasksToStore) {
        SQLiteDatabase db = this.application.getDB();
        if (!tasksToStore.isEmpty()) {
            db.beginTransaction();
            try {
                // insert tasks into db
                taskStorage.storeTasks(tasksToStore);

                MediaRefStorage mediaRefStorage = new MediaRefStorage(db);
                // Returns the media ids referenced by the stored tasks; registering them as remote
                // media ids is what TaskMediaRequestPreparer, queued later, reads.
                final Set<String> mediaIds = mediaRefStorage.storeMediaIdsForTasks(tasksToStore);
                MediaStorage mediaStorage = new MediaStorage(db);
                mediaStorage.storeRemoteMediaIds(mediaIds);
                // when all seems to be done, commit changes to storage
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public boolean runSync(SyncManager manager) {
        String projectId = application.getProjectId();
        ElementStorage elementStorage = new ElementStorage(application.getDB());
        ElementProperties rootElement = elementStorage.getRootElement();
        // This is 0 when no local structure exists yet, the same fallback ProjectOverviewLoader
        // uses; otherwise it is the root element's "version" property.
        int version = rootElement == null ? 0 : rootElement.getProperties().get("version").getAsInt();
        String doneTasks = taskStorage.getDoneTasksAsString(lastSync);
        // The version and the done tasks go in the same request; the reply is handled in
        // onSyncSuccessful above.
        manager.synchronizeTasks(projectId, version, lastSync, doneTasks, this);
        return true;
    }

    @Override
    public String getMessage() {
        return application.getString(R.string.updating_task_list);
    }
}
