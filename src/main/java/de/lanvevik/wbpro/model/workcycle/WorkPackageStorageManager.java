/*
 * Lists the stages of one work package, in their stored order, through the package-stage link
 * table. The id column keeps the name _id, which Android's CursorAdapter expects, and the title
 * column is renamed to a name the caller chooses.
 */
package de.lanvevik.wbpro.model.workcycle;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class WorkPackageStorageManager {

    private SQLiteDatabase db;

    public WorkPackageStorageManager(SQLiteDatabase database) {
        this.db = database;
    }

    public Cursor getWorkStages(int workPackageId, String displayNameColumnName) {
        String query =
            "SELECT S." + WorkStageStorage.ID +
            ", S." + WorkStageStorage.TITLE + " AS " + displayNameColumnName +
            " FROM " + WorkStageStorage.TABLE + " S JOIN " + WorkPackageStageStorage.TABLE +
                " PS ON S." + WorkStageStorage.ID + "=PS." + WorkPackageStageStorage.STAGEID +
                " WHERE PS." + WorkPackageStageStorage.PACKAGEID + "=?" +
            " ORDER BY PS." + WorkPackageStageStorage.RELATIVE_SORT;
        String[] values = new String[] { String.valueOf(workPackageId) };
        // The caller owns the returned cursor and must close it. A package with no links gives an
        // empty cursor.
        return db.rawQuery(query, values);
    }
}
