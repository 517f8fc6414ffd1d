/*
 * Parses work-cycle JSON with Gson and saves each cycle's id, name and color into WORKCYCLES. All
 * existing rows are replaced. The parsed array is returned so that the caller can build the
 * cycle-package link table from the same objects.
 */
package de.lanvevik.wbpro.model.workcycle;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

public class WorkCycleStorage {

    static final String TABLE = "WORKCYCLES";
    static final String ID = "_id";
    static final String NAME = "NAME";
    static final String COLOR = "COLOR";

    private static final String SQL_CREATE_TABLE_WORKCYCLES =
            "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            ID + " TEXT PRIMARY KEY," +
            COLOR + " INTEGER," +
            NAME + " TEXT" +
            ");";

    private SQLiteDatabase db;
    private Gson gson;

    public void onCreateDatabase() {
        db.execSQL(SQL_CREATE_TABLE_WORKCYCLES);
    }

    public WorkCycleStorage(SQLiteDatabase db) {
        this.gson = new Gson();
        this.db = db;
    }

    /**
     * Every row is deleted first, so the table ends up holding exactly the given entries. If ids
     * repeat, CONFLICT_REPLACE on the TEXT primary key keeps the last one.
     */
    public WorkCycle[] storeWorkCycles(JsonArray entries) {
        db.delete(TABLE, null, null);
        WorkCycle[] workCycles = gson.fromJson(entries, WorkCycle[].class);
        for (WorkCycle workCycle : workCycles) {
            storeWorkCycle(workCycle);
        }
        return workCycles;
    }

    private void storeWorkCycle(WorkCycle workCycle) {
        ContentValues values = new ContentValues();
        values.put(ID, workCycle.getId());
        values.put(NAME, workCycle.getName());
        // This is the int that ColorAdapter produced from the JSON string, stored in an INTEGER
        // column.
        values.put(COLOR, workCycle.getColor());
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
