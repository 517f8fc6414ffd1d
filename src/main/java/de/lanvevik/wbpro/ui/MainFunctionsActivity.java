/*
 * Main screen after login; it hosts MainFunctionsFragment as base content and the localization
 * fragments pushed over it. onCreate checks whether a project is stored locally. If so, it makes
 * the root element current when none is set and shows the root in the title. It then resumes an
 * interrupted sync, shows a pending sync error or offers an unfinished defect elimination. Without
 * a project it starts a sync that reloads the structure. Each finished sync refreshes the title
 * from the root element before the inherited handling dismisses the progress dialog.
 */
package de.lanvevik.wbpro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.localization.LocalizedElement;
import de.lanvevik.wbpro.localization.LocalizedElementFactory;
import de.lanvevik.wbpro.model.element.ElementProperties;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.ui.defects.elimination.DefectEliminationActivity;
import de.lanvevik.wbpro.ui.defects.elimination.DefectEliminator;
import de.lanvevik.wbpro.ui.localization.ElementNavigation;
import de.lanvevik.wbpro.ui.localization.LocalizationFragment;

public class MainFunctionsActivity extends DrawerActivity implements LocalizationFragment.LocalizableActivity {

    /**
     * Extra key under which createIntent stores its startSync flag.
     */
    private static final String SYNCHRONIZE_PROJECT = "wbpro.SYNCHRONIZE_PROJECT";

    private BroadcastReceiver localizationDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WBProApplication application = (WBProApplication)getApplication();
        ElementStorage elementStorage = new ElementStorage(application.getDB());

        // Without a local project, the checks below are skipped, and a sync that reloads the
        // structure starts after the fragment is shown.
        boolean hasProjectLoaded = elementStorage.hasProject();
        if(hasProjectLoaded) {
            // The root element supplies the default current element and the title.
            ElementProperties root = elementStorage.getRootElement();

            if(application.getCurrentLocalizationElement() == null) {
                LocalizedElementFactory localizedElementFactory = new LocalizedElementFactory(elementStorage);
                // An element chosen earlier, for instance by a scan, is kept; only a missing one
                // is replaced by the root.
                application.setCurrentElement(localizedElementFactory.create(root));
            }

            updateTitle(root);

            // If a sync is still running, the user is told, and on OK synchronizeProject is called
            // with forceReloadStructure true. An unfinished defect elimination is offered only
            // when no sync runs and no sync error is pending.
            if(application.isSyncRunning())
                notifyUserOfRestartSync();
            else if(!tryShowSyncError(application)) {
                DefectEliminator defectEliminator = new DefectEliminator(application);
                String unfinishedEliminationId = defectEliminator.getUnfinishedEliminationTaskId();
                if(unfinishedEliminationId != null)
                    askAboutContinuingDefectElimination(unfinishedEliminationId);
            }
        }

        // Runs whether or not a project exists, so the menu is in place while the first sync's
        // progress dialog is shown.
        showMainFunctions();

        if(!hasProjectLoaded)
            synchronizeProject(true);
    }

    private void notifyUserOfRestartSync() {
        // Not cancelable, so the only way out is OK, which always restarts the sync with a
        // structure reload.
        new AlertDialog.Builder(this)
            .setTitle(R.string.synchronization_interrupted)
            .setMessage(R.string.synchronization_is_continued)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    synchronizeProject(true);
                }
            })
            .setCancelable(false)
            .show();
    }

    /**
     * Not cancelable, so the user must choose: yes opens DefectEliminationActivity for the id, and
     * no cancels that elimination through DefectEliminator.
     */
    private void askAboutContinuingDefectElimination(final String eliminationId) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.open_defect_elimination)
            .setMessage(R.string.ask_continue_elimination)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = DefectEliminationActivity
                            .createIntent(MainFunctionsActivity.this, eliminationId);
                    startActivity(intent);
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WBProApplication application = (WBProApplication)getApplication();
                    DefectEliminator eliminator = new DefectEliminator(application);
                    eliminator.cancelDefectElimination(eliminationId);
                }
            })
            .setCancelable(false)
            .show();
    }

    /**
     * Sets the title to uniBIN and name separated by a space, e.g. uniBIN B-12 and name Hall give
     * "B-12 Hall"; both entries must be present. runOnUiThread applies the update at once on the
     * UI thread and posts it from any other thread.
     */
    public void updateTitle(ElementProperties properties) {
        final String title = String.format("%1$s %2$s",
                properties.getProperties().get("uniBIN").getAsString(),
                properties.getProperties().get("name").getAsString());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().setTitle(title);
            }
        });
    }

    /**
     * Opens the localization fragment built from the application state. It slides in from the
     * bottom and is tagged so a later scan can find and close it.
     */
    void showLocalizationFragment() {
        ElementNavigation elementNavigation = new ElementNavigation();
        Fragment localizationFragment = elementNavigation.createLocalizationFragment((WBProApplication)getApplication());

        showFragment(localizationFragment, true, LocalizationFragment.TAG);
    }

    /**
     * Shows the localization view for the element given by tree index, depth, last descendant
     * index and name. This fragment is pushed untagged and without an enter animation, and back
     * clears it together with the rest of the stack.
     */
    @Override
    public void goToElementLocalization(int treeIndex, int depth, int lastDescendantTreeIndex, String name) {
        Fragment fragment = new ElementNavigation().createLocalizationFragment(treeIndex, depth, lastDescendantTreeIndex, name);
        showFragment(fragment, false, null);
    }

    /**
     * Committed without addToBackStack, so it is the base that onBackPressed returns to after
     * popping the whole stack.
     */
    public void showMainFunctions() {
        MainFunctionsFragment mainFunctionsFragment = new MainFunctionsFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_container, mainFunctionsFragment);
        transaction.commit();
    }

    /**
     * Reads the root again from storage after each sync to update the title, then lets super
     * dismiss the dialog.
     */
    @Override
    protected void onSyncDone() {
        WBProApplication application = (WBProApplication)getApplication();
        SQLiteDatabase db = application.getDB();
        ElementStorage elementStorage = new ElementStorage(db);
        updateTitle(elementStorage.getRootElement());

        super.onSyncDone();
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(localizationDoneReceiver, LocalizedElement.LOCALIZED);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localizationDoneReceiver);
    }

    /**
     * Builds the intent for this screen, storing the flag under SYNCHRONIZE_PROJECT.
     */
    public static Intent createIntent(Context context, boolean startSync) {
        Intent intent = new Intent(context, MainFunctionsActivity.class);
        intent.putExtra(SYNCHRONIZE_PROJECT, startSync);
        return intent;
    }
}
