/*
 * Maintains the link table between work cycles and their work packages. storeWorkCyclePackages
 * wipes the table and writes one row per cycle and package pair, with RELSORT holding the
 * package's position in that cycle. WorkCycleStorageManager joins on CYCLEID and PACKAGEID and
 * orders by RELSORT. onCreateDatabase must have created the table before anything is stored.
 */
package de.lanvevik.wbpro.model.workcycle;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class WorkCyclePackageStorage {

    static final String TABLE = "WORKCYCLEPACKAGES";

    private static final String ID = "_id";
    static final String CYCLEID = "CYCLEID";
    static final String PACKAGEID = "PACKAGEID";
    static final String RELATIVE_SORT = "RELSORT";

    private static final String SQL_CREATE_TABLE_WORKCYCLEPACKAGES =
            "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            ID + " TEXT PRIMARY KEY, " +
            CYCLEID + " TEXT, " +
            PACKAGEID + " INTEGER, " +
            RELATIVE_SORT + " INTEGER" +
            ");";

    private SQLiteDatabase db;

    public void onCreateDatabase() {
        this.db.execSQL(SQL_CREATE_TABLE_WORKCYCLEPACKAGES);
    }

    public WorkCyclePackageStorage(SQLiteDatabase database) {
        this.db = database;
    }

    public void storeWorkCyclePackages(WorkCycle[] workCycles) {
        db.delete(TABLE, null, null);
        // One ContentValues is reused for every row. Each insert overwrites CYCLEID, PACKAGEID and
        // RELSORT, so no value carries over from an earlier row.
        ContentValues values = new ContentValues();
        for (WorkCycle workCycle : workCycles) {
            values.put(CYCLEID, workCycle.getId());
            int[] workPackageIds = workCycle.getWorkPackageIds();
            // The counter restarts for each cycle. For example, package ids [7, 3] give rows (7,
            // RELSORT 1) and (3, RELSORT 2). workPackageIds must be non-null, or the loop throws.
            int index = 1;
            for (int workPackageId : workPackageIds) {
                values.put(PACKAGEID, workPackageId);
                values.put(RELATIVE_SORT, index++);
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }
}
