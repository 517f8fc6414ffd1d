/*
 * Feeds a two-level expandable list. Group rows come from the cursor passed in, and each group's
 * children are the documents of one uniBIN and of the adapter's type, fetched through
 * DocumentStorage. Besides the name text bound by the base adapter, each child row gets an icon
 * chosen from its type text and whether a local copy exists.
 */
package de.lanvevik.wbpro.ui.document;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.model.document.DocumentStorage;
import de.lanvevik.wbpro.model.document.DocumentType;
import de.lanvevik.wbpro.ui.base.ExpandableLocalizableListAdapter;

public class DocumentListAdapter extends ExpandableLocalizableListAdapter {

    private DocumentStorage documentStorage;
    private String type;

    public DocumentListAdapter(Context context, Cursor cursor, SQLiteDatabase db, String type) {
        super(context,
                cursor,
                db,
                R.layout.document_item,
                new String[]{DocumentStorage.getNameColumn()},
                new int[]{R.id.document_item_text});
        this.type = type;
        documentStorage = new DocumentStorage(db);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Column 1 of the group row holds a JSON object whose "uniBIN" string, together with the
        // type, selects this group's documents; non-object JSON or a missing key throws here.
        String uniBin = jsonParser.parse(getCursor().getString(1)).getAsJsonObject().get("uniBIN").getAsString();
        return documentStorage.getDocumentCursor(uniBin, type);
    }

    @Override
    public View getChildView(int theGroupPosition, int theChildPosition, boolean theIsLastChild, View theConvertView, ViewGroup theParent) {
        View childView = super.getChildView(theGroupPosition, theChildPosition, theIsLastChild, theConvertView, theParent);

        Cursor childCursor = getChild(theGroupPosition, theChildPosition);
        ImageView typeIcon = childView.findViewById(R.id.document_item_icon);
        // Column 4 of a child row is the type text, and a non-null column 5 counts as downloaded.
        typeIcon.setImageResource(getDocumentTypeIconResource(childCursor.getString(4), childCursor.getString(5) != null));

        return childView;
    }

    /**
     * Finds the icon resource by document type visible text.
     * @param theType the type visible text
     * @param theDownloaded whether the document is stored locally
     * @return the resource
     */
    private int getDocumentTypeIconResource(String theType, boolean theDownloaded) {
        // Each known type has a local icon and a cloud icon, and an unknown type falls to the
        // generic pair. Calling equals on the constant's text lets a null theType reach the last
        // branch without an exception. For example, the PLAN text with column 5 null gives
        // plaene_cloud.
        if (DocumentType.PLAN.getVisibleText().equals(theType))
            return theDownloaded ? R.drawable.plaene : R.drawable.plaene_cloud;
        else if (DocumentType.PROTOKOLL.getVisibleText().equals(theType))
            return theDownloaded ? R.drawable.protokoll : R.drawable.protokoll_cloud;
        else if (DocumentType.SCHRIFTVERKEHR.getVisibleText().equals(theType))
            return theDownloaded ? R.drawable.schriftverkehr : R.drawable.schriftverkehr_cloud;
        else if (DocumentType.VERTRAG.getVisibleText().equals(theType))
            return theDownloaded ? R.drawable.vertraege : R.drawable.vertraege_cloud;
        else if (DocumentType.SONSTIGE_INFOS.getVisibleText().equals(theType))
            return theDownloaded ? R.drawable.sonstiges : R.drawable.sonstiges_cloud;
        else if (DocumentType.ANLEITUNGEN.getVisibleText().equals(theType))
            return theDownloaded ? R.drawable.anleitungen : R.drawable.anleitungen_cloud;
        else if (DocumentType.ANLEITUNGEN_LANVEVIK.getVisibleText().equals(theType))
            return theDownloaded ? R.drawable.wb_anleitungen : R.drawable.wb_anleitungen_cloud;
        else
            return theDownloaded ? R.drawable.docs_random_list : R.drawable.docs_random_cloud_list;
    }
}
