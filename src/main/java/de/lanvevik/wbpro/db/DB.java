/*
 * Opens the app's SQLite database file wbpro.db and can empty it. On the first open,
 * SQLiteOpenHelper calls onCreate, where each storage class creates its own tables.
 * deleteFromAllTables removes all rows but keeps the schema, so onCreate does not run again after
 * a logout.
 */
package de.lanvevik.wbpro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.lanvevik.wbpro.StateStorage;
import de.lanvevik.wbpro.model.datarecord.DataRecordStorage;
import de.lanvevik.wbpro.model.document.DocumentStorage;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.model.media.MediaRefStorage;
import de.lanvevik.wbpro.model.media.MediaStorage;
import de.lanvevik.wbpro.model.task.TaskStorage;
import de.lanvevik.wbpro.model.workcycle.WorkCyclePackageStorage;
import de.lanvevik.wbpro.model.workcycle.WorkCycleStorage;
import de.lanvevik.wbpro.model.workcycle.WorkCycleTreeIndexStorage;
import de.lanvevik.wbpro.model.workcycle.WorkPackageStageStorage;
import de.lanvevik.wbpro.model.workcycle.WorkPackageStorage;
import de.lanvevik.wbpro.model.workcycle.WorkStageStorage;

public class DB extends SQLiteOpenHelper {

    private static final String DB_FILE_NAME = "wbpro.db";
    /**
     * Schema version 1. Raising it makes the helper call onUpgrade, which does nothing here, so
     * existing tables would stay as they are.
     */
    private static final int VERSION = 1;

    public DB(Context context) {
        super(context, DB_FILE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each storage class adds its tables through the same connection, inside the transaction
        // that SQLiteOpenHelper wraps around onCreate.
        new StateStorage(db).onCreateDatabase();
        new ElementStorage(db).onCreateDatabase();
        new TaskStorage(db).onCreateDatabase();
        new MediaStorage(db).onCreateDatabase();
        new MediaRefStorage(db).onCreateDatabase();
        new DataRecordStorage(db).onCreateDatabase();
        new WorkCycleStorage(db).onCreateDatabase();
        new WorkPackageStorage(db).onCreateDatabase();
        new WorkStageStorage(db).onCreateDatabase();
        new WorkCyclePackageStorage(db).onCreateDatabase();
        new WorkPackageStageStorage(db).onCreateDatabase();
        new WorkCycleTreeIndexStorage(db).onCreateDatabase();
        new DocumentStorage(db).onCreateDatabase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // keine Migrationen vorhanden
    }

    /**
     * Löscht alle Daten aus der DB
     */
    public void deleteFromAllTables(SQLiteDatabase db) {
        // Lists every table in sqlite_master and deletes all rows from each one. The table names
        // come from SQLite itself, and the tables themselves are kept.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext()) {
            db.execSQL("DELETE FROM " + cursor.getString(0));
        }
        cursor.close();
    }
}
