/*
 * Renders each DocumentTypeItem as a row with text and an icon, and shows rows of disabled items
 * as disabled. Each known type text has its own on and off icon pair. A null type is the catch-all
 * entry, shown with the all-documents string and no icon, and any other text uses the protokoll
 * icons.
 */
package de.lanvevik.wbpro.ui.document.type;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.model.document.DocumentType;
import de.lanvevik.wbpro.model.document.DocumentTypeItem;

import java.util.List;

public class DocumentTypeAdapter extends ArrayAdapter<DocumentTypeItem> {

    public DocumentTypeAdapter(Context context, List<DocumentTypeItem> items) {
        super(context, R.layout.list_item, R.id.list_item_text, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base ArrayAdapter inflates or reuses list_item and fills its text from the item;
        // that text is overwritten below.
        View listItem = super.getView(position, convertView, parent);
        ImageView icon = listItem.findViewById(R.id.list_item_icon);
        TextView textView = listItem.findViewById(R.id.list_item_text);

        DocumentTypeItem item = getItem(position);
        String visibleText = item.getType();
        boolean enable = item.isEnabled();
        // Both the row and its text are set disabled so their state-based styling shows the item
        // as unavailable; clicks still arrive and are filtered by the activity.
        listItem.setEnabled(enable);
        textView.setEnabled(enable);
        textView.setText(visibleText);

        if (DocumentType.PLAN.getVisibleText().equals(visibleText)) {
            icon.setImageResource(enable ?
                          R.drawable.plaene :
                              R.drawable.plaene_off);
        } else if (DocumentType.PROTOKOLL.getVisibleText().equals(visibleText)) {
            icon.setImageResource(enable ?
                          R.drawable.protokoll :
                              R.drawable.protokoll_off);
        } else if (DocumentType.SCHRIFTVERKEHR.getVisibleText().equals(visibleText)) {
            icon.setImageResource(enable ?
                          R.drawable.schriftverkehr :
                              R.drawable.schriftverkehr_off);
        } else if (DocumentType.VERTRAG.getVisibleText().equals(visibleText)) {
            icon.setImageResource(enable ?
                          R.drawable.vertraege :
                              R.drawable.vertraege_off);
        } else if (DocumentType.SONSTIGE_INFOS.getVisibleText().equals(visibleText)) {
            icon.setImageResource(enable ?
                          R.drawable.sonstiges :
                              R.drawable.sonstiges_off);

        } else if (DocumentType.ANLEITUNGEN.getVisibleText().equals(visibleText)) {
            icon.setImageResource(enable ?
                          R.drawable.anleitungen :
                              R.drawable.anleitungen_off);

        } else if (DocumentType.ANLEITUNGEN_LANVEVIK.getVisibleText().equals(visibleText)) {
            icon.setImageResource(enable ?
                          R.drawable.wb_anleitungen :
                              R.drawable.wb_anleitungen_off);
        } else if (visibleText == null) {
            // The null type is the all-documents entry. The string resource replaces the text, and
            // the transparent image clears any icon left on a reused row.
            textView.setText(R.string.all_documents);
            icon.setImageResource(android.R.color.transparent);
        } else {
        	// Any other non-null text falls back to the protokoll icon pair and keeps its own
        	// text.
        	icon.setImageResource(enable ? R.drawable.protokoll :
        		R.drawable.protokoll_off);
        	textView.setText(visibleText);
        }

        return listItem;
    }
}
