/*
 * Drives the login screen through the shared AppDriver rule and checks what each outcome leaves
 * behind: the started activity, the toast, the dialog state, and the credentials and project
 * stored on the application. Tests that expect a server round trip read the sync count before
 * clicking and wait for it afterwards, so the assertions run only after the background work is
 * done.
 */
package de.lanvevik.wbpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Pair;

import de.lanvevik.wbpro.AppDriver;
import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.localization.LocalizedElementFactory;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.ui.login.LoginActivity;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in and staying logged in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * As a JUnit rule, a fresh driver wraps each test and provides the application object and the
     * UI helpers used below.
     */
    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void appStartsToLoginFormAndEmptyFieldsSendNothing() {
        Activity login = driver.launch();
        assertTrue(login instanceof LoginActivity);
        assertTrue(login.findViewById(R.id.login_user).isShown());

        // Only the user field is filled, so the password is empty and the click must be refused
        // locally: a toast asks for both fields, no dialog was opened and no activity started.
        driver.type(login, R.id.login_user, AppDriver.USER);
        login.findViewById(R.id.login_btn).performClick();

        assertEquals(login.getString(R.string.user_and_password_required), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(driver.app).getNextStartedActivity());
    }

    @Test
    public void loginOpensMainScreenAndStoresCredentials() {
        Activity main = driver.login();

        assertTrue(main instanceof MainFunctionsActivity);
        assertEquals(AppDriver.PROJECT, driver.app.getProjectId());
        assertEquals(Pair.create(AppDriver.USER, AppDriver.PASSWORD), driver.app.getUserCredentials());
    }

    @Test
    public void wrongPasswordShowsLoginIncorrectAndStoresNothing() {
        Activity login = driver.launch();
        driver.type(login, R.id.login_user, AppDriver.USER);
        driver.type(login, R.id.login_pw, "falsch");
        // The count is read before the click so that awaitSync waits for the login round trip this
        // click starts.
        int syncs = driver.syncCount();
        login.findViewById(R.id.login_btn).performClick();
        driver.awaitSync(syncs);

        assertEquals(login.getString(R.string.login_incorrect), ShadowToast.getTextOfLatestToast());
        assertNull(driver.app.getUserCredentials());
        assertNull(shadowOf(driver.app).getNextStartedActivity());
    }

    @Test
    public void offlineLoginOnlyShowsTheNoConnectionToast() {
        // Clearing every network makes the app see no connection; after the click the latest
        // dialog must no longer be showing and the button must stay enabled for another try.
        shadowOf((ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        Activity login = driver.launch();
        driver.type(login, R.id.login_user, AppDriver.USER);
        driver.type(login, R.id.login_pw, AppDriver.PASSWORD);
        login.findViewById(R.id.login_btn).performClick();

        assertEquals(login.getString(R.string.no_internetconnection), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(login.findViewById(R.id.login_btn).isEnabled());
    }

    @Test
    public void laterStartRestoresLoginWithoutFormAndKeepsTheLocalization() {
        // After a login, a current element is stored; the second launch must skip the form, finish
        // itself and start the main screen, which restores that element by name once its dialog
        // closes.
        driver.login();
        driver.app.setCurrentElement(new LocalizedElementFactory(new ElementStorage(driver.app.getDB())).create("4711.A.1.EG"));

        Activity login = driver.launch();

        assertTrue(login.isFinishing());
        assertEquals(AppDriver.PROJECT, driver.app.getProjectId());
        Intent main = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(MainFunctionsActivity.class.getName(), main.getComponent().getClassName());
        driver.start(main);
        driver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Erdgeschoss", driver.app.getCurrentLocalizationElement().getName());
    }
}
