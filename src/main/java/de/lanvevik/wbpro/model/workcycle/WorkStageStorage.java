/*
 * Parses work-stage JSON with Gson and saves each stage's id and title into WORKSTAGES, replacing
 * every existing row. WorkPackageStorageManager later joins this table through the package-stage
 * links to list a package's stages by title.
 */
package de.lanvevik.wbpro.model.workcycle;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

public class WorkStageStorage {

    static final String TABLE = "WORKSTAGES";
    static final String ID = "_id";
    static final String TITLE = "TITLE";

    private static final String SQL_CREATE_TABLE_WORKSTAGES =
            "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            ID + " INTEGER PRIMARY KEY," +
            TITLE + " TEXT" +
            ");";

    private SQLiteDatabase db;

    public void onCreateDatabase() {
        this.db.execSQL(SQL_CREATE_TABLE_WORKSTAGES);
    }

    public WorkStageStorage(SQLiteDatabase database) {
        this.db = database;
    }

    public WorkStage[] storeWorkStages(JsonArray entries) {
        // Every row is deleted first, so the table ends up holding exactly the given entries. If
        // ids repeat, CONFLICT_REPLACE on the INTEGER primary key keeps the last one.
        db.delete(TABLE, null, null);
        Gson gson = new Gson();
        // The parsed array is also returned, although storeWorkCycleContent does not use it.
        WorkStage[] workStages = gson.fromJson(entries, WorkStage[].class);
        for (WorkStage workStage : workStages) {
            storeWorkStage(workStage);
        }
        return workStages;
    }

    private void storeWorkStage(WorkStage workStage) {
        ContentValues values = new ContentValues();
        values.put(ID, workStage.getId());
        values.put(TITLE, workStage.getTitle());
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
