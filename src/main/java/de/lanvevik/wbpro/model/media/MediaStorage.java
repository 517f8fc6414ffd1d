/*
 * Tracks media files in a SQLite table of id, file path and status, where the status holds a
 * MediaStatus name. Photos taken locally enter as LOCAL with their path and later become
 * SYNCHRONIZED. Ids learned from the server enter as REMOTE without a path, are listed by
 * getRemoteMediaIds, and become SYNCHRONIZED with a path through storeRemoteMediaPath. Inserts
 * that ignore conflicts leave an existing row untouched, while the remote path insert replaces it;
 * onCreateDatabase must run first so the table exists.
 */
package de.lanvevik.wbpro.model.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MediaStorage {
	
	private final SQLiteDatabase db;

	private static final String TABLE = "MEDIAS";
	private static final String ID = BaseColumns._ID;
	private static final String PATH = "FILEPATH";
	private static final String STATUS = "STATUS";
	private static final String SQL_CREATE_TABLE_MEDIAS = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" + ID + " TEXT PRIMARY KEY, " + PATH + " TEXT, " + STATUS + " TEXT);";

	public MediaStorage(SQLiteDatabase db) {
		this.db = db;
	}

	public void onCreateDatabase() {
		db.execSQL(SQL_CREATE_TABLE_MEDIAS);
	}

	/**
	 * Loesche alle gegebenen Medien aus der Datenbank
	 */
	public void deleteMedias(Collection<String> mediaIds) {
		// One placeholder per id, e.g. two ids give "IN(?,?)"; ids with no row are simply not
		// deleted.
		String questionMarks = TextUtils.join(",", Collections.nCopies(mediaIds.size(), "?"));
		String[] whereArgs = new String[mediaIds.size()];
		mediaIds.toArray(whereArgs);
		db.delete(TABLE, ID + " IN(" + questionMarks + ")", whereArgs);
	}

	/**
	 * 
	 * @return Dateiname aus der Datenbank fuer die Referenz auf die gegebene mediaId
	 */
	public String getMediaPath(String mediaId) {
		String result = null;
		String sql = "SELECT FILEPATH FROM MEDIAS WHERE _id=?";
		try (SQLiteStatement pathStatement = db.compileStatement(sql)) {
			// A null id is bound as SQL NULL; "_id=NULL" matches no row, so the lookup ends in the
			// caught SQLiteDoneException and null is returned.
			if (mediaId != null) {
				pathStatement.bindString(1, mediaId);
			} else {
				pathStatement.bindNull(1);
			}
			// simpleQueryForString throws SQLiteDoneException when no row matches; a row whose
			// path column is NULL, such as a REMOTE row without a path, also yields null.
			result = pathStatement.simpleQueryForString();
		} catch (SQLiteDoneException e) {
			// Kein Ergebnis fuer die Referenz gefunden
		}
		return result;
	}

	public void storeLocalMediaId(String id, String absolutePath) {
	    ContentValues values = new ContentValues();
	    values.put(MediaStorage.ID, id);
	    values.put(MediaStorage.STATUS, MediaStatus.LOCAL.name());
	    values.put(MediaStorage.PATH, absolutePath);
	    // With CONFLICT_IGNORE, an existing row for this id keeps its path and status. The insert
	    // then returns -1, which is ignored here.
	    db.insertWithOnConflict(MediaStorage.TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * setzt den Status zur gegebenen mediaId auf SYNCHRONIZED
	 */
	public void setMediaSynchronized(String mediaId) {
		ContentValues values = new ContentValues();
		values.put(STATUS, MediaStatus.SYNCHRONIZED.name());
		// Only the status changes and the path is kept; an id with no row changes nothing.
		db.update(TABLE, values, ID + "=?", new String[] { mediaId });
	}

	public Cursor getLocalMedias() {
		return getMedias(MediaStatus.LOCAL.name());
	}

	private Cursor getMedias(String status) {
		// The status is written into the SQL text, and both callers pass an enum name. The cursor
		// holds the id in column 0 and the path in column 1, and the caller has to close it.
		String sql = String.format("SELECT %1$s, %2$s FROM %3$s WHERE %4$s='%5$s'", ID, PATH, TABLE, STATUS, status);
		return db.rawQuery(sql, null);
	}
	
	public List<String> getRemoteMediaIds() {
		Cursor cursor = getMedias(MediaStatus.REMOTE.name());
		List<String> result = new ArrayList<String>();
		try {
			while (cursor.moveToNext()) {
				result.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Speichere den Pfad eines Mediums in der Datenbank.<br/>
	 * Dabei wird der Status auf SYNCHRONIZED gesetzt.
	 */
	public void storeRemoteMediaPath(String mediaId, String absolutePath) {
	    ContentValues values = new ContentValues();
	    values.put(MediaStorage.ID, mediaId);
	    values.put(MediaStorage.STATUS, MediaStatus.SYNCHRONIZED.name());
	    values.put(MediaStorage.PATH, absolutePath);
	    // CONFLICT_REPLACE drops an existing row with this id and writes a new one, so a REMOTE
	    // row without a path, or a LOCAL row, ends up SYNCHRONIZED with the new path.
	    db.insertWithOnConflict(MediaStorage.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);	    		
	}

	public void storeRemoteMediaIds(Collection<String> remoteMediaIds) {
		// One ContentValues is reused and cleared per id, and no path is put, so new rows get a
		// NULL path. CONFLICT_IGNORE keeps existing rows, so an id already LOCAL or SYNCHRONIZED
		// is not set back to REMOTE.
		ContentValues values = new ContentValues();
	    for (String id: remoteMediaIds) {
	    	values.clear();
		    values.put(MediaStorage.ID, id);
		    values.put(MediaStorage.STATUS, MediaStatus.REMOTE.name());
		    db.insertWithOnConflict(MediaStorage.TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	    }
	}
}
