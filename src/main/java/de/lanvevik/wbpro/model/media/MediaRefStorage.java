/*
 * Keeps a SQLite link table that ties each referencing id, the id of a task or a data record, to
 * the media ids listed in its JSON images array. The store methods add one row per array element
 * and return the union of the ids they saw. deleteMediaRefs removes all rows of the given
 * referencing ids and returns the media ids that no remaining row points to. onCreateDatabase has
 * to run before any other call so the table exists. Rows have no key, so storing the same pair
 * twice gives two rows.
 */
package de.lanvevik.wbpro.model.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import de.lanvevik.wbpro.model.datarecord.DataRecord;
import de.lanvevik.wbpro.model.task.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaRefStorage {
	
	private SQLiteDatabase db;
	
	private static final String TABLE = "TASKMEDIAREFS";
	private static final String REFERENCING_ID = "REFERENCING_ID";
	private static final String MEDIAID = "MEDIAID";
	private static final String SQL_CREATE_TABLE_TASKMEDIAREFS = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" + REFERENCING_ID + " TEXT, " + MEDIAID + " TEXT);";
	
	public MediaRefStorage(SQLiteDatabase db) {
		this.db = db;
	}

	public void onCreateDatabase() {
		db.execSQL(SQL_CREATE_TABLE_TASKMEDIAREFS);
	}
	
	/**
	 * Each element is read with getAsString, so the array must hold strings; duplicate elements
	 * insert duplicate rows while the returned set holds each id once.
	 */
	private HashSet<String> storeRemoteMediaIds(String referencingId, JsonArray mediaArray) {
		HashSet<String> mediaIds = new HashSet<>();
		for (JsonElement mediaElement: mediaArray) {
			String mediaId = mediaElement.getAsString();
			storeReferencedMediaId(referencingId, mediaId);
			mediaIds.add(mediaId);
		}
		return mediaIds;
	}
	
	public void storeReferencedMediaId(String referencingId, String mediaId) {
		ContentValues values = new ContentValues();
		values.put(REFERENCING_ID, referencingId);
		values.put(MEDIAID, mediaId);
		db.insert(TABLE, null, values);
	}

	/**
	 * The result is the union over all tasks, e.g. tasks with images [a,b] and [b,c] give {a,b,c}
	 * but insert four rows.
	 */
	public Set<String> storeMediaIdsForTasks(Collection<Task> tasks) {
		HashSet<String> mediaIds = new HashSet<>();
		for (Task task: tasks) {
			mediaIds.addAll(storeRemoteMediaIds(task.getId(), task.getImages()));
		}
		return mediaIds;
	}

	public Set<String> storeMediaIdsForDataRecords(DataRecord[] dataRecords) {
		HashSet<String> mediaIds = new HashSet<>();
		for (DataRecord dataRecord: dataRecords) {
			mediaIds.addAll(storeRemoteMediaIds(dataRecord.getId(), dataRecord.getImages()));
		}
		return mediaIds;
	}
	
	/**
	 * 
	 * Loesche alle Referenzen fuer die gegebenen Referenzierenden IDs (REFERENCING_ID). <br/>
	 * Beschreibung der Subquery:<br/>
	 * Fuege alle MEDIAIDs, die  
	 *  a) zu Referenzen gehoeren, deren REFERENCING_ID entfernt wird und 
	 *  b) nicht zu anderen Referenzen gehoeren,  <br/>
	 * zu der Ergebnismenge hinzu. Diese stellt die zu loeschenden Medien dar,
	 * da diese ohne die zu loeschenden Referenzen nun unreferenziert sind.
	 * 
	 * @return IDs der nun unreferenzierten Medien
	 */
	public Collection<String> deleteMediaRefs(Collection<String> referencingIds) {
		// One placeholder per id, e.g. three ids give "?,?,?"; the same string serves both IN
		// lists of the query and the delete.
		String questionMarks = TextUtils.join(",", Collections.nCopies(referencingIds.size(), "?"));
		String[] whereArgs = new String[referencingIds.size()];
		referencingIds.toArray(whereArgs);
		String uniqueReferencedMediasSql = 
				"SELECT DISTINCT R1.MEDIAID FROM TASKMEDIAREFS R1 WHERE R1.REFERENCING_ID IN (" + questionMarks + ") AND ("
				+ "     SELECT COUNT(*) FROM TASKMEDIAREFS R2 "
				+ "     WHERE R2.REFERENCING_ID NOT IN (" + questionMarks + ") "
				+ "     AND R1.MEDIAID=R2.MEDIAID) = 0";
		Set<String> mediaIds = new HashSet<>();
		// The ids fill both placeholder lists.
		List<String> queryArgs = new ArrayList<>(referencingIds);
		queryArgs.addAll(referencingIds);
		// The query must run before the delete, because once the rows are gone the orphaned ids
		// can no longer be found. E.g. media M linked by A and B: deleting A alone counts one
		// other row for M, so M is not returned; deleting A and B counts zero, so M is returned.
		Cursor cursorMedias = db.rawQuery(uniqueReferencedMediasSql, queryArgs.toArray(new String[0]));
		try {
			while (cursorMedias.moveToNext()) {
				mediaIds.add(cursorMedias.getString(0));
			}
			db.delete(TABLE, REFERENCING_ID + " IN (" + questionMarks + ")", whereArgs);
		} finally {
			cursorMedias.close();
		}
		return mediaIds;
	}
	
}
