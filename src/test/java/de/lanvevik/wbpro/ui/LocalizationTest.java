/*
 * Logs in through AppDriver and works the main screen: its title and localization, the buttons
 * that start the defect, document and work-package screens, and the LocalizationFragment list that
 * drills through the element tree. QR codes are built here by AES-encrypting "project;uniBIN" with
 * the app's aes.bl.key and hex-encoding the result, and are then handed to the activity as a
 * scanner result. The helpers idle the main looper before reading the fragment in
 * content_container, because fragment transactions run on that looper.
 */
package de.lanvevik.wbpro.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.lanvevik.wbpro.AppDriver;
import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.StateStorage;
import de.lanvevik.wbpro.ui.defects.DefectListActivity;
import de.lanvevik.wbpro.ui.defects.elimination.DefectEliminationActivity;
import de.lanvevik.wbpro.ui.defects.elimination.DefectEliminator;
import de.lanvevik.wbpro.ui.document.type.DocumentTypeListActivity;
import de.lanvevik.wbpro.ui.localization.LocalizationFragment;
import de.lanvevik.wbpro.ui.workcycle.WorkPackageListActivity;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen, picking a localization and localizing by QR code. */
@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

    @Rule
    public final AppDriver driver = new AppDriver();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Fragment shown(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((MainFunctionsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    private static String items(Activity activity) {
        // Joins each row's texts with newlines and drops the lines that hold only ">", so a level
        // reads as "Küche\nBad".
        return AppDriver.texts(((LocalizationFragment) shown(activity)).getListView()).replace("\n>", "").trim();
    }

    private static void tap(Activity activity, int position) {
        ListView list = ((LocalizationFragment) shown(activity)).getListView();
        // performItemClick is given the row view, its position and its id, the values a real tap
        // passes to the list's listener.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void mainScreenShowsProjectAndLocalizationAndOpensItsFunctions() {
        MainFunctionsActivity main = driver.login();

        assertEquals("4711 Wohnanlage Lindenhof", main.getSupportActionBar().getTitle());
        assertEquals("Wohnanlage Lindenhof", text(main, R.id.localization));
        // The two arrays pair up by index: each button is expected to start the screen at the same
        // index.
        int[] buttons = {R.id.main_function_defects, R.id.main_function_documents, R.id.main_function_appointment};
        Class<?>[] screens = {DefectListActivity.class, DocumentTypeListActivity.class, WorkPackageListActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void mainScreenOffersToContinueAnUnfinishedElimination() {
        driver.login();
        new DefectEliminator(driver.app).storeEliminationNotes("t1", "Fliese bestellt");

        // Starting the main screen again while elimination notes are stored is expected to show a
        // dialog, whose positive button opens DefectEliminationActivity for t1.
        driver.start(new Intent(driver.app, MainFunctionsActivity.class));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(DefectEliminationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("t1", next.getStringExtra(DefectEliminationActivity.TASK_ID));
    }

    @Test
    public void pickerDrillsDownGoesBackAndLocalizesPersistently() {
        MainFunctionsActivity main = driver.login();
        // The header opens the picker at the current element, the root, whose only listed child is
        // Haus A.
        main.findViewById(R.id.localization_header).performClick();
        assertEquals("Haus A", items(main));

        tap(main, 0);
        assertEquals("Erdgeschoss\n1. Obergeschoss", items(main));
        tap(main, 0);
        assertEquals("Wohnung 1\nWohnung 2", items(main));
        // Below the top level, the back button is shown and leads one level up.
        assertTrue(main.findViewById(R.id.back).isShown());
        main.findViewById(R.id.back).performClick();
        assertEquals("Erdgeschoss\n1. Obergeschoss", items(main));
        tap(main, 0);
        tap(main, 0);
        assertEquals("Küche\nBad", items(main));

        // Picking Küche closes the picker, and the header then shows the element's name and its
        // path of short names.
        tap(main, 0);
        assertTrue(shown(main) instanceof MainFunctionsFragment);
        assertEquals("Küche", text(main, R.id.localization));
        assertEquals("WL > A > TH1 > EG > W1", text(main, R.id.localization_path));

        main.findViewById(R.id.localization_header).performClick();
        assertEquals("Küche\nBad", items(main));
        // Tapping the header inside the picker selects the element whose children are listed, here
        // Wohnung 1.
        shown(main).getView().findViewById(R.id.localization_header).performClick();
        assertEquals("Wohnung 1", text(main, R.id.localization));

        // Launching again restores the localization from StateStorage, which holds Wohnung 1's
        // uniBIN.
        driver.launch();
        assertEquals("4711.A.1.EG.W1", new StateStorage(driver.app.getDB()).getCurrentLocalizationUniBIN());
        assertEquals("Wohnung 1", driver.app.getCurrentLocalizationElement().getName());
    }

    private String qrCode(String text) throws Exception {
        // Arrays.copyOf cuts the property's UTF-8 bytes to 16 or pads them with zeros to 16,
        // giving a 128-bit AES key. The IV is 16 zero bytes.
        byte[] key = Arrays.copyOf(driver.app.getProperties().getProperty("aes.bl.key").getBytes(UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        StringBuilder hex = new StringBuilder();
        // Each cipher byte becomes two lowercase hex digits; for example, the byte -1 becomes
        // "ff".
        for (byte b : cipher.doFinal(text.getBytes(UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void scan(MainFunctionsActivity main, String contents) {
        main.findViewById(R.id.scan).performClick();
        // The scan button is expected to start the barcode CaptureActivity for a result. The
        // result is delivered with SCAN_RESULT, and onPostResume is then called by reflection
        // before the looper is idled.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        ReflectionHelpers.callInstanceMethod(main, "onPostResume");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedCodeLocalizesAndClosesThePicker() throws Exception {
        MainFunctionsActivity main = driver.login();
        main.findViewById(R.id.localization_header).performClick();
        assertTrue(shown(main) instanceof LocalizationFragment);

        // The code names project 4711 and element 4711.A.1.EG, and localizing with it is expected
        // to close the open picker.
        scan(main, qrCode("4711;4711.A.1.EG"));

        assertEquals("Erdgeschoss", driver.app.getCurrentLocalizationElement().getName());
        assertTrue(shown(main) instanceof MainFunctionsFragment);
        assertEquals("Erdgeschoss", text(main, R.id.localization));

        // A key longer than 16 bytes counts with its first 16.
        driver.app.getProperties().setProperty("aes.bl.key", "wbQrOrt7Kx2mP9sd-Lindenhof");
        scan(main, qrCode("4711;4711.A.1.EG.W1"));
        assertEquals("Wohnung 1", driver.app.getCurrentLocalizationElement().getName());
    }

    @Test
    public void invalidForeignAndUnknownCodesOnlyShowTheirToast() throws Exception {
        MainFunctionsActivity main = driver.login();
        // Codes and expected toasts pair up by index: plain text that is not a valid code, a code
        // for another project, and an unknown uniBIN in this project. Each must leave the root as
        // the localization.
        String[] codes = {"kein Code", qrCode("0815;4711.A.1.EG"), qrCode("4711;4711.X")};
        int[] toasts = {R.string.qrcode_localization_invalid, R.string.qrcode_localization_wrong_project, R.string.qrcode_localization_unknown_unibin};
        for (int i = 0; i < codes.length; i++) {
            scan(main, codes[i]);
            assertEquals(main.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals("Wohnanlage Lindenhof", driver.app.getCurrentLocalizationElement().getName());
        }
    }
}
