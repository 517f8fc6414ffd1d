package de.lanvevik.wbpro.ui.defects.elimination;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import de.lanvevik.wbpro.R;

/**
 * Provides the arguments for the DefectEliminationFragment
 */
public class DefectEliminationActivity extends AppCompatActivity {
    /**
     * Callers must start this activity with this request code. DefectDetailActivity checks it
     * together with SUCCESS.
     */
    public static final int REQUEST_CODE = 17699;
    /**
     * 1 equals Activity.RESULT_FIRST_USER, so it differs from RESULT_OK (-1) and from
     * RESULT_CANCELED (0), which a back press returns.
     */
    public static final int SUCCESS = 1;
    public static final String TASK_ID = "DefectEliminationActivity_TASK_ID";

    /**
     * Creates the intent for this activity. It has to be started with
     * startActivityForResult with DefectEliminationActivity.REQUEST_CODE. If the resultCode
     * equals DefectEliminationActivity.SUCCESS then the defect was eliminated an operation
     * may branch over to something else.
     *
     * @param ctx the context
     * @param defectDescriptionId the id of the task describing the defect
     * @return the new intent. Start with startActivityForResult()
     */
    public static Intent createIntent(Context ctx, String defectDescriptionId) {
        final Intent i = new Intent(ctx, DefectEliminationActivity.class);
        i.putExtra(TASK_ID, defectDescriptionId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the toolbar and the fragment container can be found.
        setContentView(R.layout.plain_layout);
        setupToolbar();
        showEliminationFragment();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.BLACK);
        setSupportActionBar(toolbar);
    }

    private void showEliminationFragment() {
        final DefectEliminationFragment f = new DefectEliminationFragment();
        f.setArguments(getTaskBundle());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_container, f, DefectEliminationFragment.TAG)
                .commit();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Permission results go to the elimination fragment while it is visible, and otherwise to
        // the default handling.
        final Fragment frag = findVisibleFragment(DefectEliminationFragment.TAG);
        if (frag != null) {
            frag.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        final Fragment frag = findVisibleFragment(DefectEliminationFragment.TAG);
        // The fragment may consume the back press, for example to confirm discarding input. Only
        // when it returns false does the activity close.
        boolean handled = (frag != null && (((DefectEliminationFragment) frag).onCancel(this)));

        if (!handled) {
            super.onBackPressed();
        }
    }

    private Fragment findVisibleFragment(final String tag) {
        final Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when the fragment was not added or is not visible.
        return (f != null && f.isVisible()) ? f : null;
    }

    private Bundle getTaskBundle() {
        final Bundle bundle = new Bundle();
        bundle.putString(DefectEliminationFragment.TASK_ID, getIntent().getStringExtra(TASK_ID));
        return bundle;
    }
}
