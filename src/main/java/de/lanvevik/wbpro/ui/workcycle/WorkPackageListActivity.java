package de.lanvevik.wbpro.ui.workcycle;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.ui.DrawerActivity;
import de.lanvevik.wbpro.ui.localization.ElementNavigation;
import de.lanvevik.wbpro.ui.localization.LocalizationFragment;

/**
 * Hosts the work package list and swaps in the localization picker. Sync results are forwarded to
 * the list.
 */
public class WorkPackageListActivity extends DrawerActivity implements LocalizationFragment.LocalizableActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Start Fragment showing the list, unless a recreated activity got it back.
        if (savedInstanceState == null)
        {
            showWorkPackageList();
        }
    }

    private void showWorkPackageList()
    {
        WorkPackageListFragment fragment = new WorkPackageListFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The tag lets onSyncDone find this fragment again.
        transaction.add(R.id.content_container, fragment, WorkPackageListFragment.TAG);
        transaction.commit();
    }

    /**
     * Show the {@link LocalizationFragment} to pick a localization.
     */
    void showLocalizationFragment()
    {
        // This picker starts from the application's current localization. goToElementLocalization
        // instead builds one from an explicit tree index, depth and last descendant index.
        LocalizationFragment localizationFragment = new ElementNavigation().createLocalizationFragment((WBProApplication) getApplication());
        showFragment(localizationFragment, true, LocalizationFragment.TAG);
    }

    @Override
    public void goToElementLocalization(int treeIndex, int depth, int lastDescendantTreeIndex, String name)
    {
        LocalizationFragment localizationFragment = new ElementNavigation().createLocalizationFragment(treeIndex, depth, lastDescendantTreeIndex, name);
        showFragment(localizationFragment, false, null);
    }

    /**
     * Refresh list after sync is done.
     */
    @Override
    protected void onSyncDone()
    {
        super.onSyncDone();

        FragmentManager fragmentManager = getSupportFragmentManager();

        //Check if work package list is visible and update content.
        Fragment fragment = fragmentManager.findFragmentByTag(WorkPackageListFragment.TAG);
        // Only a visible list is refreshed here. A hidden one reloads in its own onStart once
        // shown again.
        if(fragment != null && fragment instanceof WorkPackageListFragment && fragment.isVisible())
        {
            ((WorkPackageListFragment) fragment).updateList();
        }
    }
}
