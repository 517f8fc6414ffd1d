/*
 * Exercises the defect screens against the project data the driver logs into: the grouped defect
 * list, a defect's details, eliminating a defect with a note and a photo, and e-mailing the
 * report. logIn runs before every test, and screens are read back as text through AppDriver.texts.
 * Background work is awaited either by idling the main looper or by comparing the driver's sync
 * count before and after the triggering click. A capture is simulated by registering a camera
 * activity and copying a file into the app's picture file.
 */
package de.lanvevik.wbpro.ui.defects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.drawable.OrientedDrawable;
import com.google.android.material.navigation.NavigationView;

import de.lanvevik.wbpro.AppDriver;
import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.StateStorage;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.localization.LocalizedElementFactory;
import de.lanvevik.wbpro.model.datarecord.DataRecord;
import de.lanvevik.wbpro.model.datarecord.DataRecordStorage;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.model.media.MediaStorage;
import de.lanvevik.wbpro.model.media.PictureStore;
import de.lanvevik.wbpro.model.task.Status;
import de.lanvevik.wbpro.model.task.TaskStorage;
import de.lanvevik.wbpro.ui.defects.details.DefectDetailActivity;
import de.lanvevik.wbpro.ui.defects.elimination.DefectEliminationActivity;
import de.lanvevik.wbpro.ui.defects.elimination.DefectEliminator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The defect list, defect details, eliminating a defect and exporting the defect report. */
@RunWith(RobolectricTestRunner.class)
public class DefectTest {

    @Rule
    public final AppDriver driver = new AppDriver();
    /**
     * Set in logIn from the driver, so it is the same application object the started screens run
     * in.
     */
    private WBProApplication app;

    @Before
    public void logIn() {
        app = driver.app;
        driver.login();
    }

    /**
     * Runs the tasks queued on the main looper, so dialogs, toasts and finishing posted by a click
     * have happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the group header text with the text of each child, but only while the group is
     * expanded; a collapsed group yields just its header.
     */
    private static String texts(ExpandableListView list, int group) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder out = new StringBuilder(AppDriver.texts(adapter.getGroupView(group, true, null, list)));
        for (int child = 0; list.isGroupExpanded(group) && child < adapter.getChildrenCount(group); child++) {
            out.append(AppDriver.texts(adapter.getChildView(group, child, false, null, list)));
        }
        return out.toString();
    }

    private ExpandableListView defectList() {
        return driver.start(new Intent(app, DefectListActivity.class)).findViewById(android.R.id.list);
    }

    /**
     * Builds the element for the uniBIN from the stored structure and makes it the current
     * localization that the list screens show defects for.
     */
    private void localize(String uniBIN) {
        app.setCurrentElement(new LocalizedElementFactory(new ElementStorage(app.getDB())).create(uniBIN));
    }

    @Test
    public void defectListGroupsDefectsByElementAndOpensDetails() {
        ExpandableListView list = defectList();

        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        // Only the first line of each group, its header, is compared, so this checks the group
        // order alone.
        assertEquals("Erdgeschoss\nKüche\nBad\nSchlafzimmer\n", texts(list, 0).split("\n")[0] + "\n" + texts(list, 1).split("\n")[0]
                + "\n" + texts(list, 2).split("\n")[0] + "\n" + texts(list, 3).split("\n")[0] + "\n");
        list.expandGroup(2);
        assertEquals("Bad\nBrandschutzmanschette fehlt\nFeuerfest AG, Brandschutz\nSilikonfuge an der Wanne fehlt\nBad & Wasser KG, Sanitär\n", texts(list, 2));

        View child = list.getExpandableListAdapter().getChildView(2, 0, false, null, list);
        // performItemClick needs the child's flat list position, derived from its packed group and
        // child position, plus the child id; the started intent must carry the id of that defect's
        // task.
        list.performItemClick(child, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), list.getExpandableListAdapter().getChildId(2, 0));
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(DefectDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("t4", details.getStringExtra(DefectDetailActivity.TASK_ID));
    }

    @Test
    public void singleGroupOpensExpandedAndNoDefectsShowTheEmptyText() {
        // With a single group the list opens it already expanded, so texts includes the child
        // without calling expandGroup.
        localize("4711.A.1.EG.W1.K");
        ExpandableListView list = defectList();
        assertTrue(list.isGroupExpanded(0));
        assertEquals("Küche\nFliese an der Spüle gesprungen\nFliesen Huber GmbH, Fliesenarbeiten\n", texts(list, 0));

        // At an element without defects the adapter has no groups, and the empty view shows the
        // matching message.
        localize("4711.A.1.EG.W2");
        list = defectList();
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals(app.getString(R.string.no_defect_at_localization), ((TextView) list.getEmptyView()).getText().toString());
    }

    @Test
    public void listComesBackOnceAfterRotationAndFromTheRootWhenTheLocalizationIsGone() {
        // A restart finds the stored localization no longer in the structure.
        new StateStorage(app.getDB()).storeCurrentLocalizationUniBIN("4711.B");
        // Running setup again as on a restart must fall back to the root element, since the stored
        // uniBIN is missing from the structure: all four groups and the root's name appear.
        app.setup(AppDriver.PROJECT, app.getCredentials());
        Activity defects = driver.start(new Intent(app, DefectListActivity.class));
        assertEquals(4, ((ExpandableListView) defects.findViewById(android.R.id.list)).getExpandableListAdapter().getGroupCount());
        assertEquals("Wohnanlage Lindenhof", ((TextView) defects.findViewById(R.id.localization)).getText().toString());

        // Recreating the activity, as on rotation, must not add the content a second time, so the
        // container keeps exactly one child.
        Activity rotated = driver.controllerOf(defects).recreate().get();
        assertEquals(1, ((ViewGroup) rotated.findViewById(R.id.content_container)).getChildCount());
    }

    @Test
    public void detailsShowTaskPhotosAndRecordHistory() {
        Activity details = driver.start(DefectDetailActivity.createIntent(app, "t2"));
        String shown = AppDriver.texts(details.findViewById(R.id.content_container));

        // Checks task fields, checklist names and the record history of t2, with each record's
        // author, status and note.
        for (String expected : new String[] {"Bad & Wasser KG, Sanitär", "Silikonfuge an der Wanne fehlt", "Dokumentation", "Abnahme",
                "Anna Berger", "Mangel behoben - zu kontrollieren", "Max Huber", "Fuge neu gezogen"}) {
            assertTrue(expected, shown.contains(expected));
        }
        // Eliminating is not offered for t2, but it is for t1, as the last line checks.
        assertFalse(details.findViewById(R.id.defect_done).isEnabled());
        ImageView photo = (ImageView) ((ViewGroup) details.findViewById(R.id.defect_picture_group)).getChildAt(0);
        assertEquals("m2", photo.getTag());
        // The photo's tag is its media id; the angle is read by reflection from a private field of
        // OrientedDrawable, and the photo must be rotated by 90.
        assertEquals(90, (int) ReflectionHelpers.getField((OrientedDrawable) photo.getDrawable(), "mRotationAngle"));
        // A record's images are nested under its view and found first by the record tag, then by
        // the media tag.
        assertNotNull(((ViewGroup) details.findViewById(R.id.defect_records_group)).findViewWithTag("r1").findViewWithTag("m4"));

        assertTrue(driver.start(DefectDetailActivity.createIntent(app, "t1")).findViewById(R.id.defect_done).isEnabled());
    }

    @Test
    public void detailsCloseWhenASyncRemovedTheDefect() throws IOException {
        Activity details = driver.start(DefectDetailActivity.createIntent(app, "t1"));
        // Posts an eliminated status for t1 directly to the driver's server using the test user's
        // basic credentials, so the next sync brings t1 back changed.
        Request elimination = new Request.Builder()
                .url("http://localhost:" + driver.server.getPort() + "/projects/4711/tasks/synchronize?since=0&version=3")
                .header("Authorization", Credentials.basic(AppDriver.USER, AppDriver.PASSWORD))
                .post(RequestBody.create(MediaType.parse("application/json"), "[{\"id\": \"t1\", \"status\": \"DEFECT_ELIMINATED\", \"recordedAt\": 1}]"))
                .build();
        new OkHttpClient().newCall(elimination).execute().close();

        // The drawer's synchronize entry starts the sync; afterwards the detail screen must report
        // that the defect is gone and finish.
        int syncs = driver.syncCount();
        ((NavigationView) details.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_synchronize, 0);
        driver.awaitSync(syncs);

        assertEquals(app.getString(R.string.defect_not_longer_on_device), ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
    }

    @Test
    public void missingPhotoShowsOnePlaceholderAfterASync() {
        // Deleting the stored file of media m2 leaves t2's photo missing; after a sync the picture
        // group must still hold one view, not a second placeholder.
        new File(new MediaStorage(app.getDB()).getMediaPath("m2")).delete();
        Activity details = driver.start(DefectDetailActivity.createIntent(app, "t2"));
        int syncs = driver.syncCount();
        ((NavigationView) details.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_synchronize, 0);
        driver.awaitSync(syncs);

        assertEquals(1, ((ViewGroup) details.findViewById(R.id.defect_picture_group)).getChildCount());
    }

    /**
     * Clicking done starts the elimination screen for a result; peek leaves that intent queued on
     * details, so it can be read again later when the result is delivered.
     */
    private DefectEliminationActivity openElimination(Activity details) {
        details.findViewById(R.id.defect_done).performClick();
        return driver.start(shadowOf(details).peekNextStartedActivityForResult().intent);
    }

    /** The camera app: it writes its photo into the file the capture intent names and returns OK. */
    private void takePhoto(DefectEliminationActivity elimination) throws IOException {
        takePhoto(elimination, "stubs/server/data/medias/m1.jpg");
    }

    /**
     * Registers a camera activity for ACTION_IMAGE_CAPTURE in the default category and grants
     * CAMERA, so the app finds a handler and does not stop at a permission request. The given file
     * then replaces whatever is in the file PictureStore creates under the name DEFAULT, before an
     * OK result is delivered.
     */
    private void takePhoto(DefectEliminationActivity elimination, String photo) throws IOException {
        ComponentName camera = new ComponentName("de.example.camera", "de.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        elimination.findViewById(R.id.defect_elim_continue_with_picture).performClick();
        Intent capture = shadowOf(elimination).getNextStartedActivityForResult().intent;
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.copy(Paths.get(photo), new PictureStore(app).createPicFile("DEFAULT").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result is delivered through the driver and the looper is idled, so the dialog the
        // app shows after a capture exists when the caller goes on.
        driver.returnWithResult(elimination, () -> shadowOf(elimination).receiveResult(capture, Activity.RESULT_OK, null));
        idle();
    }

    @Test
    public void eliminationWithNotesAndPhotoMarksTheDefectControlled() throws IOException {
        Activity details = driver.start(DefectDetailActivity.createIntent(app, "t1"));
        DefectEliminationActivity elimination = openElimination(details);
        driver.type(elimination, R.id.defect_elim_note, "Fliese ersetzt");

        takePhoto(elimination);
        // The negative button of that dialog completes the elimination: t1 then waits for control,
        // has no open record, and the screen returns SUCCESS and finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals(Status.CONTROL_DEFECT, new TaskStorage(app.getDB()).findTask("t1").getStatus());
        DataRecord record = new DefectEliminator(app).getOpenDataRecordForTask("t1");
        assertNull(record);
        assertEquals(DefectEliminationActivity.SUCCESS, shadowOf(elimination).getResultCode());
        assertTrue(elimination.isFinishing());
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent, DefectEliminationActivity.SUCCESS, null);
        assertTrue(details.isFinishing());

        // The finished record keeps the typed note, the logged-in user and the photo; both the
        // image file and a copy with the _RAW suffix must exist.
        DataRecord finished = new DataRecordStorage(app.getDB()).getDataRecordsForTask("t1").get(0);
        assertEquals("Fliese ersetzt", finished.getDescription());
        assertEquals(AppDriver.USER, finished.getUserName());
        File photo = new File(new MediaStorage(app.getDB()).getMediaPath(finished.getImages().get(0).getAsString()));
        assertTrue(photo.exists());
        assertTrue(new File(photo.getPath() + "_RAW").exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes pictures for real
    public void eliminationIsCancelledQuietlyOnlyWithoutInputAndFinishNeedsNotesAndPhoto() throws IOException {
        // With nothing typed or captured, continue stays disabled and back closes the screen at
        // once, leaving no open record.
        Activity details = driver.start(DefectDetailActivity.createIntent(app, "t1"));
        DefectEliminationActivity empty = openElimination(details);
        assertFalse(empty.findViewById(R.id.defect_elim_continue).isEnabled());
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
        assertNull(new DefectEliminator(app).getOpenDataRecordForTask("t1"));

        DefectEliminationActivity elimination = openElimination(details);
        driver.type(elimination, R.id.defect_elim_note, "Fliese ersetzt");
        // A camera app that wrote no picture adds none.
        takePhoto(elimination, "stubs/server/data/documents/pflege.pdf");
        // Cancelling the dialog after each capture keeps the screen open; the PDF adds no image
        // and the JPEG adds one, as the count of one at the end shows.
        ShadowDialog.getLatestDialog().cancel();
        takePhoto(elimination);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(elimination.findViewById(R.id.defect_elim_continue).isEnabled());

        // A note of just a space counts as missing: continue is refused with a toast and t1 stays
        // defective.
        driver.type(elimination, R.id.defect_elim_note, " ");
        elimination.findViewById(R.id.defect_elim_continue).performClick();
        assertEquals(app.getString(R.string.notes_required), ShadowToast.getTextOfLatestToast());
        assertEquals(Status.DEFECTIVE, new TaskStorage(app.getDB()).findTask("t1").getStatus());

        // With a photo already taken, back asks before cancelling instead of finishing, and the
        // open record keeps its single image.
        elimination.onBackPressed();
        assertFalse(elimination.isFinishing());
        assertEquals(app.getString(R.string.ask_cancel_defect_elimination), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, new DefectEliminator(app).getOpenDataRecordForTask("t1").getImages().size());
    }

    @Test
    public void exportSendsTheReportOfTheCurrentLocalizationToTheGivenAddress() throws IOException {
        // The stored address fills the export dialog; the test replaces it, and the sent mail must
        // use the new address and list only defects of the current localization.
        new StateStorage(app.getDB()).setReportMail("alt@lindenhof.de");
        Activity defects = driver.start(new Intent(app, DefectListActivity.class));
        defects.findViewById(R.id.export).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView mail = dialog.findViewById(R.id.export_mail);
        assertEquals("alt@lindenhof.de", mail.getText().toString());

        mail.setText("bauleitung@lindenhof.de");
        int syncs = driver.syncCount();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.awaitSync(syncs);

        assertEquals(app.getString(R.string.export_will_be_sent), ShadowToast.getTextOfLatestToast());
        File[] sent = driver.server.getOutbox().toFile().listFiles();
        // The first file in the server's outbox is read as UTF-8 and must begin with the To
        // header.
        String report = new String(Files.readAllBytes(sent[0].toPath()), "UTF-8");
        assertTrue(report.startsWith("To: bauleitung@lindenhof.de\n"));
        assertTrue(report.contains("Fliese an der Spüle gesprungen") && report.contains("Silikonfuge an der Wanne fehlt"));
        assertFalse(report.contains("Kratzer im Parkett"));
    }
}
