/*
 * Defect list fragment: it builds a DefectListAdapter over a defect cursor grouped by localization
 * within the current element's tree range, shows and wires the activity's export button, and opens
 * a defect's detail screen when a child row is tapped.
 */
package de.lanvevik.wbpro.ui.defects;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Toast;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.localization.LocalizedElement;
import de.lanvevik.wbpro.model.task.TaskStorage;
import de.lanvevik.wbpro.ui.DrawerActivity;
import de.lanvevik.wbpro.ui.ExportDialog;
import de.lanvevik.wbpro.ui.base.ExpandableLocalizableListFragment;
import de.lanvevik.wbpro.ui.defects.details.DefectDetailActivity;

public class DefectsListFragment extends ExpandableLocalizableListFragment {

	public static final String TAG = DefectsListFragment.class.getName();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The export view lives in the activity layout, not in this fragment's view; it is shown
		// and opens an ExportDialog with the activity's export trigger.
		View v = getActivity().findViewById(R.id.export);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DrawerActivity parentActivity = (DrawerActivity) getActivity();
				new ExportDialog(parentActivity, parentActivity.getTriggerExportDialog()).show();	
			}
		});
		v.setVisibility(View.VISIBLE);
	}

	@Override
	protected SimpleCursorTreeAdapter getAdapter(LocalizedElement localizationElement) {
		// The range from the element's tree index to its last descendant's tree index limits the
		// groups to the element and everything below it.
		Cursor cursor = elementStorage.getLocalizationGroupedDefectCursor(localizationElement.getTreeIndex(), localizationElement.getLastDescendantTreeIndex());
		return new DefectListAdapter(getActivity(), cursor, application.getDB());
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		TaskStorage taskStorage = new TaskStorage(application.getDB());

		// id is the child row's column 0 from DefectListAdapter.getChildId; a row with no matching
		// task id shows an error toast instead of opening details.
		String taskId = taskStorage.getTaskIdForRowId(id);
		if (taskId != null) {
			Intent intent = DefectDetailActivity.createIntent(v.getContext(), taskId);
			getActivity().startActivity(intent);
		} else {
			Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
		}
		// The click counts as handled in both branches, including the error case.
		return true;
	}

	@Override
	protected int getEmptyViewText() {
		return R.string.no_defect_at_localization;
	}

	@Override
	protected int getTitleRes() {
		return R.string.defects;
	}

}
