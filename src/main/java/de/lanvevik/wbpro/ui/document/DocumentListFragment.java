/*
 * Lists the documents under a localization element for the type in its arguments and opens a
 * tapped one in an external PDF viewer. A document with a local path opens at once. Otherwise it
 * is downloaded, with a confirmation dialog first when its size exceeds the configured warn size.
 * The download runs through the application under a progress dialog, while a local broadcast
 * receiver waits for SYNC_DONE, reloads the document by id and opens it if it now has a path. The
 * receiver removes itself on its first broadcast or in onDestroy.
 */
package de.lanvevik.wbpro.ui.document;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.localization.LocalizedElement;
import de.lanvevik.wbpro.model.document.Document;
import de.lanvevik.wbpro.model.document.DocumentStorage;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.ui.base.ExpandableLocalizableListFragment;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Shows Documents in a list at a locale.
 */
public class DocumentListFragment extends ExpandableLocalizableListFragment {

    public static final String TAG = DocumentListFragment.class.getCanonicalName();

    /**
     * Argument key filled by the hosting activity; the value may be null.
     */
    public static final String DOCUMENT_TYPE = "DocumentListFragment_DOCUMENT_TYPE";

    private ProgressDialog pd;
    private BroadcastReceiver downloadDoneReceiver;

    @Override
    protected SimpleCursorTreeAdapter getAdapter(LocalizedElement element) {
        String documentType = getArguments().getString(DocumentListFragment.DOCUMENT_TYPE);
        Cursor cursor = elementStorage.getLocalizationGroupedDocumentCursor(element.getTreeIndex(), element.getLastDescendantTreeIndex(), documentType);

        return new DocumentListAdapter(this.getActivity(),
                cursor,
                application.getDB(),
                documentType);
    }

    @Override
    protected int getTitleRes() {
        return R.string.documents;
    }

    @Override
    protected int getEmptyViewText() {
        return R.string.no_documents_at_localization;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        DocumentStorage documentStorage = new DocumentStorage(application.getDB());
        // id is the child row id from the cursor, so this lookup goes by row id, while the
        // download callback later looks up by document id.
        final Document document = documentStorage.getDocumentByRowId(id);
        String path = document.getPath();
        if (path == null) {
            onDocumentNotDownloaded(document);
        } else {
            startPDFViewer(path);
        }
        // Returning true marks the click as handled for every child.
        return true;
    }

    private void onDocumentNotDownloaded(final Document theDocument) {
        // The threshold comes from the application properties, and a missing or non-numeric value
        // throws NumberFormatException. With a warn size of 5000000, a 6000000-byte document asks
        // first, and one of exactly 5000000 bytes downloads at once.
        long size = Long.valueOf(application.getProperties().getProperty("document.download.warnsize"));

        if (theDocument.getSize() > size) {
            askDownloadDocument(theDocument);
        } else {
            downloadDocument(theDocument.getId());
        }
    }

    private void askDownloadDocument(final Document theDocument) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext())
                .setTitle(R.string.document_download)
                .setMessage(getContext().getString(R.string.ask_download_file_argsize, FileUtils.byteCountToDisplaySize((int) theDocument.getSize())))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadDocument(theDocument.getId());
                    }
                })
                .setNegativeButton(R.string.no, null)
                .setCancelable(true);
        // Choosing no or cancelling just closes the dialog, and nothing is downloaded.
        alert.show();
    }

    private void downloadDocument(final long theDocumentId) {
        // Registered before the download starts so that its SYNC_DONE broadcast cannot be missed.
        // The receiver removes itself on the first SYNC_DONE it gets, or in onDestroy.
        downloadDoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering first keeps a later SYNC_DONE from another sync from opening the
                // viewer again.
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this);
                pd.dismiss();
                DocumentStorage documentStorage = new DocumentStorage(application.getDB());
                Document document = documentStorage.getDocumentByDocumentId(theDocumentId);
                String path = document.getPath();
                // If the sync ended without storing the file, the path stays null and nothing
                // opens.
                if (path != null) {
                    startPDFViewer(path);
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadDoneReceiver, SyncManager.SYNC_DONE);
        // pd must exist before the download call and before the receiver can fire, since both use
        // it.
        showProgressDialog();
        application.downloadDocument(theDocumentId, pd);
    }

    @Override
    public void onDestroy() {
        if (downloadDoneReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(downloadDoneReceiver);
        }
        super.onDestroy();
    }

    private void showProgressDialog() {
        pd = new ProgressDialog(getContext());
        pd.setTitle(R.string.documents);
        // The dialog cannot be cancelled, so it stays until the receiver dismisses it.
        pd.setCancelable(false);
        pd.show();
    }

    private void startPDFViewer(String theDocumentPath) {
        File file = new File(theDocumentPath);
        // The file is shared as a content URI under this provider authority; getUriForFile throws
        // IllegalArgumentException if the file lies outside the paths that provider exposes.
        Uri uri =  FileProvider.getUriForFile(
                requireContext(),
                "de.lanvevik.wbpro.fileprovider",
                file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri,"application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The viewer gets temporary read access to the URI and stays off the back stack once the
        // user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }
}
