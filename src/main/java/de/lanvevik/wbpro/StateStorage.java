/*
 * Keeps app state as key/value rows in a single STATE table of the SQLite database passed in, with
 * one row per key. onCreateDatabase must run before any read or write so the table exists. Text
 * settings go through the shared storeString and getString helpers, while the last-sync time and
 * the sync-running flag are written and read as numbers. A key that has no row yet reads as null,
 * or as false for the sync flag.
 */
package de.lanvevik.wbpro;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

public class StateStorage {
    private static final String TABLE="STATE";
    private static final String KEY="KEY";
    private static final String VALUE="VALUE";
    private static final String SYNC_RUNNING_KEY="SYNC_RUNNING";
    private static final String REPORT_MAIL_KEY="REPORT_MAIL";
    private static final String USERNAME_KEY="USERNAME";
    private static final String LAST_SYNC_KEY="LAST_SYNC";
    private static final String LAST_SYNC_ERROR_KEY="LAST_SYNC_ERROR";
    private static final String CURRENT_LOCALIZATION_KEY="CURRENT_LOCALIZATION";
    /**
     * KEY is the primary key, so each key can have at most one row, and CONFLICT_REPLACE writes
     * overwrite the old row instead of adding another.
     */
    private static final String SQL_CREATE_TABLE_STATE="CREATE TABLE IF NOT EXISTS "+ TABLE +" ("+ KEY +" TEXT PRIMARY KEY, "+ VALUE +" TEXT);";

    private SQLiteDatabase db;

    public StateStorage(SQLiteDatabase db) {
        this.db = db;
    }

    public void onCreateDatabase() {
        db.execSQL(SQL_CREATE_TABLE_STATE);
    }

    public void storeCurrentLocalizationUniBIN(String localization) {
        storeString(CURRENT_LOCALIZATION_KEY, localization);
    }

    public String getCurrentLocalizationUniBIN() {
        return getString(CURRENT_LOCALIZATION_KEY);
    }

    /**
     * A key with no row makes simpleQueryForString throw SQLiteDoneException, which becomes null.
     */
    private String getString(String key) {
        String sql = "SELECT "+ VALUE +" FROM "+ TABLE +" WHERE "+ KEY +"='" + key + "'";
        try (SQLiteStatement stmt = db.compileStatement(sql)) {
            return stmt.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            return null;
        }
    }

    private void storeString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(KEY, key);
        values.put(VALUE, value);
        // With CONFLICT_REPLACE, storing a key twice leaves only the newer value.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The value is read as epoch milliseconds, so a stored 0 gives Date(0), not null.
     */
    public Date getLastSync() {
        String sql = "SELECT "+ VALUE +" FROM "+ TABLE +" WHERE "+ KEY +"='" + LAST_SYNC_KEY + "'";
        try (SQLiteStatement stmt = db.compileStatement(sql)) {
            long time = stmt.simpleQueryForLong();
            return new Date(time);
        } catch (SQLiteDoneException e) {
            return null;
        }
    }

    public void storeLastSync(Date date) {
        ContentValues values = new ContentValues();
        values.put(KEY, LAST_SYNC_KEY);
        // A null date is stored as 0 and so reads back later as the epoch, not as null.
        values.put(VALUE, date == null ? 0L : date.getTime());
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isSyncRunning() {
        String sql = "SELECT "+ VALUE +" FROM "+ TABLE +" WHERE "+ KEY +"='" + SYNC_RUNNING_KEY + "'";
        try (SQLiteStatement stmt = db.compileStatement(sql)) {
            // Any nonzero stored value counts as running, and a missing row means false.
            long running = stmt.simpleQueryForLong();
            return running != 0;
        } catch (SQLiteDoneException e) {
            return false;
        }
    }

    public void setSyncRunning(boolean running) {
        ContentValues values = new ContentValues();
        values.put(KEY, SYNC_RUNNING_KEY);
        values.put(VALUE, running);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void setLastSyncError(String error) {
        storeString(LAST_SYNC_ERROR_KEY, error);
    }

    public String getLastSyncError() {
        return getString(LAST_SYNC_ERROR_KEY);
    }

    public String getReportMail() {
        return getString(REPORT_MAIL_KEY);
    }

    public void setReportMail(String mail) {
        storeString(REPORT_MAIL_KEY, mail);
    }

    public String getUserName() {
        return getString(USERNAME_KEY);
    }

    public void storeUserName(String userName) {
        storeString(USERNAME_KEY, userName);
    }
}
