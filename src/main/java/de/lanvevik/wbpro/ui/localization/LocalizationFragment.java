/*
 * Lists the children of one element of the building tree and lets the user either open a child's
 * own list or pick an element as the current localization. The element shown comes from the
 * argument Bundle. Its children are loaded into a cursor shown through LocalizationListAdapter,
 * and ElementsTraverser decides whether a tap drills down or selects. Drilling down and the back
 * button both go through the hosting activity, which must implement LocalizableActivity. Picking
 * an element stores it in the application, broadcasts the change and closes the screen. The
 * activity's toolbar title, back button and export button are set from here.
 */
package de.lanvevik.wbpro.ui.localization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.localization.LocalizedElement;
import de.lanvevik.wbpro.localization.LocalizedElementFactory;
import de.lanvevik.wbpro.model.element.ElementProperties;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.model.element.Level;
import de.lanvevik.wbpro.sync.SyncManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizationFragment extends ListFragment
        implements View.OnClickListener {

    public final static String TAG = LocalizationFragment.class.getName();
    /**
     * Bundle keys shared with ElementNavigation, which writes the values this fragment reads.
     */
    public final static String DEPTH = "DEPTH";
    public final static String TREE_INDEX = "TREE_INDEX";
    public final static String LAST_DESCENDANT_TREE_INDEX = "LAST_DESCENDANT_TREE_INDEX";
    public final static String NAME = "NAME";

    private ElementsTraverser elementsTraverser = new ElementsTraverser();
    /**
     * Created in onActivityCreated; methods that use it must run after that.
     */
    private ElementStorage elementStorage;
    private WBProApplication application;


    public LocalizationFragment() {
    }

    /**
     * Hosts must implement this, as navigation casts getActivity() to it, and a host that does not
     * causes a ClassCastException.
     */
    public interface LocalizableActivity {
        void goToElementLocalization(int treeIndex, int depth, int lastDescendantTreeIndex, String name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.localization_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        application = (WBProApplication) getActivity().getApplication();
        // A new storage is opened on the application's database each time the activity is created.
        elementStorage = new ElementStorage(application.getDB());

        Bundle args = getArguments();
        final int levelDepth = args.getInt(DEPTH);

        // The cursor is owned by the adapter and closed in onDestroyView.
        final Cursor localizationCursor = elementStorage.createLocalizationCursor(
                levelDepth,
                args.getInt(TREE_INDEX),
                args.getInt(LAST_DESCENDANT_TREE_INDEX));
        // Rows are children of the shown element, one level deeper, so the adapter picks its icon
        // for levelDepth + 1.
        LocalizationListAdapter adapter = new LocalizationListAdapter(getContext(), localizationCursor, levelDepth + 1);
        setListAdapter(adapter);

        setLocalizationClickListener();
        setCurrentLocalizationResource();

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // moveToPosition fails when the position is out of the cursor's range; a short
                // toast is shown and nothing else happens.
                if (!localizationCursor.moveToPosition(position)) {
                    Toast.makeText(view.getContext(), "Ein Fehler ist aufgetreten", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Column 1 holds the element's properties as JSON.
                String json = localizationCursor.getString(1);
                try {
                    JSONObject props = new JSONObject(json);
                    int treeIndex = props.getInt("treeIndex");
                    int lastIndex = props.getInt("lastDescendantTreeIndex");
                    ElementProperties subElemToShow = null;
                    // Only rows with descendants are searched for a sub element; leaves stay null
                    // and are localized.
                    if (treeIndex != lastIndex) {
                        Bundle args = getArguments();
                        subElemToShow = elementsTraverser.getSubElementToShow(
                                elementStorage,
                                args.getInt(TREE_INDEX),
                                args.getInt(LAST_DESCENDANT_TREE_INDEX),
                                treeIndex);
                    }
                    if (subElemToShow == null) {
                        localize(treeIndex);
                    } else {
                        navigateToSubElement(subElemToShow);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The export button belongs to the host layout and is hidden while this list is shown.
        View exportBtn = getActivity().findViewById(R.id.export);
        exportBtn.setOnClickListener(null);
        exportBtn.setVisibility(View.GONE);
    }

    private BroadcastReceiver syncDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the receiver is only active while
        // the fragment is visible.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncDoneReceiver, SyncManager.SYNC_DONE);
        setBackBtnResource();
        updateTitle();
    }

    /**
     * The title joins the root element's uniBIN and name properties with a space, for example "123
     * Main Hall".
     */
    private void updateTitle() {
            ElementProperties rootElementProperties = elementStorage.getRootElement();
            final String title = String.format("%1$s %2$s",
                    rootElementProperties.getProperties().get("uniBIN").getAsString(),
                    rootElementProperties.getProperties().get("name").getAsString());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppCompatActivity activity = ((AppCompatActivity) getActivity());
                    ActionBar actionBar = activity.getSupportActionBar();
                    actionBar.setTitle(title);
                }
            });

    }
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncDoneReceiver);
    }

    @Override
    public void onDestroyView() {
        // A view created again gets a new cursor in onActivityCreated.
        ((CursorAdapter) getListAdapter()).getCursor().close();
        super.onDestroyView();
    }

    /**
     * Tapping the header selects the listed element itself rather than one of its children.
     */
    private void setLocalizationClickListener() {
        getView().findViewById(R.id.localization_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = getArguments();
                localize(args.getInt(TREE_INDEX));
            }
        });
    }

    private void navigateToSubElement(ElementProperties subElem) {
        // The name is read from the element's properties and handed to the host, which uses it for
        // the new fragment's NAME.
        String name = subElem.getProperties().get("name").getAsString();

        ((LocalizableActivity) getActivity())
                .goToElementLocalization(subElem.getTreeIndex(),
                        subElem.getDepth(),
                        subElem.getLastDescendantTreeIndex(),
                        name);
    }

    private void setCurrentLocalizationResource() {
        TextView currentLocalization = getView().findViewById(R.id.localization);
        TextView currentLocalizationPath = getView().findViewById(R.id.localization_path);
        // The path shows the short names from storage for the shown element, joined with " > ".
        currentLocalization.setText(getArguments().getString(NAME));
        currentLocalizationPath.setText(
                TextUtils.join(" > ", elementStorage.getShortnamePath(getArguments().getInt(TREE_INDEX))));
    }

    /**
     * The selected element is stored in the application before the broadcast goes out, so
     * receivers can read it when they get the intent. The back press then leaves the list.
     */
    private void localize(int treeIndex) {
        ElementProperties element = elementStorage.getElementProperties(treeIndex);
        LocalizedElementFactory elemFac = new LocalizedElementFactory(elementStorage);
        LocalizedElement localized = elemFac.create(element);

        application.setCurrentElement(localized);

        Intent localizedIntent = new Intent(LocalizedElement.LOCALIZED.getAction(0));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(localizedIntent);

        getActivity().onBackPressed();
    }

    private void setBackBtnResource() {
        Bundle args = getArguments();

        int resourceId;
        // PROJECT and ROOM hide the back button through the resource id 0, which is never a valid
        // resource; other levels show an icon for their level.
        switch (Level.fromDepth(args.getInt(DEPTH))) {
            case PROJECT:
            case ROOM:
                resourceId = 0;
                break;
            case STRUCTURE:
                resourceId = R.drawable.back_baukoerper;
                break;
            case SECTION:
                resourceId = R.drawable.back_gebaeudeteil;
                break;
            case FLOOR:
                resourceId = R.drawable.back_geschoss;
                break;
            case AREA:
                resourceId = R.drawable.back_bereich;
                break;
            // Any other level shows the fallback icon and still gets the click listener.
            default:
                resourceId = R.drawable.mangel_32x32;
        }

        ImageView back = getActivity().findViewById(R.id.back);
        if (resourceId == 0) {
            back.setVisibility(View.GONE);
        } else {
            back.setOnClickListener(this);
            back.setVisibility(View.VISIBLE);
            back.setImageResource(resourceId);
        }

    }

    @Override
    public void onClick(View view) {
        // Only the back button uses this listener, so other ids are ignored.
        switch (view.getId()) {
            case R.id.back:
                goToParentElement();
                break;
        }
    }

    /**
     * The parent is chosen by findParentToShow, so parents that wrap only the current element are
     * passed over, and the host then shows that parent's list.
     */
    private void goToParentElement() {
        Bundle args = getArguments();
        ElementProperties parent = elementsTraverser.findParentToShow(
                elementStorage,
                args.getInt(TREE_INDEX),
                args.getInt(DEPTH),
                args.getInt(LAST_DESCENDANT_TREE_INDEX));
        ((LocalizableActivity) getActivity())
                .goToElementLocalization(parent.getTreeIndex(),
                        parent.getDepth(),
                        parent.getLastDescendantTreeIndex(),
                        parent.getProperties().get("name").getAsString());
    }
}
