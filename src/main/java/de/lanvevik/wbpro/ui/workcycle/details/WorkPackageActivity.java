/*
 * Shows one work package's details: createIntent stores the package id and cycle name as extras,
 * and onCreate puts a WorkPackageFragment into the content container with those values copied into
 * its arguments. After a sync, onSyncDone reads the package again. If the package is no longer in
 * the database, the activity shows a toast and finishes; otherwise it asks the fragment, found by
 * its TAG, to refresh.
 */
package de.lanvevik.wbpro.ui.workcycle.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.workcycle.WorkPackage;
import de.lanvevik.wbpro.model.workcycle.WorkPackageStorage;
import de.lanvevik.wbpro.ui.DrawerActivity;

public class WorkPackageActivity extends DrawerActivity {
    public static final String WORKPACKAGE_ID = "WorkPackageActivity_WORKPACKAGE_ID";
    public static final String WORKCYCLE_NAME = "WorkPackageActivity_WORKCYCLE_NAME";

    public static Intent createIntent(Context context, long workPackageId, String workCycleName) {
        Intent intent = new Intent(context, WorkPackageActivity.class);
        intent.putExtra(WORKPACKAGE_ID, workPackageId);
        intent.putExtra(WORKCYCLE_NAME, workCycleName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses replace, so a fragment already in the container is swapped out instead of stacked.
        // The fragment is added under WorkPackageFragment.TAG, and onSyncDone relies on that tag
        // to find it again.
        showDetailsFragment();

        // dont show our WBToolbar here
        findViewById(R.id.wbtoolbar).setVisibility(View.GONE);
    }

    private void showDetailsFragment() {
        WorkPackageFragment workPackageFragment = new WorkPackageFragment();
        workPackageFragment.setArguments(getPackageBundle());

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_container,
                        workPackageFragment, WorkPackageFragment.TAG)
                .commit();
    }

    /**
     * Translates the activity's extra keys into the fragment's own argument keys; a missing id
     * becomes 0 and a missing cycle name stays null.
     */
    public Bundle getPackageBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong(WorkPackageFragment.WORKPACKAGE_ID, getIntent().getLongExtra(WORKPACKAGE_ID, 0));
        bundle.putString(WorkPackageFragment.WORKCYCLE_NAME, getIntent().getStringExtra(WORKCYCLE_NAME));
        return bundle;
    }

    @Override
    protected void onSyncDone() {
        super.onSyncDone();

        WBProApplication app = (WBProApplication) getApplication();
        long workPackageId = getIntent().getLongExtra(WORKPACKAGE_ID, 0);
        WorkPackageStorage workPackageStorage = new WorkPackageStorage(app.getDB());
        WorkPackage workPackage = workPackageStorage.getWorkPackage(workPackageId);

        if (workPackage == null) {
            Toast.makeText(this, R.string.defect_not_longer_on_device, Toast.LENGTH_LONG).show();
            finish();
        } else {
            WorkPackageFragment workPackageFragment = (WorkPackageFragment) getSupportFragmentManager()
                    .findFragmentByTag(WorkPackageFragment.TAG);
            // Only a visible fragment is refreshed here; a hidden one reads the package again
            // itself in onResume.
            if (workPackageFragment.isVisible()) {
                workPackageFragment.updateViews();
            }
        }
    }
}
