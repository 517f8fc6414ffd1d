/*
 * Each test logs in through AppDriver, which starts the ProjectServer and runs the first sync, and
 * then checks what a sync leaves behind in the database tables, in the picture files and on the
 * server. Drawer syncs use the app's own requester queue. Two tests instead build a SyncManager
 * with a one-element queue, and two tests point sync.port at a MockWebServer so that its responses
 * are scripted. Waiting rests on the count of SYNC_DONE broadcasts: each sync is started only
 * after the count is read, so awaitSync cannot return on an earlier run's broadcast.
 */
package de.lanvevik.wbpro.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import de.lanvevik.wbpro.AppDriver;
import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.localization.LocalizedElementFactory;
import de.lanvevik.wbpro.model.datarecord.DataRecord;
import de.lanvevik.wbpro.model.datarecord.DataRecordStorage;
import de.lanvevik.wbpro.model.document.DocumentStorage;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.model.media.MediaStorage;
import de.lanvevik.wbpro.model.media.PictureStore;
import de.lanvevik.wbpro.model.task.TaskStorage;
import de.lanvevik.wbpro.model.workcycle.WorkPackageStorage;
import de.lanvevik.wbpro.sync.client.TaskMediaPostPreparer;
import de.lanvevik.wbpro.sync.client.TaskSynchronizer;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;
import de.lanvevik.wbpro.ui.defects.elimination.DefectEliminator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Synchronizing: the SyncTrigger queue against the stand-in server, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public final AppDriver driver = new AppDriver();
    private WBProApplication app;

    @Before
    public void useApp() {
        app = driver.app;
    }

    /**
     * The count is read before the menu item is triggered, so a sync that ends while the main
     * looper idles still raises it above the value that awaitSync waits to pass.
     */
    private void syncFromDrawer(Activity activity) {
        int syncs = driver.syncCount();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_synchronize, 0);
        driver.awaitSync(syncs);
    }

    /**
     * Gives the file that PictureStore uses for a media id. The tests compare it both with the
     * file on disk and with the path stored in MediaStorage.
     */
    private File picture(String mediaId) {
        return new PictureStore(app).createPicFile(mediaId);
    }

    @Test
    public void firstSyncFillsTablesAndFiles() {
        // login returns only after the first sync's broadcast, so every table checked below has
        // already been filled.
        driver.login();

        assertEquals("Wohnanlage Lindenhof", new ElementStorage(app.getDB()).getRootElement().getProperties().get("name").getAsString());
        TaskStorage tasks = new TaskStorage(app.getDB());
        // The test expects the first sync to store these five tasks and to leave t3 out of the
        // task table.
        for (String kept : new String[] {"t1", "t2", "t4", "t5", "t6"}) {
            assertNotNull(kept, tasks.findTask(kept));
        }
        assertNull(tasks.findTask("t3"));
        assertEquals(1, new DataRecordStorage(app.getDB()).getDataRecordsForTask("t2").size());
        // Each photo must be downloaded to its PictureStore file and also recorded in MediaStorage
        // under that same absolute path.
        for (String media : new String[] {"m1", "m2", "m3", "m4"}) {
            assertTrue(media, picture(media).exists());
            assertEquals(picture(media).getAbsolutePath(), new MediaStorage(app.getDB()).getMediaPath(media));
        }
        assertEquals("Estrich EG", new WorkPackageStorage(app.getDB()).getWorkPackage(3).getName());
        assertEquals("Werkvertrag Fliesen", new DocumentStorage(app.getDB()).getDocumentByDocumentId(3).getDisplayName());
        // A finished sync is expected to set the last sync time and to clear the running flag.
        assertNotNull(app.getLastSync());
        assertFalse(app.isSyncRunning());
    }

    @Test
    public void nextSyncUploadsEliminatedDefectWithRecordAndPhoto() throws IOException {
        Activity main = driver.login();
        DefectEliminator eliminator = new DefectEliminator(app);
        // The notes stored here are expected to become the uploaded record's description.
        eliminator.storeEliminationNotes("t1", "Fliese ersetzt");
        PictureStore pictures = new PictureStore(app);
        // The photo bytes are written to the DEFAULT picture file, and storeDepositedPicture then
        // yields foto1's file. The byte comparison on the server later shows that this content is
        // uploaded under the id foto1.
        byte[] photo = Files.readAllBytes(Paths.get("stubs/server/data/medias/m3.jpg"));
        Files.write(pictures.createPicFile("DEFAULT").toPath(), photo);
        eliminator.addImageId("t1", "foto1", pictures.storeDepositedPicture("foto1").getAbsolutePath());
        eliminator.setDefectEliminated("t1", "Fliese ersetzt");

        syncFromDrawer(main);

        // After the upload, the server's copy of t1 is expected to have the status CONTROL_DEFECT.
        assertEquals("CONTROL_DEFECT", driver.server.find(AppDriver.PROJECT, "t1").get("status").getAsString());
        // The record id is created on the device, so it is read back from the database before the
        // record is looked up on the server.
        DataRecord record = new DataRecordStorage(app.getDB()).getDataRecordsForTask("t1").get(0);
        JsonObject uploaded = driver.server.find(AppDriver.PROJECT, record.getId());
        assertEquals("Fliese ersetzt", uploaded.get("description").getAsString());
        assertEquals("foto1", uploaded.getAsJsonArray("images").get(0).getAsString());
        assertArrayEquals(photo, driver.server.media(AppDriver.PROJECT, "foto1"));
        // Once the upload is done, LocalSyncCheck is expected to find nothing left to send.
        assertFalse(new LocalSyncCheck(app).needsSync());
    }

    @Test
    public void structureIsReloadedOnlyWhenTheServerVersionIsNewer() {
        Activity main = driver.login();
        ElementStorage elements = new ElementStorage(app.getDB());
        // A deep element is selected first so that a reset can be seen: while the server version
        // is unchanged the sync keeps Küche, and after raiseVersion the reloaded structure puts
        // the current localization back to the root.
        app.setCurrentElement(new LocalizedElementFactory(elements).create("4711.A.1.EG.W1.K"));

        syncFromDrawer(main);
        assertEquals("Küche", app.getCurrentLocalizationElement().getName());

        driver.server.raiseVersion(AppDriver.PROJECT);
        syncFromDrawer(main);
        assertEquals("Wohnanlage Lindenhof", app.getCurrentLocalizationElement().getName());
        // The reloaded root carries the server's raised version, which the test expects to be 4.
        assertEquals(4, elements.getRootElement().getProperties().get("version").getAsInt());
    }

    @Test
    public void eliminatedAndDetachedTasksAreDeletedWithRecordsAndPhotos() throws IOException {
        Activity main = driver.login();
        try (MockWebServer mock = new MockWebServer()) {
            // This is the scripted task list: t2 comes back as DEFECT_ELIMINATED and t5 with
            // treeIndex -1, and the test expects both to be deleted locally together with their
            // records and photos.
            mock.enqueue(new MockResponse().setBody("[{\"id\": \"t2\", \"status\": \"DEFECT_ELIMINATED\", \"treeIndex\": 7},"
                    + " {\"id\": \"t5\", \"status\": \"DEFECTIVE\", \"treeIndex\": -1}]"));
            mock.start();
            // sync.port is changed only after login, so the login sync used the ProjectServer and
            // only this run reads from the mock.
            app.getProperties().setProperty("sync.port", String.valueOf(mock.getPort()));
            // Only TaskSynchronizer runs, so the scripted task list is the only response this run
            // is given.
            Queue<SyncRequester> queue = new LinkedList<>(List.of(new TaskSynchronizer(app)));
            int syncs = driver.syncCount();
            new SyncManager(queue, app, new ProgressDialog(main)).synchronize();
            driver.awaitSync(syncs);
        }

        TaskStorage tasks = new TaskStorage(app.getDB());
        assertNull(tasks.findTask("t2"));
        assertNull(tasks.findTask("t5"));
        assertNotNull(tasks.findTask("t1"));
        assertTrue(new DataRecordStorage(app.getDB()).getDataRecordsForTask("t2").isEmpty());
        // m2 and m4 are expected to lose both their picture file and their MediaStorage row, while
        // m1 is expected to keep its file.
        for (String gone : new String[] {"m2", "m4"}) {
            assertFalse(gone, picture(gone).exists());
            assertNull(gone, new MediaStorage(app.getDB()).getMediaPath(gone));
        }
        assertTrue(picture("m1").exists());
        // t6 shows the photo of t5 as well, so it stays.
        assertEquals(picture("m3").getAbsolutePath(), new MediaStorage(app.getDB()).getMediaPath("m3"));
        assertTrue(picture("m3").exists());
    }

    @Test
    public void runWithNothingToSendEndsAtOnce() {
        Activity main = driver.login();
        // With nothing pending, TaskMediaPostPreparer is expected to end the run at once. The test
        // passes as soon as a SYNC_DONE broadcast arrives; otherwise waitFor fails it after 20
        // seconds.
        Queue<SyncRequester> queue = new LinkedList<>(List.of(new TaskMediaPostPreparer(app)));
        int syncs = driver.syncCount();
        new SyncManager(queue, app, new ProgressDialog(main)).synchronize();
        driver.awaitSync(syncs);
    }

    @Test
    public void lockedProjectAndServerErrorEndTheRunWithTheirMessage() throws IOException {
        Activity main = driver.login();
        try (MockWebServer mock = new MockWebServer()) {
            mock.start();
            app.getProperties().setProperty("sync.port", String.valueOf(mock.getPort()));
            java.util.Date lastSync = app.getLastSync();

            // A 423 response is expected to stop the run after its first request and to leave
            // project_locked as the last error.
            mock.enqueue(new MockResponse().setResponseCode(423));
            syncFromDrawer(main);
            assertEquals(1, mock.getRequestCount());
            assertEquals(R.string.project_locked, (int) app.getLastError().first);

            // A 500 response likewise ends the run after one request, bringing the count to 2. The
            // test expects the admin-contact message and expects lastSync to keep its value from
            // the login sync.
            mock.enqueue(new MockResponse().setResponseCode(500));
            syncFromDrawer(main);
            assertEquals(2, mock.getRequestCount());
            assertEquals(app.getString(R.string.contact_admin_on_sync_error), app.getLastSyncError());
            assertEquals(lastSync, app.getLastSync());
        }
    }
}
