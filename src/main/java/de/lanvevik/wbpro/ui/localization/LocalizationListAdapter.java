/*
 * Shows each element row from a localization cursor as one list item with a level icon, the
 * element's name and an indicator for rows that have children. Column 1 of the cursor holds each
 * element's properties as JSON. The icon depends only on the depth passed to the constructor and
 * is the same for every row.
 */
package de.lanvevik.wbpro.ui.localization;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.model.element.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizationListAdapter extends CursorAdapter {

    /**
     * One drawable for all rows, chosen once from the rows' depth.
     */
    private int iconRes;

    public LocalizationListAdapter(Context context, Cursor cursor, int levelDepth) {
        // Flags 0 disable automatic requery, so cursor changes are not picked up on their own.
        super(context, cursor, 0);
        setIconResource(levelDepth);
    }

    private void setIconResource(int levelDepth) {
        switch (Level.fromDepth(levelDepth)) {
            case STRUCTURE:
                iconRes = R.drawable.lvl_structure;
                break;
            case SECTION:
                iconRes = R.drawable.lvl_section;
                break;
            case FLOOR:
                iconRes = R.drawable.lvl_floor;
                break;
            case AREA:
                iconRes = R.drawable.lvl_area;
                break;
            case ROOM:
                iconRes = R.drawable.lvl_room;
                break;
            // Depths without their own icon, such as PROJECT, fall back to this one.
            default:
                iconRes = R.drawable.mangel_32x32;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);

        ImageView icon = v.findViewById(R.id.list_item_icon);
        // The icon is set only when a row view is created; recycled views keep it because every
        // row uses the same one.
        icon.setImageResource(iconRes);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String json = cursor.getString(1);
        try {
            JSONObject props = new JSONObject(json);
            String name = props.getString("name");
            int currentLevel = props.getInt("depth");
            // Same leaf rule as the fragment uses: no descendants, or room depth or deeper. Such
            // rows are localized on tap, so the indicator is hidden.
            boolean isLeaf = props.getInt("treeIndex") == props.getInt("lastDescendantTreeIndex") ||
                    currentLevel >= Level.ROOM.getDepth();
            ((TextView) view.findViewById(R.id.list_item_text)).setText(name);

            view.findViewById(R.id.list_item_indicator).setVisibility(isLeaf ? View.GONE : View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
