/*
 * Shows the name, company, maintenance group, interval and work stages of one work package read
 * from the database. The arguments carry the package id and cycle name. onActivityCreated stores
 * the application for database access, onCreateView inflates the layout, and updateViews fills it,
 * both from onResume and when the hosting activity calls it after a sync. updateViews needs the
 * view and the application, so it may only run after onCreateView and onActivityCreated.
 */
package de.lanvevik.wbpro.ui.workcycle.details;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.workcycle.WorkPackage;
import de.lanvevik.wbpro.model.workcycle.WorkPackageStorage;
import de.lanvevik.wbpro.model.workcycle.WorkPackageStorageManager;
import de.lanvevik.wbpro.ui.DrawerActivity;
import de.lanvevik.wbpro.util.DateFormatting;

import java.util.Date;

public class WorkPackageFragment extends Fragment {
    public static final String WORKPACKAGE_ID = "WorkPackageFragment_WORKPACKAGE_ID";
    public static final String WORKCYCLE_NAME = "WorkPackageFragment_WORKCYCLE_NAME";
    /**
     * Column name handed to getWorkStages and read back by the list adapter; both uses must match.
     */
    private static final String TITLE = "TITLE";
    /**
     * Tag under which WorkPackageActivity adds this fragment and later finds it.
     */
    public final static String TAG = WorkPackageFragment.class.getName();
    private WBProApplication application;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment lifecycle calls onActivityCreated before onResume, so the first updateViews
        // already sees this field set.
        application = (WBProApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(R.layout.workpackage_details, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    private WorkPackage getWorkPackage() {
        long workPackageId = getArguments().getLong(WORKPACKAGE_ID, 0);
        return new WorkPackageStorage(application.getDB()).getWorkPackage(workPackageId);
    }

    private String getWorkCycleName() {
        // Bundle.getString with a default returns the "unknown" text when the key is missing or
        // holds null, which happens when the activity got no cycle name.
        return getArguments().getString(WORKCYCLE_NAME, getString(R.string.unknown));
    }

    void updateViews() {
        View v = getView();

        WorkPackage workPackage = getWorkPackage();
        // A sync may have removed it while this screen was hidden; as in
        // WorkPackageActivity.onSyncDone, the screen is then closed.
        if (workPackage == null) {
            Toast.makeText(getActivity(), R.string.defect_not_longer_on_device, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        DrawerActivity drawerAc = (DrawerActivity) getActivity();
        androidx.appcompat.app.ActionBar actionBar = drawerAc.getSupportActionBar();
        // The action bar title shows the package name; the cast assumes the host is a
        // DrawerActivity.
        actionBar.setTitle(workPackage.getName());

        TextView cycle = v.findViewById(R.id.workpackage_cycle);
        cycle.setText(getWorkCycleName());

        setTextProperty(v, R.id.workpackage_package, R.string.workpackage_caption,
                workPackage.getName());

        setTextProperty(v, R.id.workpackage_company, R.string.caption_company,
                workPackage.getCompany());

        setTextProperty(v, R.id.workpackage_maintenancegroup, R.string.caption_maintenancegroup,
                workPackage.getMaintenanceGroup());

        Date start = workPackage.getStart();
        Date end = workPackage.getEnd();
        // Renders both dates as dd.MM.yyyy joined by the German word "bis", giving text such as
        // "dd.MM.yyyy bis dd.MM.yyyy".
        setTextProperty(v, R.id.workpackage_interval, R.string.interval_caption,
                String.format("%1$s bis %2$s", DateFormatting.ddMMyyyy.format(start),
                        DateFormatting.ddMMyyyy.format(end)));

        ListView workStagesListView = v.findViewById(android.R.id.list);
        WorkPackageStorageManager workPackageStorageManager = new WorkPackageStorageManager(application.getDB());
        Cursor workStages = workPackageStorageManager.getWorkStages(workPackage.getId(), TITLE);
        // Shows each row's TITLE column in a one-line list item; a CursorAdapter also requires the
        // cursor to contain an _id column.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_1, workStages,
                new String[]{TITLE}, new int[]{android.R.id.text1}, 0);
        // The old adapter is taken before setAdapter, so its cursor is closed only once the list
        // already uses the new one, and repeated refreshes do not leave earlier cursors open.
        ListAdapter previous = workStagesListView.getAdapter();
        workStagesListView.setAdapter(adapter);
        // The cursor of the replaced adapter is not needed any more.
        if (previous != null) {
            ((SimpleCursorAdapter) previous).getCursor().close();
        }
    }

    /**
     * Each property row is a ViewGroup holding a property_caption and a property TextView. The
     * caption is always set, while a null value leaves the property text as it was.
     */
    private void setTextProperty(View v, int layoutId, int captionId, String value) {
        ViewGroup propertyView = v.findViewById(layoutId);
        TextView caption = propertyView.findViewById(R.id.property_caption);
        caption.setText(captionId);
        if (value != null) {
            TextView property = propertyView.findViewById(R.id.property);
            property.setText(value);
        }
    }

}
