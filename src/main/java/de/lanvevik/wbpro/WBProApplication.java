/*
 * Holds the app-wide state as the Application object: the open database, project, credentials,
 * current localized element, last sync time and errors, and it hands long-running work to one
 * background thread. onCreate must run before anything else, because it loads app.properties,
 * installs the crash handler, registers the two local broadcast receivers and opens the database
 * behind stateStorage. setup then loads the stored localization and last sync time for a project.
 * Sync, export and document downloads are queued on a single-thread executor, and the receivers
 * write each outcome back into this object and stateStorage. logout clears stored rows, files, the
 * keystore and the in-memory fields.
 */
package de.lanvevik.wbpro;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.lanvevik.wbpro.db.DB;
import de.lanvevik.wbpro.export.ExportTrigger;
import de.lanvevik.wbpro.localization.LocalizedElement;
import de.lanvevik.wbpro.localization.LocalizedElementFactory;
import de.lanvevik.wbpro.model.document.DocumentFileStorage;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.model.media.PictureStore;
import de.lanvevik.wbpro.sync.DocumentDownloadTrigger;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.SyncNotificationReceiver;
import de.lanvevik.wbpro.sync.SyncTrigger;
import de.lanvevik.wbpro.util.SentryHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Der Status der Applikation. Wird als globales Objekt gespeichert und kann von den einzelnen Activities
 * und Fragments verwendet werden. Über den StateStorage kann der Status auf der Festplatte persistiert
 * werden.
 */
public class WBProApplication extends Application {
    /**
     * A single-thread executor runs the submitted sync, export and download tasks one after
     * another in submission order, so no two of them overlap.
     */
    private ExecutorService syncExecutorService;
    private SQLiteDatabase db;
    private StateStorage stateStorage;
    private String credentials;
    private String projectId;
    private LocalizedElement currentLocalizationElement;
    private Date lastSync;
    private Properties properties;
    /**
     * Error from the latest notification whose title is not error_during_sync, as a pair of title
     * string ID and message. It is held only in memory, while the sync error goes to stateStorage.
     */
    private Pair<Integer, String> lastError;
    private SentryHolder sentryHolder;
    /**
     * The default handler found in onCreate, which may be null. It is kept so the custom handler
     * can pass exceptions on to it.
     */
    private Thread.UncaughtExceptionHandler replacedExceptionHandler;
    /**
     * Installed as the default handler for every thread in onCreate. It prints the stack trace,
     * passes the exception to sentryHolder and then to the handler it replaced, which ends the
     * process.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            e.printStackTrace();
            sentryHolder.captureException(e);
            if (replacedExceptionHandler != null) {
                replacedExceptionHandler.uncaughtException(t, e);
            }
        }
    };
    private DB dbHelper;

    public WBProApplication() {
        // Created in the constructor so the uncaught exception handler has an instance to use once
        // it is installed in onCreate.
        sentryHolder = new SentryHolder();
        syncExecutorService = Executors.newSingleThreadExecutor();
        lastSync = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before sentryHolder.init below, which reads sentry.url and sentry.active from
        // the loaded properties. sentry.active counts as false unless its value is "true",
        // ignoring case.
        reloadProperties();
        // Saved before it is replaced so the custom handler can delegate to it.
        replacedExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        sentryHolder.init(this,
                properties.getProperty("sentry.url"),
                Boolean.parseBoolean(properties.getProperty("sentry.active")));
        // Registered for the application's lifetime. The two receivers update the running flag,
        // the last sync time and the error state.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncDoneReceiver, SyncManager.SYNC_DONE);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncFailNotificationReceiver, SyncManager.SYNC_NOTIFICATION);
        dbHelper = new DB(this);
        // Getting a writable database creates the schema through DB.onCreate on first launch.
        // stateStorage and every caller of getDB depend on this connection.
        db = dbHelper.getWritableDatabase();
        stateStorage = new StateStorage(db);
    }

    /**
     * Setzt Projekt und Credentials und lädt bei gesetztem Projekt den gespeicherten Zustand.
     */
    public void setup(String projectId, String credentials) {
        this.projectId = projectId;
        this.credentials = credentials;
        // Without a project, the stored localization and last sync time are not loaded, and both
        // fields keep their previous values.
        if (projectId != null) {
            reloadCurrentLocalization();
            reloadLastSync();
        }
    }

    /**
     * Reads app.properties from the assets. On failure the message is printed and properties keeps
     * its earlier value, which is null if the file could not be opened.
     */
    private void reloadProperties() {
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open("app.properties");
            properties = new Properties();
            properties.load(inputStream);
        } catch(Exception e){
            System.out.print(e.getMessage());
        } finally{
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void reloadLastSync() {
        lastSync = stateStorage.getLastSync();
    }

    /**
     * Rebuilds the current element from the UniBIN stored in stateStorage. If no UniBIN is stored,
     * currentLocalizationElement keeps its value.
     */
    private void reloadCurrentLocalization() {
        String currentLocalizationUniBIN = stateStorage.getCurrentLocalizationUniBIN();
        if (currentLocalizationUniBIN != null) {
            currentLocalizationElement = new LocalizedElementFactory(new ElementStorage(db)).create(currentLocalizationUniBIN);
        }
    }

    /**
     * @return ID des aktuellen Projekts
     */
    public String getProjectId() {
        return projectId;
    }

    public SQLiteDatabase getDB() {
        return db;
    }

    /**
     * @return aktuelles lokalisiertes Element (null, falls keines)
     */
    public LocalizedElement getCurrentLocalizationElement() {
        return currentLocalizationElement;
    }

    /**
     * Expects a non-null element, because its UniBIN is persisted at once so that setup can
     * restore it later.
     */
    public void setCurrentElement(LocalizedElement localizedElement) {
        currentLocalizationElement = localizedElement;
        stateStorage.storeCurrentLocalizationUniBIN(localizedElement.getUniBIN());
    }

    /**
     * @return String mit den Credentials für das Backend.
     */
    public String getCredentials() {
        return credentials;
    }

    /**
     * @return Zeitpunkt des letzten Syncs (null, falls noch keiner erfolgt ist)
     */
    public Date getLastSync() {
        return lastSync;
    }

    /**
     * Updates memory and stateStorage together, so getLastSync and a later setup agree.
     */
    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
        stateStorage.storeLastSync(lastSync);
    }

    /**
     * Triggert das asynchrone Ausführen der Synchronisation.
     */
    public void triggerSync(ProgressDialog progressDialog, boolean forceReloadStructure) {
        // Returns at once. The task runs on the shared background thread after any earlier queued
        // task.
        syncExecutorService.submit(new SyncTrigger(this, progressDialog, forceReloadStructure));
    }

    /**
     * The user name goes to stateStorage and the clear-text password to the keystore file, so
     * getUserCredentials has to read both.
     */
    public void setUserCredentials(String userName, String clear) {
        stateStorage.storeUserName(userName);
        new PasswordInKeyStore().storePassword(clear);
    }

    /**
     * @return Benutzername und Passwort (null, falls nicht vorhanden)
     */
    public Pair<String, String> getUserCredentials() {
        // Returns null when either part is missing or empty. For example, a stored name with no
        // readable password also gives null.
        String userName = stateStorage.getUserName();
        if (TextUtils.isEmpty(userName)) {
            return null;
        }
        String password = new PasswordInKeyStore().getPassword();
        if (TextUtils.isEmpty(password)) {
            return null;
        }
        return Pair.create(userName, password);
    }

    /**
     * The running flag is persisted in stateStorage rather than held in a field.
     */
    public boolean isSyncRunning() {
        return stateStorage.isSyncRunning();
    }

    public void setSyncRunning(boolean isRunning) {
        stateStorage.setSyncRunning(isRunning);
    }

    private void setLastSyncError(String message) {
        stateStorage.setLastSyncError(message);
    }

    /**
     * @return letzte Fehlermeldung des Syncs.
     */
    public String getLastSyncError() {
        return stateStorage.getLastSyncError();
    }

    private void setLastError(Pair<Integer, String> errorMessage) {
        lastError = errorMessage;
    }

    /**
     * @param titleId Die eben angezeigte Meldung über ihre String-ID
     */
    public void onNotificationDisplayed(int titleId) {
        // Clears the error in the place where syncFailNotificationReceiver put it: sync errors in
        // stateStorage, all others in lastError.
        if (titleId == R.string.error_during_sync) {
            setLastSyncError(null);
        } else {
            setLastError(null);
        }
    }

    /**
     * Listener für Meldung vom SyncManager über einen erfolgten Sync
     */
    private BroadcastReceiver syncDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The presence of SYNC_START marks a finished sync. A missing SYNC_SUCCESS counts as a
            // failure.
            boolean isSyncDone = intent.hasExtra("SYNC_START");
            boolean isSyncSucceeded = intent.getBooleanExtra("SYNC_SUCCESS", false);

            if (isSyncDone) {
                setSyncRunning(false);
                // Only a successful sync changes lastSync, and it is set to the time that sync
                // started, not when it ended. A failed sync only clears the running flag.
                if (isSyncSucceeded) {
                    Date syncStart = (Date)intent.getSerializableExtra("SYNC_START");
                    setLastSync(syncStart);
                }
            }
        }
    };

    /**
     * Listener für Meldung vom SyncManager über einen fehlgeschlagenen Sync
     */
    private BroadcastReceiver syncFailNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing title ID reads as 0, which never equals a resource ID such as
            // error_during_sync, so it ends up in lastError.
            int titleId = intent.getIntExtra("NOTIFICATION_TITLE_ID", 0);
            String notificationMessage = new SyncNotificationReceiver().getNotificationMessage(context, intent);

            if (titleId == R.string.error_during_sync) {
                setLastSyncError(notificationMessage);
            } else {
                setLastError(Pair.create(titleId, notificationMessage));
            }
        }
    };

    /**
     * @return Properties aus der app.properties-Datei.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * @return letzte vom SyncManager generierte Fehlermeldung. Wird genullt, wenn sie schon angezeigt wurde.
     */
    public Pair<Integer, String> getLastError() {
        return lastError;
    }

    /**
     * Loggt den aktuellen User aus, indem alle Daten und gespeicherte Logindaten gelöscht werden
     */
    public void logout() {
        // Rows go first, then the picture and document files and the keystore file, and reset then
        // clears the in-memory fields. stateStorage keeps working afterwards because the tables
        // are emptied, not dropped.
        dbHelper.deleteFromAllTables(db);
        new PictureStore(this).deleteAllPictureFiles();
        new DocumentFileStorage(this).deleteAllDocumentFiles();
        new PasswordInKeyStore().deleteAll();
        reset();
    }

    /**
     * Leaves stateStorage alone, since logout has already deleted its rows.
     */
    private void reset() {
        credentials = null;
        projectId = null;
        currentLocalizationElement = null;
        lastSync = null;
        lastError = null;
    }

    /**
     * Keeps the login password in a keystore file in the app's files directory. The password's
     * UTF-8 bytes are wrapped as an AES secret key entry under one alias. Each instance reloads
     * the file, so nothing is cached between calls.
     */
    private class PasswordInKeyStore {
        private static final String ALIAS = "userName";
        private static final String ALGORITHM = "AES";
        private final Charset CHARSET = Charset.forName("UTF-8");
        private File keyStoreFile;
        private KeyStore.PasswordProtection passwordProtection;

        public PasswordInKeyStore() {
            keyStoreFile = new File(getFilesDir(), "my.keystore");
            passwordProtection = new KeyStore.PasswordProtection("KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
        }

        private void storePassword(String clear) {
            try {
                KeyStore keyStore = getKeyStore();
                // The key bytes are the password itself, which getPassword turns back into a
                // string with the same charset.
                SecretKeySpec secretKeySpec = new SecretKeySpec(clear.getBytes(CHARSET), ALGORITHM);
                KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(secretKeySpec);
                keyStore.setEntry(ALIAS, secretKeyEntry, passwordProtection);
                // Rewrites the whole file, which replaces any earlier password under the same
                // alias.
                try (FileOutputStream out = new FileOutputStream(keyStoreFile)) {
                    keyStore.store(out, passwordProtection.getPassword());
                }
            } catch (Exception e) {
                // Failures are reported with a toast and sent to sentryHolder rather than thrown,
                // so setUserCredentials returns normally.
                Toast.makeText(WBProApplication.this, R.string.cant_store_password_in_keystore, Toast.LENGTH_SHORT).show();
                sentryHolder.captureException(e);
            }
        }

        private String getPassword() {
            try {
                // If nothing is stored under the alias, the cast value is null and the next line
                // throws. The catch below then turns that into a toast and a null result.
                KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)getKeyStore().getEntry(ALIAS, passwordProtection);
                SecretKey secretKey = secretKeyEntry.getSecretKey();
                return new String(secretKey.getEncoded(), CHARSET);
            } catch (Exception e) {
                Toast.makeText(WBProApplication.this, R.string.cant_load_password_from_keystore, Toast.LENGTH_SHORT).show();
                sentryHolder.captureException(e);
            }
            return null;
        }

        void deleteAll() {
            // Deleting the file drops the stored password. The next getKeyStore starts from an
            // empty keystore.
            keyStoreFile.delete();
        }

        private KeyStore getKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
            InputStream fileInputStream = null;
            try {
                // When no file exists the stream stays null, and load with a null stream creates a
                // new, empty keystore.
                if (keyStoreFile.exists()) {
                    fileInputStream = new FileInputStream(keyStoreFile);
                }
            } catch (FileNotFoundException e) {
                sentryHolder.captureException(e);
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                keyStore.load(fileInputStream, passwordProtection.getPassword());
            } finally {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
            return keyStore;
        }
    }

    /**
     * @return E-Mail, an die ein Report geschickt werden soll.
     */
    public String getReportMail() {
        return stateStorage.getReportMail();
    }

    private void setReportMail(String recipient) {
        stateStorage.setReportMail(recipient);
    }

    /**
     * Speichert den Empfänger und triggert das asynchrone Ausführen eines Exports.
     * @param recipient E-Mail, an die der Report geschickt wird
     * @param progressDialog Dialog, der den Fortschritt anzeigt
     */
    public void triggerExport(String recipient, ProgressDialog progressDialog) {
        // Stored before the task is submitted, so it is already in place when the queued export
        // runs.
        setReportMail(recipient);
        syncExecutorService.submit(new ExportTrigger(this, progressDialog));
    }

    public void downloadDocument(long documentId, ProgressDialog progressDialog) {
        // Queued on the same thread as sync and export, so a download waits until any earlier
        // queued or running task finishes.
        syncExecutorService.submit(new DocumentDownloadTrigger(this, documentId, progressDialog));
    }
}
