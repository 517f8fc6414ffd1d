/*
 * Runnable that starts an export. It puts a single ExportPoster in a request queue, wraps that
 * queue in a SyncManager together with the progress dialog, and runs synchronize.
 */
package de.lanvevik.wbpro.export;

import android.app.ProgressDialog;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

import java.util.LinkedList;
import java.util.Queue;

public class ExportTrigger implements Runnable {

	private WBProApplication application;
	private ProgressDialog pd;

	public ExportTrigger(WBProApplication application, ProgressDialog pd) {
		super();
		this.application = application;
		this.pd = pd;
	}

	@Override
	public void run() {
		Queue<SyncRequester> syncRequesters = new LinkedList<SyncRequester>();
		syncRequesters.add(new ExportPoster(application));
		SyncManager syncManager = new SyncManager(syncRequesters, application, pd);

		if (syncManager.isConnectedToInternet()) {
			syncManager.synchronize();
		} else {
			syncManager.showToast(R.string.no_internetconnection);
			pd.dismiss();
		}
	}

}
