/*
 * Stores work packages parsed from JSON in WORKPACKAGES and reads a single package back by id.
 * Dates are saved as normalized longs so that WorkCycleStorageManager can compare them with a
 * normalized query date. storeWorkPackages replaces the whole table and returns the parsed array,
 * which the caller then uses to build the package-stage links.
 */
package de.lanvevik.wbpro.model.workcycle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.Date;

public class WorkPackageStorage {

    static final String TABLE = "WORKPACKAGES";
    static final String ID = "_id";
    static final String NAME = "NAME";
    static final String START = "START";
    static final String END = "END";
    private static final String MAINTENANCEGROUP = "MAINTENANCEGROUP";
    private static final String COMPANY = "COMPANY";

    private static final String SQL_CREATE_TABLE_WORKPACKAGES =
            "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            ID + " INTEGER PRIMARY KEY," +
            NAME + " TEXT," +
            START + " INTEGER," +
            END + " INTEGER," +
            MAINTENANCEGROUP + " TEXT," +
            COMPANY + " TEXT" +
            ");";

    /**
     * The order of TOKENS fixes the cursor indices 0 to 5 that createWorkPackageFromFullCursor
     * reads, so the two must change together.
     */
    private static final String[] TOKENS = new String[] {ID, NAME, START, END, MAINTENANCEGROUP, COMPANY};

    private SQLiteDatabase db;
    private DateNormalizer dateNormalizer = new DateNormalizer();

    public void onCreateDatabase() {
        this.db.execSQL(SQL_CREATE_TABLE_WORKPACKAGES);
    }

    public WorkPackageStorage(SQLiteDatabase database) {
        this.db = database;
    }

    /**
     * Every row is deleted first, so the table ends up holding exactly the given entries. If ids
     * repeat, CONFLICT_REPLACE keeps the last one.
     */
    public WorkPackage[] storeWorkPackages(JsonArray entries) {
        db.delete(TABLE, null, null);
        Gson gson = new Gson();
        WorkPackage[] workPackages = gson.fromJson(entries, WorkPackage[].class);
        for (WorkPackage workPackage : workPackages) {
            storeWorkPackage(workPackage);
        }
        return workPackages;
    }

    private void storeWorkPackage(WorkPackage workPackage) {
        ContentValues values = new ContentValues();
        values.put(ID, workPackage.getId());
        values.put(NAME, workPackage.getName());
        // START is normalized with argument 1 and END with argument 23. WorkCycleStorageManager
        // matches a date normalized with argument 12 against START <= date <= END.
        values.put(START, dateNormalizer.normalizeDate(workPackage.getStart(), 1));
        values.put(END, dateNormalizer.normalizeDate(workPackage.getEnd(), 23));
        values.put(MAINTENANCEGROUP, workPackage.getMaintenanceGroup());
        values.put(COMPANY, workPackage.getCompany());
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when no row has the id. The finally block closes the cursor on both paths,
     * including the early return.
     */
    public WorkPackage getWorkPackage(long workPackageId) {
        String query = "SELECT " + TextUtils.join(", ", TOKENS) + " FROM " + TABLE + " WHERE " + ID + "=?";
        String[] values = new String[] { String.valueOf(workPackageId) };
        Cursor cursor = db.rawQuery(query, values);
        try {
            if (cursor.moveToFirst()) {
                return createWorkPackageFromFullCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        return  null;
    }

    private WorkPackage createWorkPackageFromFullCursor(Cursor cursor) {
        // Column indices follow TOKENS. Both dates are rebuilt from the stored longs, and
        // workStageIds is left null.
        return new WorkPackage()
            .setId(cursor.getInt(0))
            .setName(cursor.getString(1))
            .setStart(new Date(cursor.getLong(2)))
            .setEnd(new Date(cursor.getLong(3)))
            .setMaintenanceGroup(cursor.getString(4))
            .setCompany(cursor.getString(5));
    }
}
