/*
 * Hosts one DocumentListFragment for a single document type. createIntent stores the type string
 * in the intent, and on a fresh start onCreate adds the fragment with that string copied into its
 * arguments under the fragment's own key. Element localization requests replace the content with a
 * localization fragment. When a sync finishes, the list is refreshed only if the list fragment is
 * present and visible.
 */
package de.lanvevik.wbpro.ui.document;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.ui.DrawerActivity;
import de.lanvevik.wbpro.ui.localization.ElementNavigation;
import de.lanvevik.wbpro.ui.localization.LocalizationFragment;

/**
 * Create list view for the Document type selected with a intent in the extra {@code DOCUMENT_TYPE}.
 */
public class DocumentListActivity extends DrawerActivity implements LocalizationFragment.LocalizableActivity {

    /**
     * Extra key that getTypeBundle reads back; it differs from the fragment's argument key, so the
     * value is copied across rather than passing the intent extras on.
     */
    private static final String DOCUMENT_TYPE = "DocumentListActivity_DOCUMENT_TYPE";

    /**
     * Builds the intent form this activity reads; a null type is stored as is.
     */
    public static Intent createIntent(Context context, String documentType) {
        Intent intent = new Intent(context, DocumentListActivity.class);
        intent.putExtra(DOCUMENT_TYPE, documentType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its list back from the fragment manager.
        if (savedInstanceState == null) {
            showDocumentsList();
        }
    }

    /**
     * Creates DocumentsList-fragment with visible text of the document type from the calling intent extras.
     */
    private void showDocumentsList() {
        DocumentListFragment fragment = new DocumentListFragment();
        fragment.setArguments(getTypeBundle());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The tag lets onSyncDone find this fragment again with findFragmentByTag.
        transaction.add(R.id.content_container, fragment, DocumentListFragment.TAG);
        transaction.commit();
    }

    private Bundle getTypeBundle() {
        Bundle bundle = new Bundle();
        // A missing extra yields null, which the fragment then receives as its type.
        bundle.putString(DocumentListFragment.DOCUMENT_TYPE, this.getIntent().getStringExtra(DOCUMENT_TYPE));
        return bundle;
    }

    @Override
    public void goToElementLocalization(int treeIndex, int depth, int lastDescendantTreeIndex, String name) {
        Fragment fragment = new ElementNavigation().createLocalizationFragment(treeIndex, depth, lastDescendantTreeIndex, name);
        showFragment(fragment, false, null);
    }

    @Override
    protected void onSyncDone() {
        super.onSyncDone();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DocumentListFragment.TAG);
        // A hidden or detached list fragment is left alone, and a fragment of another class under
        // the same tag is ignored.
        if (fragment != null && fragment instanceof DocumentListFragment && fragment.isVisible()) {
            ((DocumentListFragment)fragment).updateList();
        }
    }
}
