/*
 * Covers the document screens, from the type list through a type's document list to opening a PDF,
 * and the list of work packages by day with its detail screen. logIn sets up a logged-in app; the
 * helpers set the current localization, start the type list and tap into a document list with its
 * first two groups expanded. Downloads and syncs run in the background, so tests wait for a
 * started activity or on the driver's sync count, and two tests point the sync port at a
 * MockWebServer that sends its own answer.
 */
package de.lanvevik.wbpro.ui.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.lanvevik.wbpro.AppDriver;
import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.StateStorage;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.localization.LocalizedElementFactory;
import de.lanvevik.wbpro.model.document.DocumentStorage;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.DocumentListLoader;
import de.lanvevik.wbpro.sync.client.WorkCycleRequester;
import de.lanvevik.wbpro.ui.document.type.DocumentTypeListActivity;
import de.lanvevik.wbpro.ui.workcycle.WorkPackageListActivity;
import de.lanvevik.wbpro.ui.workcycle.details.WorkPackageActivity;
import de.lanvevik.wbpro.util.DateFormatting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Documents and work packages by day. */
@RunWith(RobolectricTestRunner.class)
public class DocumentAndWorkPackageTest {

    @Rule
    public final AppDriver driver = new AppDriver();
    private WBProApplication app;

    @Before
    public void logIn() {
        app = driver.app;
        driver.login();
    }

    /**
     * Reads each row's text and marks a disabled row with " (aus)", so one string compare checks
     * both the names and the enabled state.
     */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.append(((TextView) row.findViewById(R.id.list_item_text)).getText()).append(row.isEnabled() ? "" : " (aus)").append('\n');
        }
        return out.toString();
    }

    /**
     * The localization is set before the screen starts, because the type rows are enabled
     * according to the documents at that element.
     */
    private ListView typeList(String uniBIN) {
        app.setCurrentElement(new LocalizedElementFactory(new ElementStorage(app.getDB())).create(uniBIN));
        return driver.start(new Intent(app, DocumentTypeListActivity.class)).findViewById(android.R.id.list);
    }

    /** Taps a document of the list and returns the PDF viewer intent that the app starts. */
    private Intent open(ExpandableListView list, int group) {
        tap(list, group);
        // The download runs in the background, so this waits until an activity has been started
        // and then takes it.
        driver.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static void tap(ExpandableListView list, int group) {
        View row = list.getExpandableListAdapter().getChildView(group, 0, false, null, list);
        // Always taps the first child of the group, using its flat position and child id.
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)),
                list.getExpandableListAdapter().getChildId(group, 0));
    }

    private int icon(ExpandableListView list, int group) {
        ImageView icon = list.getExpandableListAdapter().getChildView(group, 0, false, null, list).findViewById(R.id.document_item_icon);
        // Returns the resource id the icon was created from, which tells the cloud icon shown
        // before download from the plain icon shown after it.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private ExpandableListView planList(ListView types) {
        return documentList(types, 0);
    }

    private ExpandableListView documentList(ListView types, int type) {
        // Clicks the type row at index type and takes the next started screen; the first two
        // groups are expanded so their children can be read and tapped.
        types.performItemClick(types.getChildAt(type), type, type);
        ExpandableListView plans = driver.next().findViewById(android.R.id.list);
        plans.expandGroup(0);
        plans.expandGroup(1);
        return plans;
    }

    @Test
    public void documentTypesListDocumentsWhichDownloadAndOpenAsPdf() throws IOException {
        assertEquals("Plan\nProtokoll\nVertrag\nAnleitungen\nAlle Dokumente\n", rows(typeList("4711")));
        // At an element without documents every type row is disabled.
        assertEquals("Plan (aus)\nProtokoll (aus)\nVertrag (aus)\nAnleitungen (aus)\nAlle Dokumente (aus)\n", rows(typeList("4711.A.1.EG.W2")));

        ExpandableListView plans = planList(typeList("4711"));
        assertEquals("Erdgeschoss\nGrundriss Erdgeschoss\n", AppDriver.texts(plans.getExpandableListAdapter().getGroupView(0, true, null, plans))
                + AppDriver.texts(plans.getExpandableListAdapter().getChildView(0, 0, false, null, plans)));
        assertEquals(R.drawable.plaene_cloud, icon(plans, 0));

        Intent viewer = open(plans, 0);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("de.lanvevik.wbpro.fileprovider", viewer.getData().getAuthority());
        String path = new DocumentStorage(app.getDB()).getDocumentByDocumentId(1).getPath();
        // Document 1 now has a stored path, and that file must match the server's PDF byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/documents/grundriss-eg.pdf")), Files.readAllBytes(Paths.get(path)));

        // A second open must reuse the stored file: the URI is the same, no sync runs and the icon
        // loses its cloud variant.
        int syncs = driver.syncCount();
        plans.expandGroup(0);
        assertEquals(viewer.getData(), open(plans, 0).getData());
        assertEquals(syncs, driver.syncCount());
        assertEquals(R.drawable.plaene, icon(plans, 0));
    }

    @Test
    public void documentAboveTheWarnSizeDownloadsOnlyAfterAsking() {
        ExpandableListView plans = planList(typeList("4711"));
        tap(plans, 1);

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The second plan is over the warn size, so the tap first asks with the size and starts
        // nothing; only the positive button starts the download and then the viewer.
        assertEquals(app.getString(R.string.ask_download_file_argsize, "1 MB"), shadowOf(question).getMessage().toString());
        assertFalse(shadowOf(app).peekNextStartedActivity() != null);
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        driver.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("application/pdf", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void documentDroppedAtOneLocalizationStaysAtTheOther() throws IOException {
        ListView types = typeList("4711");
        open(documentList(types, 2), 0);
        // The mock answers the document list with document 3 at 4711.A; after this one sync the
        // stored document must keep that uniBIN.
        try (MockWebServer mock = new MockWebServer()) {
            mock.enqueue(new MockResponse().setBody("[{\"id\": 3, \"displayName\": \"Werkvertrag Fliesen\", \"uniBIN\": \"4711.A\","
                    + " \"documentType\": \"Vertrag\", \"version\": \"1\", \"size\": 15000}]"));
            mock.start();
            // Setting sync.port to the mock's port points this sync at it, and the try block
            // closes the server afterwards.
            app.getProperties().setProperty("sync.port", String.valueOf(mock.getPort()));
            int syncs = driver.syncCount();
            new SyncManager(new LinkedList<>(List.of(new DocumentListLoader(app))), app, new ProgressDialog(types.getContext())).synchronize();
            driver.awaitSync(syncs);
        }
        assertEquals("4711.A", new DocumentStorage(app.getDB()).getDocumentByDocumentId(3).getUniBIN());
    }

    @Test
    public void downloadEndingAfterTheScreenClosedOpensNothing() {
        ExpandableListView plans = planList(typeList("4711"));
        int syncs = driver.syncCount();
        // The screen finishes right after the tap and the driver ends finished activities; the
        // download must still store its file but start no viewer.
        tap(plans, 0);
        ((Activity) plans.getContext()).finish();
        driver.endFinished();

        driver.awaitSync(syncs);
        assertNotNull(new DocumentStorage(app.getDB()).getDocumentByDocumentId(1).getPath());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void workPackagesOfTheDayOpenWithTheirDetails() {
        Activity packages = driver.start(new Intent(app, WorkPackageListActivity.class));
        ListView list = packages.findViewById(android.R.id.list);
        TextView day = packages.findViewById(R.id.workcycle_day);
        // The day label starts at today; stepping forward one day changes the label and drops a
        // package, and tapping the label goes back to today.
        String today = DateFormatting.EE_ddMMyyyy.format(new Date());
        assertEquals(today, day.getText().toString());
        assertEquals("Ausbau EG\nEstrich EG\nKüchenmontage\nKüche aufbauen\nRohbau\nDachabdichtung\n", names(list));

        packages.findViewById(R.id.workcycle_day_inc).performClick();
        assertFalse(day.getText().toString().equals(today));
        assertFalse(names(list).contains("Küche aufbauen"));
        day.performClick();
        assertEquals(today, day.getText().toString());

        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(WorkPackageActivity.class.getName(), details.getComponent().getClassName());
        Activity detailScreen = driver.start(details);
        String shown = AppDriver.texts(detailScreen.findViewById(R.id.content_container));
        ListView stages = detailScreen.findViewById(android.R.id.list);
        shown += AppDriver.texts(stages.getAdapter().getView(0, null, stages)) + AppDriver.texts(stages.getAdapter().getView(1, null, stages));
        // 86400000 ms is one day, so the expected interval runs from now minus one day to now plus
        // two days, formatted with the same formatter.
        Date start = new Date(System.currentTimeMillis() - 86400000L);
        Date end = new Date(System.currentTimeMillis() + 2 * 86400000L);
        String interval = DateFormatting.ddMMyyyy.format(start) + " bis " + DateFormatting.ddMMyyyy.format(end);
        for (String expected : new String[] {"Ausbau EG", "Estrich EG", "Estrich Maier", "Estrich", interval, "Ausführung\nAbnahme"}) {
            assertTrue(expected, shown.contains(expected));
        }
    }

    @Test
    public void workPackageScreensOutliveRotationRestartAndRemoval() throws IOException {
        // A restart finds the stored localization no longer in the structure.
        new StateStorage(app.getDB()).storeCurrentLocalizationUniBIN("4711.B");
        // setup must fall back to the root when the stored uniBIN is gone, and recreating the list
        // must not add its content a second time.
        app.setup(AppDriver.PROJECT, app.getCredentials());
        Activity packages = driver.start(new Intent(app, WorkPackageListActivity.class));
        assertEquals("Ausbau EG\nEstrich EG\nKüchenmontage\nKüche aufbauen\nRohbau\nDachabdichtung\n", names(packages.findViewById(android.R.id.list)));
        packages = driver.controllerOf(packages).recreate().get();
        assertEquals(1, ((ViewGroup) packages.findViewById(R.id.content_container)).getChildCount());

        ListView list = packages.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Activity details = driver.next();
        // The detail screen is stopped while a sync returns no work cycles, packages or stages;
        // once restarted it must finish, because its package is gone.
        driver.controllerOf(details).pause().stop();
        try (MockWebServer mock = new MockWebServer()) {
            mock.enqueue(new MockResponse().setBody("{\"workCycles\": [], \"workPackages\": [], \"workStages\": []}"));
            mock.start();
            app.getProperties().setProperty("sync.port", String.valueOf(mock.getPort()));
            int syncs = driver.syncCount();
            new SyncManager(new LinkedList<>(List.of(new WorkCycleRequester(app))), app, new ProgressDialog(packages)).synchronize();
            driver.awaitSync(syncs);
        }
        driver.controllerOf(details).restart().resume();
        assertTrue(details.isFinishing());
    }

    /**
     * Each row adds a line with its cycle name and then a line with its package name, which is why
     * the expected strings alternate.
     */
    private static String names(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.append(((TextView) row.findViewById(R.id.workpackageitem_cycle)).getText()).append('\n')
                    .append(((TextView) row.findViewById(R.id.workpackageitem_name)).getText()).append('\n');
        }
        return out.toString();
    }
}
