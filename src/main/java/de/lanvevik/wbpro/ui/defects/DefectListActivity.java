/*
 * Activity that hosts the defect list in the drawer frame, opens an element's localization screen
 * when asked through LocalizableActivity, and rebuilds the visible defect list after a sync
 * finishes.
 */
package de.lanvevik.wbpro.ui.defects;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.ui.DrawerActivity;
import de.lanvevik.wbpro.ui.localization.ElementNavigation;
import de.lanvevik.wbpro.ui.localization.LocalizationFragment;

public class DefectListActivity extends DrawerActivity implements LocalizationFragment.LocalizableActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// The defects list is added under its TAG so onSyncDone can find it again. A recreated
		// activity gets it back from the fragment manager.
		if (savedInstanceState == null) {
			showDefectsList();
		}
	}
	
	private void showDefectsList() {
		DefectsListFragment defectListFragment = new DefectsListFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_container, defectListFragment, DefectsListFragment.TAG);
		ft.commit();
	}
	
	/**
	 * Builds a localization fragment for the given element and its tree index range and shows it
	 * without a tag, so the tag lookup in onSyncDone still finds only the defects list.
	 */
	@Override
	public void goToElementLocalization(int treeIndex, int depth, int lastDescendantTreeIndex, String name) {
		Fragment localizationFragment = new ElementNavigation().createLocalizationFragment(treeIndex, depth, lastDescendantTreeIndex, name);
		showFragment(localizationFragment, false, null);
	}
	
	@Override
	protected void onSyncDone() {
		super.onSyncDone();
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(DefectsListFragment.TAG);
		// Only a visible list is rebuilt; while another fragment covers it, the list is refreshed
		// by its own onStart when it starts again.
		if (currentFragment != null && currentFragment instanceof DefectsListFragment && currentFragment.isVisible()) {
			((DefectsListFragment) currentFragment).updateList();
		}
	}
}
