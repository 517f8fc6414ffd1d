/*
 * Base fragment listing items grouped by localization under the application's current localization
 * element, with a header showing that element and its path. onCreateView inflates the layout and
 * wires the header, onActivityCreated fetches the application and element storage and sets the
 * empty view and child click listener, and onStart rebuilds the list, title and header. Subclasses
 * provide the adapter, title and empty text. application and elementStorage are only set in
 * onActivityCreated, so updateList and the header must not run before it.
 */
package de.lanvevik.wbpro.ui.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.localization.LocalizedElement;
import de.lanvevik.wbpro.localization.LocalizedElementFactory;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.ui.DrawerActivity;
import de.lanvevik.wbpro.ui.localization.ElementNavigation;
import de.lanvevik.wbpro.ui.localization.LocalizationFragment;

public abstract class ExpandableLocalizableListFragment extends Fragment implements ExpandableListView.OnChildClickListener {

	public static final String TAG = ExpandableLocalizableListFragment.class.getName();

	protected WBProApplication application;
	protected ElementStorage elementStorage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.expandable_localizable_list, container, false);
		setupViews(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.application = (WBProApplication) getActivity().getApplication();
		// A fresh ElementStorage over the application's database is built each time the activity
		// is created.
		this.elementStorage = new ElementStorage(application.getDB());

		View v = getView();
		TextView emptyView = v.findViewById(R.id.txtEmptyView);
		emptyView.setText(getEmptyViewText());

		// The layout must contain an ExpandableListView with the platform list id, which is looked
		// up again in updateList.
		ExpandableListView lv = v.findViewById(android.R.id.list);
		lv.setEmptyView(emptyView);
		lv.setOnChildClickListener(this);

	}

	@Override
	public void onStart() {
		super.onStart();

		// updateList runs first because it sets the root as current element when none exists, so
		// setCurrentLocalizationResource after it finds an element to show.
		updateList();
		updateTitle();
		setCurrentLocalizationResource();

		// The activity's layout must contain a back view; it is hidden and its listener cleared
		// whenever this list starts.
		View backBtn = getActivity().findViewById(R.id.back);
		backBtn.setOnClickListener(null);
		backBtn.setVisibility(View.GONE);
	}

	/**
	 * The hosting activity must be a DrawerActivity, or the cast fails.
	 */
	private void updateTitle() {
		((DrawerActivity) getActivity()).getSupportActionBar().setTitle(getTitleRes());
	}

	protected abstract int getTitleRes();

	protected abstract int getEmptyViewText();

	/**
	 * Public so the hosting activity can rebuild the list, as DefectListActivity does after a
	 * sync.
	 */
	public void updateList() {
		// Without a current localization, as after a restart straight into this screen, the root
		// is taken, as on the main screen.
		if (application.getCurrentLocalizationElement() == null) {
			application.setCurrentElement(new LocalizedElementFactory(elementStorage).create(elementStorage.getRootElement()));
		}

		SimpleCursorTreeAdapter adapter = getAdapter(application.getCurrentLocalizationElement());

		ExpandableListView list = getView().findViewById(android.R.id.list);
		ExpandableListAdapter previous = list.getExpandableListAdapter();
		list.setAdapter(adapter);
		// Changing the replaced adapter's cursor to null closes it and its children's cursors.
		if (previous != null) {
			((CursorTreeAdapter) previous).changeCursor(null);
		}

		// The adapter's cursor is the group cursor, so a count of 1 means exactly one localization
		// group.
		if(adapter.getCursor().getCount() == 1) {
			// only one group in list: expanding it
			list.expandGroup(0);
		}

	}

	protected abstract SimpleCursorTreeAdapter getAdapter(LocalizedElement localizationElement);

	/**
	 * Shows the element name and its short-name path joined with " > ", e.g. the path [A, B, C]
	 * becomes "A > B > C"; with no current element both texts keep their previous content.
	 */
	private void setCurrentLocalizationResource() {
		LocalizedElement localizationElement = application.getCurrentLocalizationElement();
		if(localizationElement != null) {
			TextView localizationTextView = getView().findViewById(R.id.localization);
			TextView localizationLocationTextView = getView().findViewById(R.id.localization_path);

			int treeIndex = localizationElement.getTreeIndex();

			String pathString = TextUtils.join(" > ", elementStorage.getShortnamePath(treeIndex));

			localizationTextView.setText(localizationElement.getName());
			localizationLocationTextView.setText(pathString);
		}
	}

	/**
	 * A tap on the header builds a localization fragment from the application's current state and
	 * hands it to the activity's showFragment under LocalizationFragment.TAG.
	 */
	public void setupViews(View view) {
		View locElementHeader = view.findViewById(R.id.localization_header);
		locElementHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment localizationFragment = new ElementNavigation().createLocalizationFragment(application);
				((DrawerActivity) getActivity()).showFragment(localizationFragment, true, LocalizationFragment.TAG);
			}
		});
	}
}
