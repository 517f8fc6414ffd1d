/*
 * Decides from the application database whether local changes still have to be sent to the server.
 */
package de.lanvevik.wbpro.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.datarecord.DataRecordStorage;
import de.lanvevik.wbpro.model.media.MediaStorage;
import de.lanvevik.wbpro.model.task.TaskStorage;

import java.util.Date;

public class LocalSyncCheck {
	private WBProApplication application;
	
	public LocalSyncCheck(WBProApplication application){
		this.application = application;
	}
	
	/**
	 * Returns true at the first hit. It checks data records created after the last sync, then
	 * tasks recorded after it, then any local media regardless of time. The media cursor is closed
	 * in every case, including the early return.
	 */
	public boolean needsSync(){
		SQLiteDatabase db = application.getDB();
		Date lastSync = application.getLastSync();

		DataRecordStorage drStorage = new DataRecordStorage(db);
		long dataRecordCount = drStorage.getDataRecordCountCreatedAfter(lastSync);
		if(dataRecordCount >0){
			return true;
		}

		TaskStorage tStorage = new TaskStorage(db);
		long taskCount = tStorage.getTaskCountRecordedAfter(lastSync);
		if(taskCount >0){
			return true;
		}
		
		MediaStorage mStorage = new MediaStorage(db);
		Cursor localMedias = mStorage.getLocalMedias();
		try {
			if(localMedias.getCount() > 0){
				return true;
			}
		} finally {
			localMedias.close();
		}
		
		return false;
	}
}
