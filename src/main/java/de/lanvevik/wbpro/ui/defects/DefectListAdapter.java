/*
 * Adapter that shows localization groups with their defects as children. Each group's JSON gives
 * its tree range and depth, which choose the task query that yields that group's child cursor.
 * Child rows get the description through the column mapping, and the status icon and subtitle by
 * hand. Child ids come from column 0 of the child cursor and reach the fragment's click handler as
 * the id argument.
 */
package de.lanvevik.wbpro.ui.defects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.model.element.Level;
import de.lanvevik.wbpro.model.task.Status;
import de.lanvevik.wbpro.model.task.TaskStorage;
import de.lanvevik.wbpro.ui.base.ExpandableLocalizableListAdapter;

class DefectListAdapter extends ExpandableLocalizableListAdapter {
	
	private final TaskStorage taskStorage;
	
	public DefectListAdapter(Context context, Cursor cursor, SQLiteDatabase db) {
		super(context, cursor, db, R.layout.defect_item, new String[] {TaskStorage.getDescriptionColumnName()}, new int[] {R.id.defect_item_text});
		this.taskStorage = new TaskStorage(db);
	}
	
	/**
	 * Reads the JSON from getCursor(), the same group cursor the superclass positions on this
	 * group before asking for its children; treeIndex, lastDescendantTreeIndex and depth must all
	 * be present or the parse throws.
	 */
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		
		JsonObject localizationJSON = jsonParser.parse(getCursor().getString(1)).getAsJsonObject();
		
		int treeIndex = localizationJSON.get("treeIndex").getAsInt();
		int lastDescendantTreeIndex = localizationJSON.get("lastDescendantTreeIndex").getAsInt();
		int depth = localizationJSON.get("depth").getAsInt();
		
		//taskCursor for either uniBIN or uniBINChildren, depending on location depth
		if (depth < Level.AREA.getDepth()) {
			return taskStorage.getTaskCursorForUniBIN(groupCursor.getString(0));
		} else {
			return taskStorage.getTaskCursorForUniBINAndShafts(groupCursor.getString(0), treeIndex, lastDescendantTreeIndex, depth);
		}
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		Cursor item = getChild(groupPosition, childPosition);
		
		ImageView defectImage = v.findViewById(R.id.defect_item_icon);
		// Column 5 must hold the exact name of a Status constant, since valueOf throws
		// IllegalArgumentException for any other string.
		Status status = Status.valueOf(item.getString(5));
		defectImage.setImageResource(getDefectStatusIconResource(status));
		
		// Columns 3 and 4 are joined with a comma, e.g. "X" and "Y" become "X, Y".
		String subTitle = String.format("%1$s, %2$s", item.getString(3), item.getString(4));
		((TextView) v.findViewById(R.id.defect_item_company_maintenancegroup)).setText(subTitle);
		return v;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Column 0 of the child row serves as its id, which the list passes to onChildClick for
		// the task lookup.
		return getChild(groupPosition, childPosition).getLong(0);
	}
	
	/**
	 * Statuses outside the three listed map to 0, which is no resource, so the icon is left empty.
	 */
	private int getDefectStatusIconResource(Status status) {
		switch (status) {
		case DEFECTIVE:
			return R.drawable.mangel_32x32;
		case CONTROL_DEFECT:
			return R.drawable.kontrollpunkt_32x32;
		case DEFECT_ELIMINATED:
			return R.drawable.kein_mangel_32x32;

		default:
			return 0;
		}
	}
}
