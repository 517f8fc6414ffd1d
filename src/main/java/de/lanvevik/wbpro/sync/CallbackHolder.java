/*
 * Receives the outcome of each HTTP call that SyncManager enqueues and passes it to the call's
 * SyncResponseCallback. It then calls SyncManager.onRequestReturned so the next queued requester
 * can start. Network failures and non-success status codes are recorded as Sentry breadcrumbs and
 * events and turned into user notifications through SyncManager's broadcast helpers; several of
 * them also clear the remaining queue. Each instance is created for one call and holds that call's
 * callback plus the SyncManager that issued it.
 */
package de.lanvevik.wbpro.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.joshdholtz.sentry.Sentry;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.sync.client.type.ByteSyncResponseCallback;
import de.lanvevik.wbpro.sync.client.type.StringSyncResponseCallback;
import de.lanvevik.wbpro.sync.client.type.SyncResponseCallback;
import de.lanvevik.wbpro.util.SentryHolder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Callback method for OkHttpClient.
 */
class CallbackHolder implements Callback {
	/**Callback interface defining what to do on sync event success or failure. */
	private SyncResponseCallback	callback;
	/**The SyncManager to callback. */
	private SyncManager            syncManager;
	/**
	 * Replaced through setSentry; onFailure and onResponse both report through whichever holder is
	 * set when they run.
	 */
	private SentryHolder           sentry         = new SentryHolder();


	public CallbackHolder(SyncManager syncManager, SyncResponseCallback callback) {
		this.syncManager = syncManager;
		this.callback = callback;
	}

	@Override
	public void onFailure(final Call call, final IOException e) {
		// Runs on a thread owned by the HTTP client, which may have no Looper yet, so one is
		// prepared before any further work.
		assertLooperAndHandler();
		Request request = call.request();
		String method = request.method();
		String url = request.url().url().toString();
		sentry.addBreadcrumb("Sync_onFailure", String.format("%1$s - %2$s",method, url));
		sentry.captureException(e);

		// The queue is cleared before onRequestReturned, so a callback that does not continue on
		// failure ends the run: startNextInQueue finds nothing and SYNC_DONE goes out with false.
		// A null callback never clears the queue.
		if(null != callback && !callback.continueOnFailedSync()) {
			syncManager.clearQueue();
		}
		// responseReceived is false here, so storing credentials is skipped even when this was the
		// last request.
		syncManager.onRequestReturned(false, false);

		// Checked in this order: refused connection, then timeout or interruption, then a
		// cancelled call. Anything else gets the generic message with title id 0, which the
		// receiver shows without a title.
		if (e instanceof ConnectException) {
			syncManager.showMessage(R.string.connection_error, R.string.connection_error_msg);
		}
		else if (e instanceof InterruptedIOException) {
			syncManager.showMessage(R.string.connection_error, R.string.connection_interrupted);
		}
		else if(call.isCanceled()){
			syncManager.showToast(R.string.cancelled);
		}
		else {
			syncManager.showMessage(0, R.string.error_occurred);
		}
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		assertLooperAndHandler();
		boolean successful;

		// Only 200, 201 and 202 count as success. Other 2xx and 3xx codes fall into default and
		// are unsuccessful without any message, since that branch only notifies for 400 and above.
		switch (response.code()) {
			case 200: // fall through
			case 201: // fall through
			case 202:
				try {
					final ResponseBody body = response.body();
					// The body is read as text or raw bytes depending on the callback's type. A
					// null callback, or one of neither type, gets no success call, but the request
					// still counts as successful.
					if(this.callback instanceof StringSyncResponseCallback){
						((StringSyncResponseCallback)this.callback).onSyncSuccessful(syncManager, body.string());
					}
					else if(this.callback instanceof ByteSyncResponseCallback){
						((ByteSyncResponseCallback) this.callback).onSyncSuccessful(syncManager, body.bytes());
					}
				}
				finally {
					response.close();
				}
				successful = true;
				break;
			// 401 and 403 always end the run by clearing the queue; for 401 the toast depends on
			// whether the callback belongs to a login.
			case 401:
				if(null != this.callback && this.callback.isPartOfLogin()) {
					this.syncManager.showToast(R.string.login_incorrect);
					this.syncManager.clearQueue();
				}
				else {
					this.syncManager.showToast(R.string.access_forbidden_contact_admin);
					this.syncManager.clearQueue();
				}
				successful = false;
				break;
			case 403:
				this.syncManager.showToast(R.string.access_forbidden_contact_admin);
				this.syncManager.clearQueue();
				successful = false;
				break;
			case 423:
				// 423  "Locked": the project is locked, try again later
				this.syncManager.showMessage(R.string.project_locked, R.string.try_again_later_423);
				this.syncManager.clearQueue();
				successful = false;
				break;
			default:
				int responseCode = response.code();
				// For example, a 500 lands here: the user sees the sync-error message with the
				// contact hint, and Sentry gets the URL, method, status code and body text.
				if (400 <= responseCode) {
					Context context = this.syncManager.findContext();
					String mailHintString = context.getString(R.string.contact_admin_on_sync_error);
					this.syncManager.showMessage(R.string.error_during_sync, mailHintString);

					Request request = response.request();
					sentry.addHttpBreadcrumb(request.url().url().toString(),
							request.method(),
							responseCode);

					sentry.addBreadcrumb(Sentry.SentryEventLevel.ERROR.name(),
							response.body() != null ? response.body().string() : "<Empty response body>");
					sentry.captureMessage("Failed request on sync", Sentry.SentryEventLevel.ERROR);
					// Same rule as in onFailure: the queue survives only when the callback
					// continues on failed syncs.
					if(null != callback && !callback.continueOnFailedSync()) {
						this.syncManager.clearQueue();
					}
				}
				successful = false;
				break;
		}
		response.close();

		// Reached for every status code with responseReceived true, so SyncManager either starts
		// the next requester or finishes the run and may store credentials.
		this.syncManager.onRequestReturned(true, successful);
	}

	/** Prepares a looper for the calling thread if it has none yet. */
	private void assertLooperAndHandler() {
		if(Looper.myLooper() == null) {
			Looper.prepare();
			new Handler();
		}
	}

	void setSentry(SentryHolder sentry) {
		this.sentry = sentry;
	}
}
