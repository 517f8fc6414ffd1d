/*
 * Indexes element tree positions to the work-cycle ids attached there, so that a whole subtree's
 * cycles come from one range query. storeWorkCycleTreeIndices rebuilds the table from each
 * element's "workCycles" and "treeIndex" properties. getWorkCycleIds returns the distinct ids
 * whose tree index falls in an inclusive range. WorkCycleStorageManager calls it with an element's
 * own index and its last descendant's index.
 */
package de.lanvevik.wbpro.model.workcycle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.lanvevik.wbpro.model.element.Element;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class WorkCycleTreeIndexStorage {

    private static final String TABLE = "WORKCYCLE_TREEINDICES";
    private static final String TREEINDEX = "TREEINDEX";
    private static final String CYCLEID = "CYCLEID";

    /**
     * The table has no key, so every insert adds a row. Duplicate pairs stay in the table and are
     * merged only by the Set when they are read.
     */
    private static final String SQL_CREATE_TABLE_WORKCYCLE_TREEINDICES =
            "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            TREEINDEX + " INTEGER, " +
            CYCLEID  + " TEXT" +
            ");";

    private SQLiteDatabase db;

    public void onCreateDatabase() {
        this.db.execSQL(SQL_CREATE_TABLE_WORKCYCLE_TREEINDICES);
    }

    public WorkCycleTreeIndexStorage(SQLiteDatabase database) {
        this.db = database;
    }

    /**
     * The table is cleared first. Elements without "workCycles" add nothing. An element that has
     * it must also carry "treeIndex", or get returns null and getAsInt throws.
     */
    public void storeWorkCycleTreeIndices(Element[] elements) {
        db.delete(TABLE, null, null);
        for (Element element : elements) {
            JsonObject properties = element.getProperties();
            if (properties.has("workCycles")) {
                JsonArray workCycles = properties.get("workCycles").getAsJsonArray();
                int treeIndex = properties.get("treeIndex").getAsInt();
                storeWorkCycleTreeIndices(treeIndex, workCycles);
            }
        }
    }

    private void storeWorkCycleTreeIndices(int treeIndex, JsonArray workCycles) {
        // TREEINDEX is set once and CYCLEID is overwritten for each id, so index 5 with two ids
        // gives two rows sharing index 5.
        ContentValues values = new ContentValues();
        values.put(TREEINDEX, treeIndex);

        for (JsonElement workCycle : workCycles) {
            values.put(CYCLEID, workCycle.getAsString());
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Both bounds are inclusive, so 10 and 14 collect the ids at indices 10 through 14. The bounds
     * are bound as text, but SQLite applies the column's INTEGER affinity, so they compare as
     * numbers.
     */
    public Collection<String> getWorkCycleIds(int treeIndex, int lastDescendantTreeIndex) {
        Set<String> workCycleIds = new HashSet<>();
        String[] values = new String[]{ String.valueOf(treeIndex), String.valueOf(lastDescendantTreeIndex) };
        String query = "SELECT " + CYCLEID + " FROM " + TABLE +
                            " WHERE ?<=" + TREEINDEX + " AND " + TREEINDEX + "<=?";
        Cursor cursor = db.rawQuery(query, values);
        // The finally block closes the cursor even if reading throws.
        try {
            while (cursor.moveToNext()) {
                workCycleIds.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return workCycleIds;
    }
}
