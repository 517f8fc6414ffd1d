/*
 * Keeps document metadata in the SQLite table DOCUMENTS and builds the SQL that ElementStorage
 * embeds to count documents. Rows arrive through storeAndReturnDeletees, which syncs the table
 * against a deserialized list and hands back the paths of outdated files; setDocumentPath later
 * records where a file was saved. Reads go through getDocumentCursor, getTypes and the getDocument
 * lookups, which select TOKENS in one fixed column order that createDocumentFromFullCursor reads
 * by index. Listings sort by TYPEORDERVAL, the order value DocumentType gives each type name.
 */
package de.lanvevik.wbpro.model.document;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import de.lanvevik.wbpro.model.element.ElementStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DocumentStorage {

    @NonNull
    private SQLiteDatabase db;

    @NonNull
    static final String TABLE = "DOCUMENTS";
    /**
     * _id is the local autoincrement row key; DOCUMENTID is the document's own id, which can
     * repeat across rows with different UNIBIN values, since sync keys rows by the pair.
     */
    private static final String ID = "_id";
    private static final String DOCUMENTID = "DOCUMENTID";
    private static final String NAME = "NAME";
    private static final String UNIBIN = "UNIBIN";
    private static final String TYPE = "TYPE";
    private static final String PATH = "PATH";
    private static final String VERSION = "VERSION";
    private static final String SIZE = "SIZE";
    /**
     * Stored so SQL can sort by type order; names unknown to DocumentType get Integer.MAX_VALUE
     * and sort last.
     */
    private static final String TYPEORDERVAL = "TYPEORDERVAL";

    @NonNull
    private static final String SQL_CREATE_TABLE_DOCUMENTS = "CREATE TABLE IF NOT EXISTS " +
            TABLE + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            DOCUMENTID + " INTEGER," +
            NAME + " TEXT," +
            UNIBIN + " TEXT," +
            TYPE + " TEXT," +
            PATH + " TEXT," +
            VERSION + " TEXT," +
            SIZE + " INTEGER," +
            TYPEORDERVAL + " INTEGER" +
            ");";

    @NonNull
    private static final String SQL_CREATE_INDEX_UNIBIN =
            "CREATE INDEX IF NOT EXISTS DOCUMENT_UNIBIN_IDX ON " + TABLE + " (" + UNIBIN + ")";

    @NonNull
    private static final String SQL_CREATE_INDEX_TYPEORDERVAL =
            "CREATE INDEX IF NOT EXISTS DOCUMENT_TYPEORDERVAL_IDX ON " + TABLE + " (" + TYPEORDERVAL + ")";

    /**
     * %1$s is inserted as written, so callers pass either a column reference such as "E.UNI_BIN"
     * or an already quoted literal.
     */
    @NonNull
    private static final String SQL_COUNT_DOCS_NO_TYPE_format =
            "SELECT COUNT(*) FROM DOCUMENTS WHERE UNIBIN=%1$s";

    @NonNull
    private static final String SQL_COUNT_DOCS_WITH_TYPE_format =
            "SELECT COUNT(*) FROM DOCUMENTS WHERE UNIBIN=%1$s AND TYPE=%2$s";

    /**
     * Order matters: createDocumentFromFullCursor reads index 1 as DOCUMENTID through index 7 as
     * SIZE. TYPEORDERVAL is not selected; it is only used for ordering.
     */
    @NonNull
    private static final String[] TOKENS = new String[]{
            ID, DOCUMENTID, NAME, UNIBIN, TYPE, PATH, VERSION, SIZE
    };

    /**
     * Every statement uses IF NOT EXISTS, so running this on an existing database keeps its data.
     */
    public void onCreateDatabase() {
        db.execSQL(SQL_CREATE_TABLE_DOCUMENTS);
        db.execSQL(SQL_CREATE_INDEX_UNIBIN);
        db.execSQL(SQL_CREATE_INDEX_TYPEORDERVAL);
    }

    public DocumentStorage(@NonNull SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * No _id is put, so each call inserts a new row; storeAndReturnDeletees calls it only for keys
     * it has not kept.
     */
    private void storeDocument(Document doc) {
        ContentValues cv = new ContentValues();
        cv.put(DOCUMENTID, doc.getId());
        cv.put(NAME, doc.getDisplayName());
        cv.put(UNIBIN, doc.getUniBIN());
        cv.put(TYPE, doc.getDocumentType());
        cv.put(PATH, doc.getPath());
        cv.put(VERSION, doc.getVersion());
        cv.put(SIZE, doc.getSize());
        cv.put(TYPEORDERVAL, DocumentType.getOrderValFromVisibleName(doc.getDocumentType()));
        db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static String getNameColumn() {
        return NAME;
    }

    /**
     * Both arguments are spliced into the SQL as given, for example ("E.UNI_BIN", "'Plan'") yields
     * "... WHERE UNIBIN=E.UNI_BIN AND TYPE='Plan'"; a null type counts all documents of the
     * uniBIN.
     */
    public static String getSqlCountDocument(@NonNull String uniBIN, @Nullable String documentType) {
        if (documentType == null) {
            return String.format(SQL_COUNT_DOCS_NO_TYPE_format, uniBIN);
        } else {
            return String.format(SQL_COUNT_DOCS_WITH_TYPE_format, uniBIN, documentType);
        }
    }

    /**
     * Unlike getSqlCountDocument, the values are bound as arguments here. Rows come ordered by
     * type order value and then by name, so all rows of order value 0 come before those of order
     * value 1.
     */
    public Cursor getDocumentCursor(@NonNull String uniBIN, @Nullable String documentType) {
        String sql = "SELECT " + TextUtils.join(",", TOKENS) + " FROM " + TABLE + " WHERE " + UNIBIN + "=? ";
        String[] whereArguments;
        if (documentType == null) {
            whereArguments = new String[]{uniBIN};
        } else {
            sql += " AND " + TYPE + "=? ";
            whereArguments = new String[]{uniBIN, documentType};
        }
        sql += "ORDER BY " + TYPEORDERVAL + ", " + NAME;

        return db.rawQuery(sql, whereArguments);
    }

    /**
     * Lists each distinct stored type with a flag telling whether any element in the tree index
     * range fromTreeIndex to endTreeIndex has documents of that type. The inner count refers to
     * the outer D.TYPE, so it is a correlated subquery evaluated per type, and a count of 0 gives
     * false.
     */
    public List<DocumentTypeItem> getTypes(int fromTreeIndex, int endTreeIndex) {
        String sql = "SELECT DISTINCT D." + TYPE + ", " +
                "(" + ElementStorage.getLocalizationGroupedDocumentCountSql(fromTreeIndex, endTreeIndex, "D." + TYPE) + ")" +
                " FROM " + TABLE + " D" +
                " ORDER BY D." + TYPEORDERVAL + ", D." + TYPE;
        Cursor c = db.rawQuery(sql, null);
        List<DocumentTypeItem> types = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                types.add(new DocumentTypeItem(c.getString(0), c.getLong(1) > 0L));
            }
        } finally {
            c.close();
        }
        return types;
    }

    @Nullable
    public Document getDocumentByDocumentId(long docId) {
        return getDocument(DOCUMENTID, docId);
    }

    @Nullable
    public Document getDocumentByRowId(long docId) {
        return getDocument(ID, docId);
    }

    /**
     * primaryKey names the column to match; id is numeric, so it is appended directly, as in
     * "WHERE DOCUMENTID=42". Returns null when no row matches, and closes the cursor in both
     * cases.
     */
    @Nullable
    private Document getDocument(@NonNull String primaryKey, long id) {
        String sql = "SELECT " + TextUtils.join(",", TOKENS) +
                " FROM " + TABLE +
                " WHERE " + primaryKey + "=" + id;
        Cursor c = db.rawQuery(sql, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return createDocumentFromFullCursor(c);
        } finally {
            c.close();
        }
    }

    /**
     * _id at index 0 is not copied; the Document's id comes from DOCUMENTID.
     */
    private Document createDocumentFromFullCursor(Cursor c) {
        return new Document()
                .setId(c.getInt(1))
                .setDisplayName(c.getString(2))
                .setUniBIN(c.getString(3))
                .setDocumentType(c.getString(4))
                .setPath(c.getString(5))
                .setVersion(c.getString(6))
                .setSize(c.getLong(7));
    }

    /**
     * Key joining document id and uniBIN, so 42 and "A1" give "42_A1"; it matches incoming
     * documents against stored rows.
     */
    private String createId(long docId, String uniBin) {
        return String.format("%d_%s", docId, uniBin);
    }

    /**
     * Syncs the table with the incoming list. Rows whose key is missing from it, or whose version
     * differs, are deleted with all rows of their document id, since these share one file.
     * Other unchanged rows stay. Incoming documents not yet stored are inserted, the unchanged
     * ones of a deleted document id again. Returns the file paths of deleted rows so the caller
     * can remove the files.
     */
    public Set<String> storeAndReturnDeletees(@NonNull Collection<Document> documents) {
        // Rows without a file are dropped first. They then stay in incomingDocuments and are
        // inserted again, ready for a new download.
        db.delete(TABLE, "PATH IS NULL", null);

        // Entries with the same key replace earlier ones, so duplicates in the input collapse to
        // the last one.
        Map<String, Document> incomingDocuments = new TreeMap<String, Document>();
        for (Document doc : documents) {
            incomingDocuments.put(createId(doc.getId(), doc.getUniBIN()), doc);
        }

        Set<Long> documentIdsToBeDeleted = new HashSet<Long>();
        Set<String> pathsToBeDeleted = new HashSet<String>();
        Map<String, Long> unchangedKeys = new TreeMap<String, Long>();
        String sql = "SELECT  " + TextUtils.join(",", new String[]{DOCUMENTID, UNIBIN, VERSION, PATH}) +
                " FROM " + TABLE;
        Cursor c = db.rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                long docId = c.getLong(0);
                String uniBin = c.getString(1);
                String version = c.getString(2);
                String path = c.getString(3);
                String key = createId(docId, uniBin);
                Document incomingDoc = incomingDocuments.get(key);
                // A stored row missing from the input or with another version marks its whole
                // document id for deletion and gives up its path.
                if (incomingDoc == null || !incomingDoc.getVersion().equals(version)) {
                    documentIdsToBeDeleted.add(docId);
                    pathsToBeDeleted.add(path);
                } else {
                    unchangedKeys.put(key, docId);
                }
            }
        } finally {
            c.close();
        }

        // For example, if document 7 has row 7_A unchanged and row 7_B changed, 7_A stays in the
        // map because id 7 is deleted, and it is inserted again below.
        for (Map.Entry<String, Long> unchanged : unchangedKeys.entrySet()) {
            if (!documentIdsToBeDeleted.contains(unchanged.getValue())) {
                incomingDocuments.remove(unchanged.getKey());
            }
        }

        if (!documentIdsToBeDeleted.isEmpty()) {
            // Ids are numbers, so joining them gives a clause such as "DOCUMENTID IN (3,7)".
            db.delete(TABLE, DOCUMENTID + " IN (" + TextUtils.join(",", documentIdsToBeDeleted) + ")", null);
        }

        // Only new documents, changed versions and the other rows of deleted document ids are
        // left in the map.
        for (Document newDoc : incomingDocuments.values()) {
            storeDocument(newDoc);
        }
        // Rows that share one file add a single entry, since the set drops duplicate paths.
        return pathsToBeDeleted;
    }

    /**
     * Parses a JSON array into Document objects; the returned list is fixed-size because it wraps
     * the array.
     */
    public Collection<Document> deserializeDocuments(String jsonDocs) {
        Gson gson = new Gson();
        Document[] docArray = gson.fromJson(jsonDocs, Document[].class);
        return Arrays.asList(docArray);
    }

    /**
     * Updates every row with this document id, matching the rule that rows of one id share one
     * file.
     */
    public void setDocumentPath(long documentId, String path) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(PATH, path);
        db.update(
                TABLE,
                contentValues,
                DOCUMENTID + "=?",
                new String[]{String.valueOf(documentId)}
        );
    }
}
