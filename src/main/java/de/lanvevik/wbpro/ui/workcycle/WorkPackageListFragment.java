/*
 * Lists work packages for the application's current localization on one selected date, with day
 * and week stepping, a jump back to today and a header that opens the localization picker. Each
 * refresh queries WorkCycleStorageManager for a new cursor, swaps in a fresh adapter and closes
 * the old adapter's cursor. When the list is empty, a defect query over the element's tree index
 * range picks the empty-view message. Clicking a row opens WorkPackageActivity with the row id and
 * the cycle name stored on the row view.
 */
package de.lanvevik.wbpro.ui.workcycle;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.localization.LocalizedElement;
import de.lanvevik.wbpro.localization.LocalizedElementFactory;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.model.workcycle.WorkCycleStorageManager;
import de.lanvevik.wbpro.ui.DrawerActivity;
import de.lanvevik.wbpro.ui.workcycle.details.WorkPackageActivity;
import de.lanvevik.wbpro.util.DateFormatting;
import de.lanvevik.wbpro.util.DateSwitcher;

import java.util.Date;

/**
 * Lists the work packages at the current localization for the selected date.
 */
public class WorkPackageListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Tag under which the activity adds this fragment and later looks it up to refresh the list
     * after a sync.
     */
    public static final String TAG = "de.lanvevik.wbpro.ui.workcycle.WorkPackageListFragment";

    /**
     * Starts as now; only onDateSet changes it, and it is not saved when the fragment is
     * recreated.
     */
    private Date date = new Date();
    private DateSwitcher dateSwitcher = new DateSwitcher();
    private WBProApplication application;
    /**
     * Both application and elementStorage are set in onActivityCreated, which runs before onStart
     * uses them.
     */
    private ElementStorage elementStorage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.workpackage_list, container, false);
        // Only click listeners are set here; list setup waits for onActivityCreated, when the
        // application is reachable.
        setupViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        application = ((WBProApplication) getActivity().getApplication());
        elementStorage = new ElementStorage(application.getDB());

        View view = getView();
        ListView list = view.findViewById(android.R.id.list);
        // ListView shows this empty view on its own whenever the adapter has no rows.
        list.setEmptyView(view.findViewById(R.id.txtEmptyView));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // updateList runs first because it fills in a missing current localization, which
        // setCurrentLocalizationResource then reads.
        updateList();
        updateTitle();
        updateDate();
        setCurrentLocalizationResource();

        // The activity's back button is hidden and its listener cleared while this list is shown.
        View backButton = getActivity().findViewById(R.id.back);
        backButton.setOnClickListener(null);
        backButton.setVisibility(View.GONE);
    }

    private void setCurrentLocalizationResource()
    {
        LocalizedElement element = application.getCurrentLocalizationElement();
        if (element != null)
        {
            TextView localizationTextView = getView().findViewById(R.id.localization);
            TextView localizationPathView = getView().findViewById(R.id.localization_path);
            int elementIndex = element.getTreeIndex();
            // Short names are joined with " > ", for example ["A", "B", "C"] becomes "A > B > C".
            String shortnamePath = TextUtils.join(" > ", elementStorage.getShortnamePath(elementIndex));
            localizationTextView.setText(element.getName());
            localizationPathView.setText(shortnamePath);
        }
    }

    private void setupViews(View view)
    {
        view.findViewById(R.id.localization_header).setOnClickListener(this);
        view.findViewById(R.id.workcycle_week_dec).setOnClickListener(this);
        view.findViewById(R.id.workcycle_day_dec).setOnClickListener(this);
        view.findViewById(R.id.workcycle_day).setOnClickListener(this);
        view.findViewById(R.id.workcycle_day_inc).setOnClickListener(this);
        view.findViewById(R.id.workcycle_week_inc).setOnClickListener(this);
    }

    /**
     * Fill list view with items at current location.
     */
    public void updateList()
    {
        // Without a current localization, as after a restart straight into this screen, the root
        // is taken, as on the main screen.
        if (application.getCurrentLocalizationElement() == null)
        {
            application.setCurrentElement(new LocalizedElementFactory(elementStorage).create(elementStorage.getRootElement()));
        }
        LocalizedElement element = application.getCurrentLocalizationElement();
        View view = getView();

        SQLiteDatabase db = application.getDB();
        WorkCycleStorageManager workCycleStorageManager = new WorkCycleStorageManager(db);
        // The adapter holds this cursor until the next updateList replaces the adapter and closes
        // it.
        Cursor cursor = workCycleStorageManager.getWorkCursor(element, date);

        WorkPackageListAdapter adapter = new WorkPackageListAdapter(getActivity(), cursor);

        ListView listView = view.findViewById(android.R.id.list);
        // The old adapter is read before the swap so its cursor is closed only after the ListView
        // no longer uses it.
        ListAdapter previous = listView.getAdapter();
        listView.setAdapter(adapter);
        // The cursor of the replaced adapter is not needed any more.
        if (previous != null)
        {
            ((WorkPackageListAdapter) previous).getCursor().close();
        }

        //Check if empty, so we can display alternative information.
        if (cursor.getCount() == 0)
        {
            // Defects are counted over the element's tree index range, from its own index to its
            // last descendant, so defects anywhere below it count; the finally block closes the
            // cursor even if getCount throws.
            Cursor defectCursor = elementStorage.getLocalizationGroupedDefectCursor(element.getTreeIndex(), element.getLastDescendantTreeIndex());
            int msgTitleId;
            try
            {
                if (defectCursor.getCount() > 0)
                {
                    msgTitleId = R.string.no_workpackage_but_defects_at_localization;
                }
                else
                {
                    msgTitleId = R.string.no_workpackage_at_localization;
                }
            }
            finally
            {
                defectCursor.close();
            }

            TextView emptyView = view.findViewById(R.id.txtEmptyView);
            emptyView.setText(msgTitleId);
        }
    }

    private void updateTitle()
    {
        DrawerActivity drawerActivity = (DrawerActivity) getActivity();
        drawerActivity.getSupportActionBar().setTitle(R.string.appointment_ap);
    }

    private void updateDate()
    {
        View view = getView();
        TextView textView = view.findViewById(R.id.workcycle_day);
        textView.setText(DateFormatting.EE_ddMMyyyy.format(date));
    }

    /**
     * The label is updated before the list query, and the new date is the one every later refresh
     * uses.
     */
    private void onDateSet(Date date)
    {
        this.date = date;
        updateDate();
        updateList();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The cycle name was stored on the row by WorkPackageListAdapter.bindView; id is the row
        // id the cursor adapter reports for that position.
        String workcycleName = (String) view.getTag(R.id.workcyclename);

        //Shows details of clicked item.
        startActivity(WorkPackageActivity.createIntent(getContext(), id, workcycleName));
    }

    @Override
    public void onClick(View v)
    {
        // Week buttons jump to the previous or next Monday and day buttons to the previous or next
        // work day, as DateSwitcher computes them; tapping the date label returns to today.
        switch (v.getId())
        {
            case R.id.localization_header:
                WorkPackageListActivity activity = (WorkPackageListActivity) getActivity();
                activity.showLocalizationFragment();
                break;
            case R.id.workcycle_week_dec:
                onDateSet(dateSwitcher.prevMonday(date));
                break;
            case R.id.workcycle_day_dec:
                onDateSet(dateSwitcher.prevWorkDay(date));
                break;
            case R.id.workcycle_day:
                onDateSet(new Date());
                break;
            case R.id.workcycle_day_inc:
                onDateSet(dateSwitcher.nextWorkDay(date));
                break;
            case R.id.workcycle_week_inc:
                onDateSet(dateSwitcher.nextMonday(date));
                break;
        }
    }
}
