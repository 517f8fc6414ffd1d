/*
 * Persists DataRecords in one SQLite table and maps rows back to DataRecord objects. A row with a
 * NULL status counts as an open record: the open-record queries and the open-record delete look
 * for it, while the task history and the bulk JSON import use only records that have a status.
 * Dates are stored as epoch milliseconds, with 0 for none, and images and properties as JSON text.
 * Gson with DateDeserializer turns record arrays to and from JSON. onCreateDatabase must run
 * before the table is queried.
 */
package de.lanvevik.wbpro.model.datarecord;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.lanvevik.wbpro.model.DateDeserializer;
import de.lanvevik.wbpro.model.task.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class DataRecordStorage {

    private static final String TABLE = "DATARECORDS";

    // Fields
    private static final String ID = "_id";
    private static final String PROJECTID = "PROJECTID";
    private static final String TASKID = "TASKID";
    private static final String STATUS = "STATUS";
    private static final String DESCRIPTION = "DESCRIPTION";
    private static final String CREATEDAT = "CREATEDAT";
    private static final String CREATEDBY = "CREATEDBY";
    private static final String USERNAME = "USERNAME";
    private static final String IMAGES = "IMAGES";
    private static final String PROPERTIES = "PROPERTIES";

    /**
     * The order here fixes the cursor column indexes 0 to 9 read in
     * createDataRecordFromFullCursor, so both must change together.
     */
    private static final String[] TOKENS = { ID, PROJECTID, TASKID, STATUS,
            DESCRIPTION, CREATEDAT, CREATEDBY, USERNAME, IMAGES, PROPERTIES };

    /**
     * IF NOT EXISTS lets this run on a database that already has the table. The _id primary key is
     * what storeDataRecord replaces on conflict.
     */
    private static final String SQL_CREATE_TABLE_DATARECORDS = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + ID + " TEXT PRIMARY KEY,"
            + PROJECTID + " TEXT,"
            + TASKID + " TEXT,"
            + STATUS + " TEXT,"
            + DESCRIPTION + " TEXT,"
            + CREATEDAT + " INTEGER,"
            + CREATEDBY + " TEXT,"
            + USERNAME + " TEXT,"
            + IMAGES + " TEXT,"
            + PROPERTIES + " TEXT"
            + ");";

    private SQLiteDatabase db;
    private JsonParser jsonParser;
    /**
     * Uses DateDeserializer so createdAt goes in and out of JSON as a millisecond number, the same
     * form the table uses.
     */
    private Gson gson;

    public DataRecordStorage(SQLiteDatabase db) {
        super();
        this.db = db;

        jsonParser = new JsonParser();
        gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
    }

    public void onCreateDatabase() {
        db.execSQL(SQL_CREATE_TABLE_DATARECORDS);
    }

    /**
     * Only the first matching row is returned, so any further open records for the task are not
     * seen here.
     */
    public DataRecord getOpenDataRecordForTask(String taskId) {
        String sqlStatement = "SELECT " + TextUtils.join(", ", TOKENS) + " FROM " + TABLE + " WHERE " + TASKID + "=? AND " + STATUS + " IS NULL";
        Cursor cursor = db.rawQuery(sqlStatement, new String[] { taskId });
        try {
            if (cursor.moveToFirst()) {
                return createDataRecordFromFullCursor(cursor);
            }

            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * simpleQueryForString yields the first row's TASKID and throws SQLiteDoneException when there
     * are no rows. That exception is turned into null here.
     */
    public String findTaskIdForDataRecordWithoutState() {
        try (SQLiteStatement compiledStatement = db.compileStatement("SELECT " + TASKID + " FROM " + TABLE + " WHERE " + STATUS + " IS NULL")) {
            return compiledStatement.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            // No DataRecord without state found
            return null;
        }
    }

    public List<DataRecord> getDataRecordsForTask(String taskId) {
        List<DataRecord> dataRecords = new ArrayList<DataRecord>();
        // Only finished records are listed, oldest first. A record saved without createdAt has 0
        // here and sorts first.
        String sqlStatement = "SELECT " + TextUtils.join(", ", TOKENS) + " FROM " + TABLE + " WHERE " + TASKID + "=? AND " + STATUS + " IS NOT NULL ORDER BY " + CREATEDAT + " ASC";
        Cursor cursor = db.rawQuery(sqlStatement, new String[] { taskId });
        try {
            while (cursor.moveToNext()) {
                dataRecords.add(createDataRecordFromFullCursor(cursor));
            }
        } finally {
            cursor.close();
        }

        return dataRecords;
    }

    public long getDataRecordCountCreatedAfter(Date after) {
        // A null date becomes 0, so the count covers every record with a set createdAt. Records
        // stored with createdAt 0 are never counted.
        long time = after == null ? 0 : after.getTime();
        try (SQLiteStatement compiledStatement = db.compileStatement("SELECT COUNT(*) FROM " + TABLE + " WHERE " + CREATEDAT + ">" + time)) {
            return compiledStatement.simpleQueryForLong();
        }
    }

    public String getDataRecordsCreatedAfterAsString(Date after) {
        long time = after == null ? 0 : after.getTime();
        // Uses the same filter as getDataRecordCountCreatedAfter, so the number of records here
        // matches that count for the same date.
        String sqlStatement = "SELECT " + TextUtils.join(", ", TOKENS) + " FROM " + TABLE + " WHERE " + CREATEDAT + ">" + time;
        Cursor cursor = db.rawQuery(sqlStatement, null);

        // The array is sized from the cursor count before reading, and one record is filled per
        // row.
        DataRecord[] dataRecords = new DataRecord[cursor.getCount()];
        int index = 0;
        try {
            while (cursor.moveToNext()) {
                dataRecords[index++] = createDataRecordFromFullCursor(cursor);
            }
        } finally {
            cursor.close();
        }

        // Records without a createdAt come out with no createdAt value in the JSON, since they
        // were read back as null.
        return gson.toJson(dataRecords, DataRecord[].class);
    }

    /**
     * Returns the _id values of the removed records, not the task ids. They are collected before
     * the delete because the rows can no longer be read afterwards.
     */
    public Collection<String> deleteForTaskIds(Collection<String> taskIds) {
        Collection<String> deletedIds = new HashSet<String>();
        String[] args = taskIds.toArray(new String[taskIds.size()]);
        // One placeholder per task id; three ids give "?,?,?". The args array binds them in the
        // same order.
        String idString = TextUtils.join(",", Collections.nCopies(taskIds.size(), "?"));

        String sqlStatement = "SELECT " + ID + " FROM " + TABLE + " WHERE " + TASKID + " IN (" + idString + ")";
        Cursor cursor = db.rawQuery(sqlStatement, args);

        try {
            while (cursor.moveToNext()) {
                deletedIds.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }

        // Reuses the same IN clause and arguments, so exactly the rows just listed are deleted.
        db.delete(TABLE, TASKID + " IN (" + idString + ")", args);
        return deletedIds;
    }

    public void deleteOpenDataRecordsForTask(String taskId) {
        db.delete(TABLE, TASKID + "=? AND " + STATUS + " IS NULL", new String[] { taskId });
    }

    /**
     * Records without a status are returned to the caller but not saved, so open records never
     * enter the table through this path.
     */
    public DataRecord[] storeDataRecords(String dataRecordsString) {
        DataRecord[] dataRecords = gson.fromJson(dataRecordsString, DataRecord[].class);
        for (DataRecord dataRecord : dataRecords) {
            if (dataRecord.getStatus() != null) {
                storeDataRecord(dataRecord);
            }
        }

        return dataRecords;
    }

    private DataRecord createDataRecordFromFullCursor(Cursor cursor) {
        DataRecord dataRecord = new DataRecord()
                .setId(cursor.getString(0))
                .setProjectId(cursor.getString(1))
                .setTaskId(cursor.getString(2));

        String statusString = cursor.getString(3);
        // Status.valueOf throws for a stored name that the enum does not contain.
        dataRecord.setStatus(statusString == null ? null : Status.valueOf(statusString))
                .setDescription(cursor.getString(4));

        long createdAtMs = cursor.getLong(5);
        // A 0 column means no creation time, matching the 0 written by storeDataRecord.
        dataRecord.setCreatedAt(createdAtMs == 0 ? null : new Date(createdAtMs))
                .setCreatedBy(cursor.getString(6))
                .setUserName(cursor.getString(7));

        String imagesString = cursor.getString(8);
        // A NULL or empty column becomes "[]", so the parser always gets valid JSON for an array.
        if (TextUtils.isEmpty(imagesString)) {
            imagesString = "[]";
        }

        dataRecord.setImages(jsonParser.parse(imagesString).getAsJsonArray());

        String propertiesString = cursor.getString(9);
        // Same fallback for properties, which gives an empty object.
        if (TextUtils.isEmpty(propertiesString)) {
            propertiesString = "{}";
        }
        dataRecord.setProperties(jsonParser.parse(propertiesString).getAsJsonObject());

        return dataRecord;
    }

    public void storeDataRecord(DataRecord dataRecord) {
        ContentValues cv = new ContentValues();

        cv.put(ID, dataRecord.getId());
        cv.put(PROJECTID, dataRecord.getProjectId());
        cv.put(TASKID, dataRecord.getTaskId());

        Status status = dataRecord.getStatus();
        // Saved by enum name, so valueOf can read it back. Null keeps the record open.
        cv.put(STATUS, (status == null ? null : status.name()));

        cv.put(DESCRIPTION, dataRecord.getDescription());

        Date createdAt = dataRecord.getCreatedAt();
        // A missing date is saved as 0, which the date-range queries then exclude.
        long createdAtMs = createdAt == null ? 0 : createdAt.getTime();
        cv.put(CREATEDAT, createdAtMs);

        cv.put(CREATEDBY, dataRecord.getCreatedBy());

        cv.put(USERNAME, dataRecord.getUserName());

        JsonArray images = dataRecord.getImages();
        String imagesString = images == null ? null : images.toString();
        cv.put(IMAGES, imagesString);

        JsonObject properties = dataRecord.getProperties();
        String propertiesString = properties == null ? null : properties.toString();
        cv.put(PROPERTIES, propertiesString);

        // CONFLICT_REPLACE makes this an upsert. A record with an existing _id replaces the whole
        // stored row.
        db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

}
