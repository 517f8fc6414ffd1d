/*
 * Stores a project's element tree in the SQLite table ELEMENTS and answers tree queries on it.
 * Each element keeps its full properties JSON plus copies of depth, tree index, last-descendant
 * tree index and uniBIN as columns for filtering. An element's descendants are the rows whose tree
 * index lies between its own tree index and its last-descendant tree index, and depth picks levels
 * from Level. Lookups read the PROPERTIES column back through the Gson adapters into
 * ElementProperties. Defect and document counts come in as SQL text from TaskStorage and
 * DocumentStorage.
 */
package de.lanvevik.wbpro.model.element;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import de.lanvevik.wbpro.model.document.DocumentStorage;
import de.lanvevik.wbpro.model.task.TaskStorage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ElementStorage {

    @NonNull
    private static final String TABLE = "ELEMENTS";
    private static final String ID = "_id";
    private static final String TYPE = "TYPE";
    private static final String DEPTH = "DEPTH";
    private static final String TREE_INDEX = "TREE_INDEX";
    private static final String LAST_DESCENDANT_TREE_INDEX = "LAST_DESCENDANT_TREE_INDEX";
    private static final String UNI_BIN = "UNI_BIN";
    private static final String PROPERTIES = "PROPERTIES";

    @NonNull
    private SQLiteDatabase db;
    private Gson gson;

    @NonNull
    private static final String SQL_CREATE_TABLE_ELEMENTS = "CREATE TABLE IF NOT EXISTS " +
            TABLE + " (" +
            ID + " TEXT PRIMARY KEY," +
            TYPE + " TEXT," +
            DEPTH + " INTEGER," +
            TREE_INDEX + " INTEGER," +
            LAST_DESCENDANT_TREE_INDEX + " INTEGER," +
            UNI_BIN + " TEXT," +
            PROPERTIES + " TEXT" +
            ");";

    @NonNull
    private static final String SQL_CREATE_INDEX_TREEINDEX_DEPTH =
            "CREATE INDEX IF NOT EXISTS " + TABLE + "_TREEINDEX_DEPTH_IDX ON " + TABLE + " (" + TREE_INDEX + ", " + DEPTH + ")";

    @NonNull
    private static final String SQL_CREATE_INDEX_UNIBIN_TREEINDEX_LASTDESCENDANTTREEINDEX =
            "CREATE INDEX IF NOT EXISTS " + TABLE + "_UNIBIN_TREEINDEX_DEPTH_IDX ON " + TABLE + " (" + UNI_BIN + ", " + TREE_INDEX + ", " + LAST_DESCENDANT_TREE_INDEX + ")";



    public ElementStorage(@NonNull SQLiteDatabase db) {
        this.db = db;
        // Custom adapters are needed because ElementProperties reads its tree values in its
        // constructor, and Element takes its fields from fixed keys.
        gson = new GsonBuilder().registerTypeAdapter(Element.class, new ElementDeserializer())
                .registerTypeAdapter(ElementProperties.class, new ElementPropertiesDeserializer())
                .create();
    }

    public void onCreateDatabase() {
        db.execSQL(SQL_CREATE_TABLE_ELEMENTS);
        db.execSQL(SQL_CREATE_INDEX_TREEINDEX_DEPTH);
        db.execSQL(SQL_CREATE_INDEX_UNIBIN_TREEINDEX_LASTDESCENDANTTREEINDEX);
    }

    /**
     * Takes the root to be the row with tree index 0; null when no such row exists, as before any
     * project is stored.
     */
    @Nullable
    public ElementProperties getRootElement() {
        return getElementProperties(0);
    }

    /**
     * Expects a JSON array of elements, each needing depth, tree index, last-descendant tree index
     * and uniBIN properties. Rows are upserted by id, so storing again overwrites rows with the
     * same id and keeps rows whose ids are absent.
     */
    public Element[] storeProject(@NonNull String projectJson) throws JSONException {
        Element[] elements = gson.fromJson(projectJson, Element[].class);
        ContentValues cv = new ContentValues();
        for (Element e : elements) {
            JsonObject p = e.getProperties();
            // One ContentValues is reused, so it is cleared for each element.
            cv.clear();
            cv.put(ID, e.getId());
            cv.put(TYPE, e.getType());
            cv.put(DEPTH, p.get(ElementProperties.DEPTH).getAsInt());
            cv.put(TREE_INDEX, p.get(ElementProperties.TREE_INDEX).getAsInt());
            cv.put(LAST_DESCENDANT_TREE_INDEX, p.get(ElementProperties.LAST_DESCENDANT_TREE_INDEX).getAsInt());
            cv.put(UNI_BIN, p.get(ElementProperties.UNIBIN).getAsString());
            cv.put(PROPERTIES, p.toString());
            db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return elements;
    }

    public Cursor getLocalizationGroupedDefectCursor(int parentTreeIndex, int lastDescendantTreeIndex) {
        // Above area level defects are counted per element, from area level on shafts are included
        String format = "SELECT E.%1$s, E.%2$s FROM %3$s E WHERE %4$d<=E.%5$s AND E.%5$s<=%6$d AND E.%7$s<=%8$d " +
                "AND CASE " +
                " WHEN E.%7$s<%9$d THEN (%10$s)>0" +
                " WHEN E.%7$s>=%9$d THEN (%11$s)>0" +
                " END" +
                " ORDER BY %5$s";
        // Keeps rows with tree index from parentTreeIndex to lastDescendantTreeIndex and depth up
        // to Level.ROOM (5). Depth below Level.AREA (4) uses the subquery fed only E.UNI_BIN;
        // depth 4 and deeper uses the one also fed tree index, last descendant and depth.
        String sql = String.format(format,
                ID,
                PROPERTIES,
                TABLE,
                parentTreeIndex,
                TREE_INDEX,
                lastDescendantTreeIndex,
                DEPTH,
                Level.ROOM.getDepth(),
                Level.AREA.getDepth(),
                TaskStorage.getSqlCountDefectFilterByUniBIN("E." + UNI_BIN),
                TaskStorage.getSqlCountDefectFilterByUniBINAndShafts(
                        "E." + UNI_BIN,
                        "E." + TREE_INDEX,
                        "E." + LAST_DESCENDANT_TREE_INDEX,
                        "E." + DEPTH
                )
        );
        return db.rawQuery(sql, null);
    }

    public Cursor getLocalizationGroupedDocumentCursor(int parentTreeIndex, int lastDescendantTreeIndex, @Nullable String documentType) {
        // Same range and depth limit, keeping elements with at least one document, of the given
        // type when documentType is non-null.
        String format = "SELECT E.%1$s, E.%2$s FROM %3$s E WHERE %4$d<=E.%5$s AND E.%5$s<=%6$d AND E.%7$s<=%8$d" +
                " AND (%9$s)>0" +
                " ORDER BY %5$s";
        // Quoted because getSqlCountDocument splices the type into SQL as written, so Plan becomes
        // 'Plan'.
        String type = documentType == null ? null : DatabaseUtils.sqlEscapeString(documentType);
        String sql = String.format(format,
                ID,
                PROPERTIES,
                TABLE,
                parentTreeIndex,
                TREE_INDEX,
                lastDescendantTreeIndex,
                DEPTH,
                Level.ROOM.getDepth(),
                DocumentStorage.getSqlCountDocument("E." + UNI_BIN, type)
        );
        return db.rawQuery(sql, null);
    }

    /**
     * innerDocTypeSql is inserted unquoted, so it can name a column of an outer query;
     * DocumentStorage.getTypes passes D.TYPE, which makes this a correlated count per type.
     */
    @NonNull
    public static String getLocalizationGroupedDocumentCountSql(int parentTreeIndex, int lastDescendantTreeIndex, @NonNull String innerDocTypeSql) {
        String format = "SELECT COUNT(*) FROM %1$s E WHERE %2$d<=E.%3$s AND E.%3$s<=%4$d AND E.%5$s<=%6$d" +
                " AND (%7$s)>0" +
                " ORDER BY %3$s";
        return String.format(format,
                TABLE,
                parentTreeIndex,
                TREE_INDEX,
                lastDescendantTreeIndex,
                DEPTH,
                Level.ROOM.getDepth(),
                DocumentStorage.getSqlCountDocument("E." + UNI_BIN, innerDocTypeSql)
        );
    }

    /**
     * Any stored element counts as a project.
     */
    public boolean hasProject() {
        try (SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM " + TABLE)) {
            return statement.simpleQueryForLong() != 0L;
        }
    }

    /**
     * Direct children only: tree index from parentTreeIndex + 1 up to the parent's last
     * descendant, exactly one level deeper, with TYPE 'Schacht' left out. A parent at depth 2 with
     * range 10 to 20 yields depth-3 rows with tree index 11 to 20.
     */
    @NonNull
    public Cursor createLocalizationCursor(int parentDepth, int parentTreeIndex, int parentLastDescendantTreeIndex) {
        String format = "SELECT %1$s, %2$s FROM %3$s WHERE %4$s>=%5$d AND %4$s<=%6$d AND %7$s=%8$d AND %9$s!='Schacht'";
        String sql = String.format(format,
                ID,
                PROPERTIES,
                TABLE,
                TREE_INDEX,
                parentTreeIndex + 1,
                parentLastDescendantTreeIndex,
                DEPTH,
                parentDepth + 1,
                TYPE
        );
        return db.rawQuery(sql, null);
    }

    /**
     * Binds uniBIN as an argument and returns the first matching row, or null.
     */
    @Nullable
    public ElementProperties findElementProperties(String uniBIN) {
        String format = "SELECT %1$s, %2$s FROM %3$s WHERE %4$s=? ";
        String sql = String.format(format,
                ID, PROPERTIES, TABLE, UNI_BIN);
        Cursor cursor = db.rawQuery(sql, new String[]{uniBIN});
        return createElementPropertiesFromCursor(cursor);
    }

    @Nullable
    public ElementProperties getElementProperties(int treeIndex) {
        String format = "SELECT %1$s, %2$s FROM %3$s WHERE %4$s=%5$d ";
        String sql = String.format(format,
                ID, PROPERTIES, TABLE, TREE_INDEX, treeIndex);
        Cursor cursor = db.rawQuery(sql, null);
        return createElementPropertiesFromCursor(cursor);
    }

    /**
     * Finds the row at depth childDepth - 1 whose range contains the child. For a child at tree
     * index 12 and depth 4, that is the depth-3 row with tree index below 12 and last descendant
     * at least 12.
     */
    @Nullable
    public ElementProperties getParentElementProperties(int childTreeIndex, int childDepth) {
        String format = "SELECT %1$s, %2$s FROM %3$s WHERE %4$s=%5$d AND %6$s<%7$d AND %7$d<=%8$s";
        String sql = String.format(format,
                ID, PROPERTIES, TABLE,
                DEPTH, childDepth - 1,
                TREE_INDEX, childTreeIndex,
                LAST_DESCENDANT_TREE_INDEX
        );
        Cursor cursor = db.rawQuery(sql, null);
        return createElementPropertiesFromCursor(cursor);
    }

    /**
     * Reads only column 1, so callers must select PROPERTIES second. Closes the cursor in every
     * case.
     */
    @Nullable
    private ElementProperties createElementPropertiesFromCursor(@NonNull Cursor cursor) {
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String props = cursor.getString(1);
            return gson.fromJson(props, ElementProperties.class);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the short names of all ancestors, root first by tree index. The element itself is
     * left out because its tree index is not below itself. Each ancestor needs a "kurzname"
     * property.
     */
    @NonNull
    public List<String> getShortnamePath(int elementTreeIndex) {
        List<String> pathStringList = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT PROPERTIES FROM ELEMENTS WHERE TREE_INDEX<? AND LAST_DESCENDANT_TREE_INDEX>=? ORDER BY TREE_INDEX",
                new String[]{Integer.toString(elementTreeIndex), Integer.toString(elementTreeIndex)});
        try {
            while (c.moveToNext()) {
                JsonObject propsObject = gson.fromJson(c.getString(0), ElementProperties.class).getProperties();
                pathStringList.add(propsObject.get(ElementProperties.SHORTNAME).getAsString());
            }
        } finally {
            c.close();
        }
        return pathStringList;
    }

    /**
     * Lets Gson build ElementProperties from a JSON object; non-object input throws in
     * getAsJsonObject.
     */
    private static class ElementPropertiesDeserializer implements JsonDeserializer<ElementProperties> {
        @Override
        public ElementProperties deserialize(@NonNull JsonElement json, @NonNull Type typeOfT, @NonNull JsonDeserializationContext context) throws JsonParseException {
            JsonObject elementProperties = json.getAsJsonObject();
            return new ElementProperties(elementProperties);
        }
    }

    /**
     * Reads the "id", "type" and "properties" keys of each array entry; the properties object is
     * kept whole and stored as text.
     */
    private static class ElementDeserializer implements JsonDeserializer<Element> {
        @Override
        public Element deserialize(@NonNull JsonElement json, @NonNull Type typeOfT, @NonNull JsonDeserializationContext context) throws JsonParseException {
            JsonObject elementJsonObject = json.getAsJsonObject();
            String id = elementJsonObject.get("id").getAsString();
            String type = elementJsonObject.get("type").getAsString();
            JsonObject props = elementJsonObject.get("properties").getAsJsonObject();
            return new Element(id, type, props);
        }
    }
}
