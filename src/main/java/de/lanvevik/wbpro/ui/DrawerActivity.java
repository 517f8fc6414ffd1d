/*
 * Base activity that gives each screen built on it a toolbar, a navigation drawer, a QR-code scan
 * button and a shared progress dialog for sync and export. A scanned code is decrypted and checked
 * against the project. A known uniBIN becomes the application's current element, a LOCALIZED
 * broadcast is sent, and an open localization fragment is closed once the activity resumes. While
 * started, the activity listens for sync notifications and SYNC_DONE; SYNC_DONE dismisses the
 * dialog kept in pd, and onRestart catches a sync that finished while the activity was stopped.
 * Subclasses add content through showFragment and extend onSyncDone.
 */
package de.lanvevik.wbpro.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.localization.LocalizationDecrypter;
import de.lanvevik.wbpro.localization.LocalizedElement;
import de.lanvevik.wbpro.localization.LocalizedElementFactory;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.sync.LocalSyncCheck;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.SyncNotificationReceiver;
import de.lanvevik.wbpro.ui.howto.HowToActivity;
import de.lanvevik.wbpro.ui.imprint.ImprintActivity;
import de.lanvevik.wbpro.ui.localization.LocalizationFragment;
import de.lanvevik.wbpro.ui.login.LoginActivity;
import de.lanvevik.wbpro.ui.projectinfo.ProjectInfoActivity;

public class DrawerActivity extends AppCompatActivity {

    /**
     * Forwards SYNC_DONE to onSyncDone, so subclass overrides also run; it is registered only
     * between onStart and onStop.
     */
    private BroadcastReceiver syncDoneReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onSyncDone();
        }
    };

    /**
     * Most recent dialog from showSynchronizeProjectDialog or getTriggerExportDialog. Each call
     * replaces it, and hideProgressDialog does not clear it, so onRestart treats a non-null value
     * as a sync or export that was started from here.
     */
    private ProgressDialog pd;

    /**
     * Built once per instance; it is registered for SYNC_NOTIFICATION while started and is also
     * used to show stored errors in onRestart and tryShowSyncError.
     */
    private SyncNotificationReceiver syncNotificationReceiver;

    public DrawerActivity() {
        syncNotificationReceiver = new SyncNotificationReceiver(DrawerActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Goes through the overridden setContentView, which also sets up the toolbar and drawer;
        // the layout must contain the scan button looked up next.
        setContentView(R.layout.drawer_layout);

        findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                scanQRCode();
            }
        });
    }

    /**
     * Launches the ZXing scanner without a beep; its result comes back through onActivityResult.
     */
    private void scanQRCode() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null when the request code is not the scanner's, and a
        // cancelled scan gives a result with null contents, so both cases go to the default
        // handling.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null && result.getContents() != null) {
            tryLocalizeByScan(result.getContents());
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Decrypts the scanned text with the key from the application properties and the current
     * project id. An invalid code, a code for another project or an unknown uniBIN is reported by
     * toast; only a known element becomes current.
     */
    private void tryLocalizeByScan(String codeContent) {
        WBProApplication application = (WBProApplication)getApplication();

        LocalizationDecrypter decrypted = LocalizationDecrypter.decrypt(
                application.getProperties().getProperty("aes.bl.key"),
                application.getProjectId(),
                codeContent);

        // Validity is checked before the project match, so a code that cannot be decrypted is
        // never reported as belonging to another project.
        if(!decrypted.isValidCode())
            Toast.makeText(this, R.string.qrcode_localization_invalid, Toast.LENGTH_SHORT).show();
        else if(!decrypted.matchesProjectId())
            Toast.makeText(this, R.string.qrcode_localization_wrong_project, Toast.LENGTH_SHORT).show();
        else {
            // The element is looked up by its uniBIN. A null from create means no local element
            // has that uniBIN.
            String uniBIN = decrypted.getUniBIN();

            ElementStorage elementStorage = new ElementStorage(application.getDB());
            LocalizedElementFactory localizedElementFactory = new LocalizedElementFactory(elementStorage);
            LocalizedElement element = localizedElementFactory.create(uniBIN);

            if(element == null) {
                Toast.makeText(this, R.string.qrcode_localization_unknown_unibin, Toast.LENGTH_SHORT).show();
            } else {
                // The element is stored before the LOCALIZED broadcast goes out, so any receiver
                // that asks the application for the current element gets this one.
                application.setCurrentElement(element);

                Intent localizedIntent = new Intent(LocalizedElement.LOCALIZED.getAction(0));
                LocalBroadcastManager.getInstance(this).sendBroadcast(localizedIntent);

                // Closing the localization fragment is only scheduled here; onPostResume runs it
                // once the activity is resumed after the scanner returns.
                localizationFragmentHider = new LocalizationFragmentHider();
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The field is cleared before the run, so a scheduled hide happens at most once.
        // runOnUiThread runs it at once because this callback is already on the UI thread.
        if(localizationFragmentHider != null) {
            Runnable r = localizationFragmentHider;
            localizationFragmentHider = null;
            runOnUiThread(r);
        }
    }

    /**
     * Pending LocalizationFragmentHider set by a successful scan, or null.
     */
    private Runnable localizationFragmentHider;

    /**
     * Presses back only if the fragment tagged LocalizationFragment.TAG is a visible
     * LocalizationFragment. onBackPressed then pops the whole back stack, closing that fragment
     * and any fragments pushed after it. If the drawer is open, only the drawer closes.
     */
    private class LocalizationFragmentHider implements Runnable {

        @Override
        public void run() {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(LocalizationFragment.TAG);
            if(fragment != null && fragment instanceof LocalizationFragment && fragment.isVisible()) {
                onBackPressed();
            }
        }
    }

    /**
     * Each setContentView call wires the toolbar and drawer, so any layout passed in must contain
     * toolbar, drawer_layout and nav_view views; if one is missing, findViewById returns null and
     * the setup fails.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupDrawerAndToolbar();
    }

    private void setupDrawerAndToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.BLACK);

        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer; syncState sets the icon to
        // match whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Ids not listed fall through. Each selection, handled or not, closes the drawer
                // and is reported as handled.
                switch (menuItem.getItemId()) {
                    case R.id.drawer_logout:
                        logout();
                        break;
                    case R.id.drawer_synchronize:
                        // A manual sync passes forceReloadStructure false, unlike the automatic
                        // syncs started by MainFunctionsActivity.
                        synchronizeProject(false);
                        break;
                    case R.id.drawer_projectinfo:
                        showProjectInfo();
                        break;
                    case R.id.drawer_imprint:
                        showImprint();
                        break;
                    case R.id.drawer_howto:
                        showHowTo();
                        break;
                }

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
        });
    }

    private void showHowTo() {
        Intent intent = new Intent(this, HowToActivity.class);
        startActivity(intent);
    }
    private void showProjectInfo() {
        Intent intent = new Intent(this, ProjectInfoActivity.class);
        startActivity(intent);
    }

    private void showImprint() {
        Intent intent = new Intent(this, ImprintActivity.class);
        startActivity(intent);
    }

    /**
     * While LocalSyncCheck reports that a sync is needed, only a dialog is shown. Otherwise the
     * application logs out, LoginActivity starts in a fresh task that replaces this one, and this
     * activity finishes.
     */
    private void logout() {
        WBProApplication application = (WBProApplication)getApplication();
        LocalSyncCheck localSyncCheck = new LocalSyncCheck(application);
        if(localSyncCheck.needsSync()) {
            showUserSynchronizeBeforeLogoutDialog();
        } else {
            application.logout();
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK removes every activity of the current task, so back cannot
            // return to screens of the logged-out session.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Informational only: OK just closes the dialog and the user stays logged in, so the sync has
     * to be started separately.
     */
    private void showUserSynchronizeBeforeLogoutDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.synchronization_needed_title)
                .setMessage(R.string.synchronization_needed_before_logout)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Next it pops every back-stack entry at once (null name
        // with INCLUSIVE), returning to the content that was committed without addToBackStack.
        // Only with an empty stack does the activity handle back itself.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if(getSupportFragmentManager().getBackStackEntryCount() > 0)
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            else
                super.onBackPressed();
        }
    }

    /**
     * Passes the dialog to the application's sync together with forceReloadStructure. The dialog
     * is also kept in pd so onSyncDone can dismiss it.
     */
    protected void synchronizeProject(boolean forceReloadStructure) {
        // The dialog is shown and cannot be cancelled before the sync starts, so the user cannot
        // act until onSyncDone or onRestart dismisses it.
        ProgressDialog pd = showSynchronizeProjectDialog();

        WBProApplication application = (WBProApplication)getApplication();
        application.triggerSync(pd, forceReloadStructure);
    }

    /**
     *
     * @return Progress dialog is downloading all data of this project
     */
    private ProgressDialog showSynchronizeProjectDialog() {
        // Overwrites the pd field, so hideProgressDialog can dismiss only this newest dialog.
        pd = new ProgressDialog(this);
        pd.setTitle(R.string.sync_project);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();

        return pd;
    }

    /**
     * Prepared but not shown; the caller shows it when the export starts, as ExportDialog does. It
     * is stored in pd so hideProgressDialog and onRestart handle it like the sync dialog.
     */
    public ProgressDialog getTriggerExportDialog() {
        pd = new ProgressDialog(this);
        pd.setTitle(R.string.export_dialog_title);
        pd.setIndeterminate(true);
        pd.setCancelable(false);

        return pd;
    }


    /**
     * Does nothing until a dialog has been created.
     */
    private void hideProgressDialog() {
        if(pd != null)
            pd.dismiss();
    }

    /**
     * Subclasses override this to refresh their content and must call super, or the dialog stays
     * open.
     */
    protected void onSyncDone() {
        hideProgressDialog();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        WBProApplication application = (WBProApplication)getApplication();
        // Receivers are unregistered in onStop, so a SYNC_DONE sent while another activity was in
        // front is missed. A remembered dialog with no sync running means the work ended
        // meanwhile.
        if(pd != null && !application.isSyncRunning()) {
            // sync ended while we were in another activity

            onSyncDone();

            // A sync error takes precedence; the general last error is shown only when no sync
            // error exists.
            if(!tryShowSyncError(application)) {
                // may have error from export. Show it now
                tryShowError(application);
            }
        }
    }

    /**
     * The pair's first element is passed where tryShowSyncError passes a string resource, and the
     * second element is passed as the detail text.
     */
    private void tryShowError(WBProApplication application) {
        Pair<Integer, String> error = application.getLastError();
        if(error != null) {
            syncNotificationReceiver.showMessage(error.first, error.second);
        }
    }

    /**
     * Returns true only when a sync error was stored and shown, letting callers skip their next
     * message or prompt.
     */
    protected boolean tryShowSyncError(WBProApplication application) {
        String error = application.getLastSyncError();
        if(error != null) {
            // TODO should print some more information about sync error whether exception, server error etc.

            syncNotificationReceiver.showMessage(R.string.error_during_sync, error);

            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both receivers listen only while started; onRestart makes up for SYNC_DONE broadcasts
        // lost while stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncNotificationReceiver, SyncManager.SYNC_NOTIFICATION);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncDoneReceiver, SyncManager.SYNC_DONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncNotificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncDoneReceiver);
    }

    /**
     * Replaces the content container with the fragment and pushes the change on the back stack.
     * With showFromBottom it slides in from the bottom; otherwise it appears without animation.
     * Popping always slides it out downward while the previous content slides in from the top.
     */
    public void showFragment(Fragment fragment, boolean showFromBottom, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(showFromBottom)
            transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_bottom);
        else
            transaction.setCustomAnimations(0, 0, R.anim.slide_in_top, R.anim.slide_out_bottom);

        // The tag is for findFragmentByTag, not a back-stack name. The entry is always added with
        // a null name.
        transaction.replace(R.id.content_container, fragment, tag)
                .addToBackStack(null)
                .commit();
    }
}
