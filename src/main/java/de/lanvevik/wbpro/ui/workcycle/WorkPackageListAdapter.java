/*
 * Binds work package rows from a cursor into workpackage_item views: name, date range, work cycle
 * title and a background colour per row.
 */
package de.lanvevik.wbpro.ui.workcycle;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.util.DateFormatting;

import java.util.Date;

public class WorkPackageListAdapter extends SimpleCursorAdapter
{
    public WorkPackageListAdapter(Context context, Cursor c)
    {
        // The from and to mappings are empty, so bindView fills every view itself by column
        // position.
        super(context, R.layout.workpackage_item, c, new String[] {}, new int[] {}, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        TextView nameTextView = view.findViewById(R.id.workpackageitem_name);
        String workPackageName = cursor.getString(1);
        nameTextView.setText(workPackageName);

        // Columns 2 and 3 hold epoch milliseconds; both ends are formatted with ddMM and joined as
        // "start - end".
        Date startDate = new Date(cursor.getLong(2));
        Date endDate = new Date(cursor.getLong(3));

        String timePlanText = String.format("%1$s - %2$s", DateFormatting.ddMM.format(startDate), DateFormatting.ddMM.format(endDate));

        ((TextView) view.findViewById(R.id.workpackageitem_dateinterval)).setText(timePlanText);

        TextView workcycleTextView = view.findViewById(R.id.workpackageitem_cycle);
        String workcycleTitle = cursor.getString(4);
        workcycleTextView.setText(workcycleTitle);
        // Column 5 is used directly as an ARGB colour int.
        view.setBackgroundColor(cursor.getInt(5));

        //Keep cycle name for item clicks
        view.setTag(R.id.workcyclename, workcycleTitle);
    }
}
