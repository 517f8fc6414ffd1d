/*
 * Logs in before every test, then picks drawer menu items by id and checks what follows: the HTML
 * page a web view loads, the logout dialog or the login screen, and the crash log or Sentry
 * request written after a failed sync or a captured message. The items are triggered through
 * performIdentifierAction on the NavigationView's menu, so the drawer is never opened on screen.
 */
package de.lanvevik.wbpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.joshdholtz.sentry.Sentry;

import de.lanvevik.wbpro.AppDriver;
import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.document.DocumentFileStorage;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.model.media.PictureStore;
import de.lanvevik.wbpro.model.task.TaskStorage;
import de.lanvevik.wbpro.ui.defects.elimination.DefectEliminator;
import de.lanvevik.wbpro.ui.login.LoginActivity;
import de.lanvevik.wbpro.util.SentryHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Project info, imprint, how-to, log out and error reporting. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Rule
    public final AppDriver driver = new AppDriver();
    private WBProApplication app;
    private Activity main;

    @Before
    public void logIn() {
        app = driver.app;
        main = driver.login();
    }

    private void choose(int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * The chosen item starts an activity whose WebView receives its HTML through
     * loadDataWithBaseURL, and the shadow returns the data of that last call.
     */
    private String page(int item) {
        choose(item);
        WebView web = driver.next().findViewById(R.id.webview);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void projectInfoShowsTheRootDescription() {
        assertTrue(page(R.id.drawer_projectinfo).contains("<h2>Wohnanlage Lindenhof</h2>"));
    }

    @Test
    public void imprintShowsItsText() {
        assertEquals(app.getString(R.string.imprint_text), page(R.id.drawer_imprint));
    }

    @Test
    public void howToShowsItsText() {
        assertEquals(app.getString(R.string.howto_text), page(R.id.drawer_howto));
    }

    @Test
    public void logoutIsRefusedWhileLocalPhotosWaitForSync() throws IOException {
        // A photo attached to t1 before any sync counts as unsent data. Logout is therefore
        // expected to show a dialog and to leave the credentials, the photo and the screen as they
        // are.
        DefectEliminator eliminator = new DefectEliminator(app);
        eliminator.storeEliminationNotes("t1", "Fliese bestellt");
        File photo = new PictureStore(app).createPicFile("foto1");
        Files.write(photo.toPath(), new byte[] {1});
        eliminator.addImageId("t1", "foto1", photo.getPath());

        choose(R.id.drawer_logout);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(app.getUserCredentials());
        assertTrue(photo.exists());
    }

    @Test
    public void logoutDeletesDataFilesAndPasswordAndShowsTheLoginForm() {
        // The picture and the document file are created after login so that logout has a file to
        // delete in each store.
        File photo = new PictureStore(app).createPicFile("m1");
        String document = new DocumentFileStorage(app).storeFile(new byte[] {1}, 99);
        assertTrue(photo.exists());

        choose(R.id.drawer_logout);

        assertFalse(new ElementStorage(app.getDB()).hasProject());
        assertNull(new TaskStorage(app.getDB()).findTask("t1"));
        assertFalse(photo.exists());
        assertFalse(new File(document).exists());
        assertNull(app.getUserCredentials());
        // The login screen must have been started and must not be finishing, since it is the
        // screen that remains after logout.
        Activity login = driver.next();
        assertTrue(login instanceof LoginActivity);
        assertFalse(login.isFinishing());
    }

    @Test
    public void inactiveSentryAppendsSyncFailuresToTheCrashLog() throws IOException {
        // Stopping the server makes the sync's POST fail with a ConnectException. With Sentry
        // inactive, the failure and the exception are expected as lines in wbpro.crash.log on
        // external storage.
        driver.stop();
        int syncs = driver.syncCount();
        choose(R.id.drawer_synchronize);
        driver.awaitSync(syncs);

        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "wbpro.crash.log").toPath()), "UTF-8");
        assertTrue(log.contains("[Sync_onFailure] POST - http://localhost:" + driver.server.getPort()));
        assertTrue(log.contains("[exception] Exception caught\njava.net.ConnectException"));
    }

    @Test
    public void activeSentryHandsEventsToTheSentryPackage() throws Exception {
        try (MockWebServer sentry = new MockWebServer()) {
            sentry.start();
            // init with a DSN that points at the MockWebServer and with true turns reporting on.
            // flush then waits up to 5 seconds so that the envelope is sent before takeRequest
            // reads it.
            new SentryHolder().init(app, "http://public@localhost:" + sentry.getPort() + "/1", true);
            new SentryHolder().captureMessage("Failed request on sync", Sentry.SentryEventLevel.ERROR);
            io.sentry.Sentry.flush(5000);

            RecordedRequest sent = sentry.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("/api/1/envelope/", sent.getPath());
            // The envelope body arrives gzip-compressed, so it is unpacked before the message and
            // the release are searched for.
            String envelope = new String(new GZIPInputStream(sent.getBody().inputStream()).readAllBytes(), "UTF-8");
            assertTrue(envelope.contains("Failed request on sync") && envelope.contains("\"release\":\"1.1.1\""));
        } finally {
            // Closing the SDK and initialising again with no DSN and false leaves Sentry inactive
            // for the next test, which the crash-log test needs.
            io.sentry.Sentry.close();
            new SentryHolder().init(app, null, false);
        }
    }
}
