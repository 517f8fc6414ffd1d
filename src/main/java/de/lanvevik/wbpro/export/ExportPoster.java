/*
 * Asks the server for an export as one step of a sync run. runSync reads the project id, the
 * report mail and the uniBIN of the current localization element from the application, then hands
 * them to SyncManager.triggerExport with itself as the response callback. getMessage supplies the
 * progress text. A successful response only shows a toast saying the export will be sent.
 */
package de.lanvevik.wbpro.export;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.type.StringSyncResponseCallback;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;

public class ExportPoster extends StringSyncResponseCallback implements SyncRequester {

	private WBProApplication application;

	public ExportPoster(WBProApplication application) {
		super();
		this.application = application;
	}

	@Override
	public boolean runSync(SyncManager syncManager) {
		String projectId = application.getProjectId();
		String userMail = application.getReportMail();
		String uniBIN = application.getCurrentLocalizationElement().getUniBIN();
		ExportFilter filter = new ExportFilter(uniBIN);

		syncManager.triggerExport(projectId, userMail, filter, this);
		// Returning true reports to SyncManager that a request was started for this step.
		return true;
	}

	@Override
	public String getMessage() {
		return application.getString(R.string.export_progress_message);
	}

	@Override
	public void onSyncSuccessful(SyncManager syncManager, String jsonResponse) {
		syncManager.showToast(R.string.export_will_be_sent);
	}

}
