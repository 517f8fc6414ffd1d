/*
 * Shows the document types found at the current localization element in a list built in code,
 * refreshed on every start and after each sync. updateList ensures that plan and protokoll always
 * appear, adding them disabled at positions 0 and 1 when absent. It then appends a null-typed
 * all-documents entry that is enabled when any listed type is. Clicking an enabled row opens
 * DocumentListActivity for that type; disabled rows do nothing.
 */
package de.lanvevik.wbpro.ui.document.type;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.localization.LocalizedElement;
import de.lanvevik.wbpro.model.document.DocumentStorage;
import de.lanvevik.wbpro.model.document.DocumentType;
import de.lanvevik.wbpro.model.document.DocumentTypeItem;
import de.lanvevik.wbpro.ui.DrawerActivity;
import de.lanvevik.wbpro.ui.document.DocumentListActivity;

import java.util.List;

/**
 * This activity shows the localized types from the database.
 * Once a type is clicked, the {@link DocumentListActivity} is called.
 */
public class DocumentTypeListActivity extends DrawerActivity {

    private DocumentStorage documentStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.documentStorage = new DocumentStorage(((WBProApplication) getApplication()).getDB());

        findViewById(R.id.wbtoolbar).setVisibility(View.GONE);

        ListView list = new ListView(this);
        // The standard list id lets updateList find this view again.
        list.setId(android.R.id.list);
        ViewGroup container = findViewById(R.id.content_container);
        container.addView(list);
    }

    @Override
    protected void onStart() {
        super.onStart();

        updateList();
    }

    /**
     * Updates the list at the current localization of available document types.
     * <p>
     * Calls the {@link DocumentStorage#getTypes(int, int)} to get the types.
     */
    private void updateList() {
        LocalizedElement e = ((WBProApplication) getApplication()).getCurrentLocalizationElement();
        // The returned list must be mutable, since entries are inserted and appended below.
        List<DocumentTypeItem> items = documentStorage.getTypes(e.getTreeIndex(), e.getLastDescendantTreeIndex());

        boolean includePlan = false;
        boolean includeProtokoll = false;
        boolean enabled = false;
        for (DocumentTypeItem item : items) {
            // Each flag starts false and turns true once any item matches; later items cannot
            // reset it.
            enabled = enabled | item.isEnabled();
            includePlan = includePlan | DocumentType.PLAN.getVisibleText().equals(item.getType());
            includeProtokoll = includeProtokoll | DocumentType.PROTOKOLL.getVisibleText().equals(item.getType());
        }

        // For example, a list of only [Vertrag] becomes [Plan, Protokoll, Vertrag] here, then gets
        // the all-documents entry appended.
        if (!includePlan)
            items.add(0, new DocumentTypeItem(DocumentType.PLAN.getVisibleText(), false));
        if (!includeProtokoll)
            items.add(1, new DocumentTypeItem(DocumentType.PROTOKOLL.getVisibleText(), false));

        // enabled was computed before the disabled placeholders were added, so they never enable
        // the all-documents entry.
        items.add(new DocumentTypeItem(null, enabled));

        ListView list = findViewById(android.R.id.list);
        ListAdapter adapter = new DocumentTypeAdapter(this, items);
        // Each refresh replaces the adapter and the click listener with new ones.
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DocumentTypeItem item = (DocumentTypeItem) adapter.getItem(position);
                if (item.isEnabled()) {
                    // The all-documents row passes a null type through to DocumentListActivity.
                    Intent intent = DocumentListActivity.createIntent(view.getContext(), item.getType());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onSyncDone() {
        super.onSyncDone();
        // Rebuilds the list so types changed by the sync appear without restarting the activity.
        updateList();
    }
}
