/*
 * Maintains the link table between work packages and their work stages. storeWorkPackageStage
 * wipes the table and writes one row per package and stage pair, with RELSORT holding the stage's
 * position in that package. WorkPackageStorageManager joins on STAGEID, filters by PACKAGEID and
 * orders by RELSORT. onCreateDatabase must have created the table first.
 */
package de.lanvevik.wbpro.model.workcycle;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class WorkPackageStageStorage {

    static final String TABLE = "WORKPACKAGESTAGES";

    private static final String ID = "_id";
    static final String PACKAGEID = "PACKAGEID";
    static final String STAGEID = "STAGEID";
    static final String RELATIVE_SORT = "RELSORT";

    private static final String SQL_CREATE_TABLE_WORKPACKAGESTAGES =
            "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            ID + " TEXT PRIMARY KEY, " +
            PACKAGEID + " INTEGER, " +
            STAGEID + " INTEGER, " +
            RELATIVE_SORT + " INTEGER" +
            ");";

    private SQLiteDatabase db;

    public void onCreateDatabase() {
        this.db.execSQL(SQL_CREATE_TABLE_WORKPACKAGESTAGES);
    }

    public WorkPackageStageStorage(SQLiteDatabase database) {
        this.db = database;
    }

    public void storeWorkPackageStage(WorkPackage[] workPackages) {
        db.delete(TABLE, null, null);
        // One ContentValues is reused for every row. Each insert overwrites PACKAGEID, STAGEID and
        // RELSORT, so no value carries over from an earlier row.
        ContentValues values = new ContentValues();
        for (WorkPackage workPackage : workPackages) {
            values.put(PACKAGEID, workPackage.getId());
            int[] stageIds = workPackage.getWorkStageIds();
            // The counter restarts for each package. For example, stage ids [4, 9, 2] get RELSORT
            // 1, 2 and 3. workStageIds must be non-null, or the loop throws.
            int index = 1;
            for (int stageId : stageIds) {
                values.put(STAGEID, stageId);
                values.put(RELATIVE_SORT, index++);
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }
}
