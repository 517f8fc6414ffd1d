/*
 * Downloads one document in its own sync run, meant to be started as a Runnable. It builds a queue
 * holding a single DocumentLoader for the given id and synchronizes if any network is connected.
 * Without a connection it broadcasts the no-internet toast and dismisses the progress dialog
 * itself, since no run will finish to do so.
 */
package de.lanvevik.wbpro.sync;

import android.app.ProgressDialog;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.sync.client.DocumentLoader;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

import java.util.LinkedList;
import java.util.Queue;

public class DocumentDownloadTrigger implements Runnable {
	private WBProApplication application;
	private long documentId;
	private ProgressDialog progressDialog;
	
	public DocumentDownloadTrigger(final WBProApplication application, final long documentId, final ProgressDialog progressDialog){
		this.application = application;
		this.documentId = documentId;
		this.progressDialog = progressDialog;
	}
	
	@Override
	public void run() {
		final Queue<SyncRequester> queue = new LinkedList<>();
		final SyncRequester documentLoader = new DocumentLoader(application, documentId);
		queue.add(documentLoader);
		SyncManager synchronizer = new SyncManager(queue, application, progressDialog);
		if(synchronizer.isConnectedToInternet()){
			synchronizer.synchronize();
		} 
		else{
			synchronizer.showToast(R.string.no_internetconnection);
			progressDialog.dismiss();	
		}
	}
}
