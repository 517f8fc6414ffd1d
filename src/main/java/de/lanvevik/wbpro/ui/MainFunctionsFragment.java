/*
 * Main menu screen with three buttons that start the work package, defect and document type lists,
 * and a header that shows the current localized element. The header's name and shortname path are
 * refreshed on each resume and on each SYNC_DONE broadcast received while the fragment is started.
 * A tap on the header asks the host to open the localization fragment, so the host must be
 * MainFunctionsActivity. While started, the activity's back view is hidden.
 */
package de.lanvevik.wbpro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.localization.LocalizedElement;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.ui.defects.DefectListActivity;
import de.lanvevik.wbpro.ui.document.type.DocumentTypeListActivity;
import de.lanvevik.wbpro.ui.workcycle.WorkPackageListActivity;

public class MainFunctionsFragment extends Fragment {

    /**
     * Both are set in onActivityCreated, which runs before onStart and onResume, the first places
     * that use them.
     */
    private WBProApplication application;
    private ElementStorage elementStorage;

    /**
     * Registered only between onStart and onStop, so it catches a sync that finishes while the
     * fragment is started; onResume covers syncs that ended earlier.
     */
    private BroadcastReceiver syncDoneReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            setCurrentLocalizationResource();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainFunctions = inflater.inflate(R.layout.main_functions, container, false);
        setupViews(mainFunctions);
        return mainFunctions;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        application = (WBProApplication)getActivity().getApplication();
        elementStorage = new ElementStorage(application.getDB());
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = getContext();
        LocalBroadcastManager.getInstance(context).registerReceiver(syncDoneReceiver, SyncManager.SYNC_DONE);

        // The back view belongs to the activity layout. It is hidden and its click listener
        // removed each time this fragment starts.
        View v = getActivity().findViewById(R.id.back);
        v.setOnClickListener(null);
        v.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        Context context = getContext();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(syncDoneReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        setCurrentLocalizationResource();
    }

    /**
     * With no current element the header keeps its previous text. The path joins the shortnames
     * that storage returns for the tree index, e.g. P1, B2 and F3 give "P1 > B2 > F3".
     */
    private void setCurrentLocalizationResource() {
        LocalizedElement element = application.getCurrentLocalizationElement();
        if(element != null) {
            TextView elementNameView = getView().findViewById(R.id.localization);
            TextView elementPathView = getView().findViewById(R.id.localization_path);

            String path = TextUtils.join(" > ", elementStorage.getShortnamePath(element.getTreeIndex()));
            elementNameView.setText(element.getName());
            elementPathView.setText(path);
        }
    }

    private void setupViews(View view) {
        view.findViewById(R.id.main_function_appointment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), WorkPackageListActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.main_function_defects).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), DefectListActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.main_function_documents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), DocumentTypeListActivity.class);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.localization_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast fails if the fragment is hosted by any other activity.
                MainFunctionsActivity activity = (MainFunctionsActivity) getActivity();
                activity.showLocalizationFragment();
            }
        });
    }
}
