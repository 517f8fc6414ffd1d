/*
 * Hosts the defect details screen for one task whose id arrives as an intent extra; onCreate
 * copies that id into the fragment's arguments under the fragment's own key and shows the fragment
 * in the content container. The fragment calls back into goToDefectElimination, which opens the
 * elimination screen for the same id and closes this screen when that screen returns SUCCESS.
 * After each sync the task is looked up again: if it is gone, a toast is shown and the screen
 * closes, otherwise the fragment redraws if it is visible.
 */
package de.lanvevik.wbpro.ui.defects.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.task.Task;
import de.lanvevik.wbpro.model.task.TaskStorage;
import de.lanvevik.wbpro.ui.DrawerActivity;
import de.lanvevik.wbpro.ui.defects.elimination.DefectEliminationActivity;

/**
 * Provides the arguments for the DefectDetailsFragment
 */
public class DefectDetailActivity extends DrawerActivity {
    /**
     * Intent extra key for the task id; the fragment reads a different key, so getTaskBundle
     * copies the value across.
     */
    public static final String TASK_ID = "DefectDetailActivity_TASK_ID";

    /**
     * Creates the intent that starts this activity for the given task.
     *
     * @param ctx the context
     * @param defectDescriptorId the id of the task describing the defect
     * @return the new intent
     */
    public static Intent createIntent(final Context ctx, final String defectDescriptorId) {
        final Intent i = new Intent(ctx, DefectDetailActivity.class);
        i.putExtra(TASK_ID, defectDescriptorId);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDetailsFragment();
        // cheat in using a toolbar
        findViewById(R.id.wbtoolbar).setVisibility(View.GONE);
    }

    private void showDetailsFragment() {
        final DefectDetailsFragment f = new DefectDetailsFragment();
        f.setArguments(getTaskBundle());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_container, f, DefectDetailsFragment.TAG)
                .commit();
    }

    private Bundle getTaskBundle() {
        final Bundle bundle = new Bundle();
        // If the intent carries no id, null is passed on and the fragment then looks up a task
        // with a null id.
        bundle.putString(DefectDetailsFragment.TASK_ID, getIntent().getStringExtra(TASK_ID));
        return bundle;
    }

    public void goToDefectElimination() {
        final String taskId = getIntent().getStringExtra(TASK_ID);
        startActivityForResult(DefectEliminationActivity.createIntent(this, taskId), DefectEliminationActivity.REQUEST_CODE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a successful elimination closes this screen; a cancel or any other request falls
        // through to the default handling and the details stay open.
        if (requestCode == DefectEliminationActivity.REQUEST_CODE && resultCode == DefectEliminationActivity.SUCCESS) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSyncDone() {
        super.onSyncDone();
        // check if this task is still there
        final WBProApplication app = (WBProApplication) getApplication();
        final TaskStorage taskStorage = new TaskStorage(app.getDB());
        // The task is read fresh from the database because the sync that just finished may have
        // removed it.
        final Task task = taskStorage.findTask(getIntent().getStringExtra(TASK_ID));

        if (task == null) {
            // directly back ...
            Toast.makeText(this, R.string.defect_not_longer_on_device, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // display results
            final DefectDetailsFragment frag = (DefectDetailsFragment) getSupportFragmentManager().findFragmentByTag(DefectDetailsFragment.TAG);
            if (frag.isVisible()) {
                frag.updateViews();
            }
        }
    }
}
