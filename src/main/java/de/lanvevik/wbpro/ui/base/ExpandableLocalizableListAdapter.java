/*
 * Base expandable cursor adapter whose group rows each show one localization read from a JSON
 * object in column 1 of the group cursor; subclasses supply the child layout, the child column
 * mapping and the child cursors. Group rows use localization_item for both collapsed and expanded
 * states with empty mapping arrays, so getGroupView fills every group widget by hand after the
 * superclass has built or reused the view.
 */
package de.lanvevik.wbpro.ui.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.model.element.Level;

public abstract class ExpandableLocalizableListAdapter extends SimpleCursorTreeAdapter {
	
	protected final JsonParser jsonParser = new JsonParser();
	
	public ExpandableLocalizableListAdapter(Context context, Cursor cursor,
			SQLiteDatabase db,
			int childViewLayout,
			String[] from,
			int[] to) {
		super(context, cursor, R.layout.localization_item, R.layout.localization_item, new String[0], new int[0], childViewLayout, from, to);
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
		
		((ImageView) v.findViewById(R.id.localization_item_indicator)).setImageResource(isExpanded ? R.drawable.wb_collapse_up : R.drawable.wb_collapse_down);
		
		// getCursor() is the group cursor, which the superclass call has just moved to
		// groupPosition, so column 1 belongs to this row; a JSON object without "depth" throws
		// here, while a missing location becomes empty and a missing name becomes "-noName-".
		JsonObject localizationJSON = jsonParser.parse(getCursor().getString(1)).getAsJsonObject();
		
		int depth = localizationJSON.get("depth").getAsInt();
		String location = localizationJSON.has("location") ? localizationJSON.get("location").getAsString() : "";
		String name = localizationJSON.has("name") ? localizationJSON.get("name").getAsString() : "-noName-";
		
		((ImageView)v.findViewById(R.id.localization_item_icon)).setImageResource(getLocationIconResource(depth));
		((TextView)v.findViewById(R.id.localization_item_smalltext)).setText(location);
		((TextView)v.findViewById(R.id.localization_item_text)).setText(name);
		
		return v;
	}
	
	/**
	 * Turns the depth into a Level and picks its icon; a level not covered by the switch falls
	 * back to the defect icon.
	 */
	private int getLocationIconResource(int depth) {
		switch (Level.fromDepth(depth)) {
		case PROJECT:
			return R.drawable.lvl_project;
		case STRUCTURE:
			return R.drawable.lvl_structure;
		case SECTION:
			return R.drawable.lvl_section;
		case FLOOR:
			return R.drawable.lvl_floor;
		case AREA:
			return R.drawable.lvl_area;
		case ROOM:
			return R.drawable.lvl_room;
		}
		return R.drawable.mangel_32x32;
	}
}
