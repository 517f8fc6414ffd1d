/*
 * Persists tasks in the SQLite table TASKS, one column per Task field, and reads them back.
 * onCreateDatabase must run before any other query so that the table and its UNIBIN/TREEINDEX
 * index exist. Tasks arrive as a JSON array through deserializeTasks and are written by storeTask
 * or storeTasks, replacing any row with the same id. Full reads select TOKENS in order and rebuild
 * each Task in createTaskFromFullCursor. Tasks in CONTROL_DEFECT state recorded after a date can
 * be counted or exported as JSON, and further helpers return per-element task cursors and SQL
 * count text that combine TASKS with the ELEMENTS table.
 */
package de.lanvevik.wbpro.model.task;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import de.lanvevik.wbpro.model.DateDeserializer;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class TaskStorage {

    /**
     * Built in the constructor with a Date deserializer and shared by deserializeTasks and
     * getDoneTasksAsString.
     */
    private Gson gson;
    /**
     * Turns the stored IMAGES and PROPERTIES text back into JSON trees.
     */
    private final JsonParser jsonParser = new JsonParser();

    /**
     * Primary key holding the task id string; SQLite also keeps a separate integer ROWID, which
     * getTaskIdForRowId maps back to this id.
     */
    private static final String ID = "_id";
    private static final String PROJECTID = "PROJECTID";
    private static final String UNIBIN = "UNIBIN";
    private static final String TREEINDEX = "TREEINDEX";

    private static final String TYPE = "TYPE";
    private static final String SUBTYPE = "SUBTYPE";
    private static final String STATUS = "STATUS";

    private static final String GENERATEDBY = "GENERATEDBY";
    private static final String DESCRIPTION = "DESCRIPTION";

    private static final String CREATEDAT = "CREATEDAT";
    private static final String CREATEDBY = "CREATEDBY";
    private static final String UPDATEDAT = "UPDATEDAT";
    private static final String UPDATEDBY = "UPDATEDBY";
    private static final String RECORDEDAT = "RECORDEDAT";

    private static final String IMAGES = "IMAGES";

    private static final String MAINTENANCEGROUP = "MAINTENANCEGROUP";
    private static final String COMPANY = "COMPANY";
    private static final String PROPERTIES = "PROPERTIES";
    private static final String DEFECTTYPE = "DEFECTTYPE";

    // Column order matters: createTaskFromFullCursor reads the columns by index
    private static final String[] TOKENS = {
            ID,
            PROJECTID,
            UNIBIN,
            TREEINDEX,
            TYPE,
            SUBTYPE,
            STATUS,
            GENERATEDBY,
            DESCRIPTION,
            CREATEDAT,
            CREATEDBY,
            UPDATEDAT,
            UPDATEDBY,
            RECORDEDAT,
            IMAGES,
            MAINTENANCEGROUP,
            COMPANY,
            PROPERTIES,
            DEFECTTYPE};

    private static final String TABLE = "TASKS";

    /**
     * Supplied by the caller; nothing in this class opens or closes it.
     */
    private SQLiteDatabase db;

    public TaskStorage(SQLiteDatabase db) {
        gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
        this.db = db;
    }

    /**
     * Uses IF NOT EXISTS for both the table and the index, so a repeated call changes nothing.
     * Dates are INTEGER epoch milliseconds, images and properties are JSON TEXT, and enums are
     * TEXT holding constant names.
     */
    public void onCreateDatabase() {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                        ID + " TEXT PRIMARY KEY" + ", " +
                        PROJECTID + " TEXT" + ", " +
                        UNIBIN + " TEXT" + ", " +
                        TREEINDEX + " INTEGER" + ", " +
                        TYPE + " TEXT" + ", " +
                        SUBTYPE + " TEXT" + ", " +
                        STATUS + " TEXT" + ", " +
                        GENERATEDBY + " TEXT" + ", " +
                        DESCRIPTION + " TEXT" + ", " +
                        CREATEDAT + " INTEGER" + ", " +
                        CREATEDBY + " TEXT" + ", " +
                        UPDATEDAT + " INTEGER" + ", " +
                        UPDATEDBY + " TEXT" + ", " +
                        RECORDEDAT + " INTEGER" + ", " +
                        IMAGES + " TEXT" + ", " +
                        MAINTENANCEGROUP + " TEXT" + ", " +
                        COMPANY + " TEXT" + ", " +
                        PROPERTIES + " TEXT" + ", " +
                        DEFECTTYPE + " TEXT" + "" +
                        ");");
        db.execSQL(SQL_CREATE_INDEX_UNIBIN_TREEINDEX);
    }

    /**
     * For example, rowId 7 runs SELECT _id FROM TASKS WHERE ROWID=7. simpleQueryForString throws
     * SQLiteDoneException when no row matches, and that case returns null.
     */
    public String getTaskIdForRowId(long rowId) {
        try (SQLiteStatement statement = db.compileStatement("SELECT " + ID + " FROM " + TABLE + " WHERE ROWID=" + rowId)) {
            return statement.simpleQueryForString();
        } catch (SQLiteDoneException sqlde) {
            return null;
        }
    }

    /**
     * Selects every TOKENS column in order so createTaskFromFullCursor can read by position.
     * Returns null when no row has this id and closes the cursor on both paths.
     */
    public Task findTask(final String id) {
        final String columns = TextUtils.join(", ", TOKENS);
        final Cursor cursor = db.rawQuery("SELECT " + columns + " FROM " + TABLE + " WHERE " + ID + "=?", new String[]{id});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            } else {
                return createTaskFromFullCursor(cursor);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Counts CONTROL_DEFECT tasks with RECORDEDAT strictly greater than the date in epoch
     * milliseconds; a null date compares against 0. Example: a date at 1000 ms counts a task
     * recorded at 1001 but not one recorded at 1000.
     */
    public long getTaskCountRecordedAfter(Date date) {
        try (SQLiteStatement statement = db.compileStatement(
                "SELECT COUNT(*)"
                        + " FROM " + TABLE
                        + " WHERE " + STATUS + "='" + Status.CONTROL_DEFECT.name() + "'"
                        + " AND " + RECORDEDAT + ">" + Long.toString(date == null ? 0 : date.getTime()))) {
            return statement.simpleQueryForLong();
        }
    }

    /**
     * Uses the same filter as getTaskCountRecordedAfter, so the exported array has as many entries
     * as that count returns for the same date.
     */
    public String getDoneTasksAsString(Date date) {
        final Cursor cursor = db.rawQuery(
                "SELECT " + TextUtils.join(", ", TOKENS)
                        + " FROM " + TABLE
                        + " WHERE " + STATUS + "='" + Status.CONTROL_DEFECT.name() + "'"
                        + " AND " + RECORDEDAT + ">" + Long.toString(date == null ? 0 : date.getTime()), null);
        // Sized from the row count before iterating, so every slot is filled and an empty result
        // serializes as an empty JSON array.
        Task[] ret = new Task[cursor.getCount()];
        int i = 0;
        try {
            while (cursor.moveToNext()) {
                ret[i++] = createTaskFromFullCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        // Produces an array of Task objects, the same shape deserializeTasks reads back.
        return gson.toJson(ret, Task[].class);
    }

    /**
     * Binds one placeholder per id; for example, three ids give IN (?,?,?). Returns the number of
     * rows removed, and a duplicated id still removes its row only once.
     */
    public long deleteTasks(final Collection<String> taskIds) {
        final String placeholders = TextUtils.join(",", Collections.nCopies(taskIds.size(), "?"));
        return db.delete(TABLE, ID + " IN (" + placeholders + ")", taskIds.toArray(new String[taskIds.size()]));
    }

    /**
     * Reads columns by position 0 to 18 in TOKENS order, so reordering TOKENS without changing
     * these indexes would assign values to the wrong fields. Null TYPE, STATUS and DEFECTTYPE stay
     * null, while a stored name with no matching constant makes valueOf throw. IMAGES must hold a
     * JSON array and PROPERTIES a JSON object.
     */
    private Task createTaskFromFullCursor(Cursor cursor) {
        return new Task()
                .setId(cursor.getString(0))
                .setProjectId(cursor.getString(1))
                .setUniBIN(cursor.getString(2))
                .setTreeIndex(cursor.getInt(3))
                .setType(cursor.getString(4) == null ? null : Type.valueOf(cursor.getString(4)))
                .setSubtype(cursor.getString(5))
                .setStatus(cursor.getString(6) == null ? null : Status.valueOf(cursor.getString(6)))
                .setGeneratedBy(cursor.getString(7))
                .setDescription(cursor.getString(8))
                .setCreatedAt(new Date(cursor.getLong(9)))
                .setCreatedBy(cursor.getString(10))
                .setUpdatedAt(new Date(cursor.getLong(11)))
                .setUpdatedBy(cursor.getString(12))
                .setRecordedAt(new Date(cursor.getLong(13)))
                .setImages(jsonParser.parse(cursor.getString(14)).getAsJsonArray())
                .setMaintenanceGroup(cursor.getString(15))
                .setCompany(cursor.getString(16))
                .setProperties(jsonParser.parse(cursor.getString(17)).getAsJsonObject())
                .setDefectType(cursor.getString(18) != null ? DefectType.valueOf(cursor.getString(18)) : null);
    }

    /**
     * Expects a JSON array of task objects; Gson matches keys to field names and parses dates with
     * DateDeserializer.
     */
    public Task[] deserializeTasks(String jsonTask) {
        return gson.fromJson(jsonTask, Task[].class);
    }

    /**
     * Each task gets its own insert; no transaction is opened here.
     */
    public void storeTasks(Collection<Task> tasks) {
        for (Task task : tasks) {
            storeTask(task);
        }
    }

    /**
     * With CONFLICT_REPLACE, an existing row with the same id is removed and the new values are
     * inserted in its place. Enums are stored by name or as NULL. The three dates, images and
     * properties are dereferenced, so each must be non-null.
     */
    public void storeTask(Task task) {
        ContentValues values = new ContentValues();
        values.clear();
        values.put(ID, task.getId());
        values.put(PROJECTID, task.getProjectId());
        values.put(UNIBIN, task.getUniBIN());
        values.put(TREEINDEX, task.getTreeIndex());
        values.put(TYPE, task.getType() == null ? null : task.getType().name());
        values.put(SUBTYPE, task.getSubtype());
        values.put(STATUS, task.getStatus() == null ? null : task.getStatus().name());
        values.put(GENERATEDBY, task.getGeneratedBy());
        values.put(DESCRIPTION, task.getDescription());
        values.put(CREATEDAT, task.getCreatedAt().getTime());
        values.put(CREATEDBY, task.getCreatedBy());
        values.put(UPDATEDAT, task.getUpdatedAt().getTime());
        values.put(UPDATEDBY, task.getUpdatedBy());
        values.put(RECORDEDAT, task.getRecordedAt().getTime());
        values.put(IMAGES, task.getImages().toString());
        values.put(MAINTENANCEGROUP, task.getMaintenanceGroup());
        values.put(COMPANY, task.getCompany());
        values.put(PROPERTIES, task.getProperties().toString());
        values.put(DEFECTTYPE, task.getDefectType() == null ? null : task.getDefectType().name());
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Gives callers the name of the description column in cursors built from
     * SQL_TASKS_QUERY_format.
     */
    public static String getDescriptionColumnName() {
        return DESCRIPTION;
    }

    /**
     * Inserts the argument verbatim, unquoted, so it must be an SQL expression. Example: E.UNI_BIN
     * gives SELECT COUNT(*) FROM TASKS T WHERE E.UNI_BIN=T.UNIBIN, which counts tasks of every
     * status for that element.
     */
    public static String getSqlCountDefectFilterByUniBIN(String uniBIN) {
        return String.format(SQL_COUNT_DEFECT_FILTER_ByUniBIN_format, uniBIN);
    }

    /**
     * Fills the element filter with the four arguments verbatim. Tasks whose type is neither
     * DOCUMENTATION nor SHAFT make the CASE yield NULL and are never counted.
     */
    public static String getSqlCountDefectFilterByUniBINAndShafts(String uniBIN, String treeIndex, String lastDescendantTreeIndex, String depth) {
        final String filter = String.format(SQL_SELECT_TASKS_FOR_ELEMENT_format, uniBIN, treeIndex, lastDescendantTreeIndex, depth);
        return "SELECT COUNT(*) FROM " + TABLE + " T WHERE " + filter;
    }

    /**
     * Binds uniBin as a parameter and returns all tasks on that exact element, whatever their
     * type.
     */
    public Cursor getTaskCursorForUniBIN(String uniBin) {
        final String filter = String.format("T.%1$s=?", UNIBIN);
        final String sql = String.format(SQL_TASKS_QUERY_format, filter);
        return db.rawQuery(sql, new String[]{uniBin});
    }

    /**
     * The tree bounds and depth are inlined as numbers, while uniBin is bound to the single
     * placeholder. Example: depth 3 with bounds 10 and 20 matches shaft tasks on depth-4 elements
     * with TREE_INDEX from 10 to 20 whose TYPE is not Raum, plus documentation tasks on the
     * element itself.
     */
    public Cursor getTaskCursorForUniBINAndShafts(String uniBin, int treeIndex, int lastDescendantTreeIndex, int depth) {
        final String filter = String.format(SQL_SELECT_TASKS_FOR_ELEMENT_format, "?", String.valueOf(treeIndex), String.valueOf(lastDescendantTreeIndex), String.valueOf(depth));
        final String sql = String.format(SQL_TASKS_QUERY_format, filter);
        return db.rawQuery(sql, new String[]{uniBin});
    }

    private static final String SQL_COUNT_DEFECT_FILTER_ByUniBIN_format = "SELECT COUNT(*) FROM " + TABLE + " T WHERE %1$s=T." + UNIBIN;
    /**
     * Selects ROWID first, then id, description, company, maintenance group and status. STATUS
     * DESC sorts the stored constant names as text, so within a group TO_REVIEW comes before
     * PENDING, then OK, then DONE, and equal statuses list the oldest first.
     */
    private static final String SQL_TASKS_QUERY_format =
            "SELECT ROWID, T." + TaskStorage.ID + ", T." + TaskStorage.getDescriptionColumnName()
                    + ", T." + TaskStorage.COMPANY + ", T." + TaskStorage.MAINTENANCEGROUP
                    + ", T." + TaskStorage.STATUS + " FROM " + TaskStorage.TABLE + " T WHERE %1$s"
                    + " ORDER BY T." + TaskStorage.MAINTENANCEGROUP + ", T." + TaskStorage.STATUS + " DESC, T." + TaskStorage.CREATEDAT + " ASC";
    // Documentation tasks match the element itself, shaft tasks match its direct child elements (rooms excluded)
    private static final String SQL_SELECT_TASKS_FOR_ELEMENT_format =
            "CASE "
                    + "WHEN T." + TYPE + "='" + Type.DOCUMENTATION + "' "
                    + "  THEN T." + UNIBIN + "=%1$s "
                    + "WHEN T." + TYPE + "='" + Type.SHAFT + "' "
                    + " THEN T." + UNIBIN + " IN "
                    + "    (SELECT UNI_BIN FROM ELEMENTS WHERE "
                    + "       %2$s<=TREE_INDEX "
                    + "       AND TREE_INDEX<=%3$s "
                    + "      AND DEPTH=1+%4$s "
                    + "      AND (DEPTH!=4 OR (DEPTH=4 AND TYPE!='Raum')) "
                    + "    ) "
                    + "END ";
    /**
     * Composite index with UNIBIN leading, so it also serves lookups that filter on UNIBIN alone.
     */
    private static final String SQL_CREATE_INDEX_UNIBIN_TREEINDEX = "CREATE INDEX IF NOT EXISTS TASK_" + UNIBIN + "_IDX ON " + TABLE + " (" + UNIBIN + ", " + TREEINDEX + ")";
}
