/*
 * Builds the ordered list of sync steps for one synchronization run and hands it, with the
 * progress dialog, to a SyncManager. Local changes are sent first (media uploads, data records,
 * tasks), then server content is pulled (work cycles, media downloads, project structure,
 * documents). The run only starts when the manager reports an internet connection; otherwise the
 * user gets a toast and the dialog is closed here.
 */
package de.lanvevik.wbpro.sync;

import android.app.ProgressDialog;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.sync.client.DataRecordSynchronizer;
import de.lanvevik.wbpro.sync.client.DocumentListLoader;
import de.lanvevik.wbpro.sync.client.ProjectDetailLoader;
import de.lanvevik.wbpro.sync.client.ProjectOverviewLoader;
import de.lanvevik.wbpro.sync.client.TaskMediaPostPreparer;
import de.lanvevik.wbpro.sync.client.TaskMediaRequestPreparer;
import de.lanvevik.wbpro.sync.client.TaskSynchronizer;
import de.lanvevik.wbpro.sync.client.WorkCycleRequester;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

import java.util.LinkedList;
import java.util.Queue;

public class SyncTrigger implements Runnable {
    private WBProApplication application;
    private ProgressDialog pd;
    /**
     * When true, the full project structure is queued directly instead of the version check, which
     * queues it only when the server's version is newer.
     */
    private boolean forceReloadStructure;

    public SyncTrigger(WBProApplication application, ProgressDialog pd, boolean forceReloadStructure) {
        this.application = application;
        this.pd = pd;
        this.forceReloadStructure = forceReloadStructure;
    }

    @Override
    public void run() {
        // The FIFO order of this queue is the order in which the requesters are handed to the
        // manager.
        Queue<SyncRequester> queue = new LinkedList<SyncRequester>();
        // first store all changed tasks, datarecords...
        queue.add(new TaskMediaPostPreparer(application));
        queue.add(new DataRecordSynchronizer(application));
        queue.add(new TaskSynchronizer(application));
        // then get work cycles, documents and new media and structure
        queue.add(new WorkCycleRequester(application));
        // Its media ids are read from the database when it runs, not here, so it sees the remote
        // media ids that the data record and task steps queued before it have stored by then.
        queue.add(new TaskMediaRequestPreparer(application));
        if (forceReloadStructure) {
            queue.add(new ProjectDetailLoader(application));
        } else {
            queue.add(new ProjectOverviewLoader(application));
        }
        queue.add(new DocumentListLoader(application));

        SyncManager manager = new SyncManager(queue, application, pd);

        if (manager.isConnectedToInternet()) {
            // The running flag is only set on the connected path; the offline path leaves it
            // untouched.
            application.setSyncRunning(true);
            manager.synchronize();
        } else {
            manager.showToast(R.string.no_internetconnection);
            // The dialog is dismissed here because synchronize() is not called on this path.
            pd.dismiss();
        }
    }
}
