/*
 * Performs the database side of a defect elimination for one task, always working on that task's
 * open data record from DataRecordStorage. Notes and picture ids accumulate in the record; each
 * picture id is also registered as local media and as a media reference of the record, and
 * removals clear all three. Finishing stamps the task and the record with one timestamp and
 * CONTROL_DEFECT status inside one transaction. Cancelling removes the pictures and deletes the
 * open records of the task.
 */
package de.lanvevik.wbpro.ui.defects.elimination;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.lanvevik.wbpro.StateStorage;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.datarecord.DataRecord;
import de.lanvevik.wbpro.model.datarecord.DataRecordStorage;
import de.lanvevik.wbpro.model.media.MediaRefStorage;
import de.lanvevik.wbpro.model.media.MediaStorage;
import de.lanvevik.wbpro.model.media.PictureStore;
import de.lanvevik.wbpro.model.task.Status;
import de.lanvevik.wbpro.model.task.Task;
import de.lanvevik.wbpro.model.task.TaskStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DefectEliminator {

    private SQLiteDatabase db;
    private String userName;
    private DataRecordStorage dataRecordStorage;
    private PictureStore pictureStore;

    public DefectEliminator(WBProApplication application) {
        this.db = application.getDB();
        // The user name is read once, so every record this instance finishes carries the name
        // stored at construction.
        this.userName = new StateStorage(db).getUserName();
        this.dataRecordStorage = new DataRecordStorage(db);
        this.pictureStore = new PictureStore(application);
    }

    public DataRecord storeEliminationNotes(String taskId, String notes) {
        DataRecord dataRecord = dataRecordStorage.getOpenDataRecordForTask(taskId);
        // Creates the record on first use with a random id and the task id; in both cases the
        // description is replaced and the record saved, for example with an empty string on first
        // load.
        if (dataRecord == null) {
            // create new dataRecord object
            dataRecord = new DataRecord()
                    .setId(UUID.randomUUID().toString())
                    .setTaskId(taskId);
        }
        dataRecord.setDescription(notes);
        dataRecordStorage.storeDataRecord(dataRecord);
        return dataRecord;
    }

    public void addImageId(String taskId, String imageId, String filePath) {
        // The record update, local media entry and media reference share one transaction, so a
        // failure rolls back all three.
        db.beginTransaction();
        try {
            DataRecord dataRecord = dataRecordStorage.getOpenDataRecordForTask(taskId);
            dataRecord.getImages().add(imageId);
            dataRecordStorage.storeDataRecord(dataRecord);

            // store local media
            new MediaStorage(db).storeLocalMediaId(imageId, filePath);

            // store reference
            new MediaRefStorage(db).storeReferencedMediaId(dataRecord.getId(), imageId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<String> removeAllLocalImageIds(String taskId) {
        List<String> imageIds = new ArrayList<>();
        db.beginTransaction();
        try {
            DataRecord dataRecord = dataRecordStorage.getOpenDataRecordForTask(taskId);
            JsonArray images = dataRecord.getImages();
            for(JsonElement imageIdElement : images) {
                imageIds.add(imageIdElement.getAsString());
            }
            // Empties the record's own image array in place, so storing the record persists the
            // removal; the ids were copied out beforehand.
            while (images.size() > 0) {
                images.remove(0);
            }
            dataRecordStorage.storeDataRecord(dataRecord);
            // delete local media
            new MediaStorage(db).deleteMedias(imageIds);
            // delete references
            new MediaRefStorage(db).deleteMediaRefs(Arrays.asList(dataRecord.getId()));
            db.setTransactionSuccessful();
        } catch(Exception e){
            // On any exception the transaction ends without success and the list is emptied, so
            // callers delete no picture files.
            imageIds.clear();
        } finally {
            db.endTransaction();
        }
        return imageIds;
    }

    public void setDefectEliminated(String taskId, String notes) {
        db.beginTransaction();
        try {
            // One Date is shared so the task's recordedAt and the record's createdAt hold the same
            // instant.
            Date date = new Date();
            Task task = setDefectEliminated(taskId, date);
            finishDataRecord(date, task, notes);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void finishDataRecord(Date date, Task task, String notes) {
        DataRecord dataRecord = dataRecordStorage.getOpenDataRecordForTask(task.getId());
        dataRecord
                .setCreatedAt(date)
                .setCreatedBy(userName)
                .setDescription(notes)
                .setUserName(userName)
                .setProjectId(task.getProjectId())
                .setStatus(Status.CONTROL_DEFECT);
        JsonObject firstLastName = new JsonObject();
        // The author object takes the task's maintenance group as firstName and its company as
        // lastName.
        firstLastName.addProperty("firstName", task.getMaintenanceGroup());
        firstLastName.addProperty("lastName", task.getCompany());
        dataRecord.getProperties().add("author", firstLastName);
        dataRecordStorage.storeDataRecord(dataRecord);
    }

    private Task setDefectEliminated(String taskId, Date date) {
        TaskStorage taskStorage = new TaskStorage(db);
        Task task = taskStorage.findTask(taskId);
        task.setRecordedAt(date).setStatus(Status.CONTROL_DEFECT);
        taskStorage.storeTask(task);
        return task;
    }

    public boolean hasPicture(String taskId) {
        // Reads the stored record, so only pictures already added through addImageId count.
        return dataRecordStorage.getOpenDataRecordForTask(taskId).getImages().size() > 0;
    }

    /**
     * returns the task id for which defect has not yet been fixed
     *
     * @return taskId
     */
    public String getUnfinishedEliminationTaskId() {
        return dataRecordStorage.findTaskIdForDataRecordWithoutState();
    }

    /**
     * cancels the defect elimination
     */
    public void cancelDefectElimination(String taskId) {
        db.beginTransaction();
        try {
            // delete local files
            List<String> imageIds = removeAllLocalImageIds(taskId);
            pictureStore.deletePictureFiles(imageIds);

            // trigger deletion of data record in database
            dataRecordStorage.deleteOpenDataRecordsForTask(taskId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public DataRecord getOpenDataRecordForTask(String taskId) {
        return dataRecordStorage.getOpenDataRecordForTask(taskId);
    }
}
