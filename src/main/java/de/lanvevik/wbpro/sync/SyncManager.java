/*
 * Runs a sync as a queue of SyncRequester steps and builds the HTTP calls those steps issue.
 * synchronize hands the head requester this manager so it can send its request. Each request is
 * enqueued with a CallbackHolder whose result reaches onRequestReturned, which starts the next
 * requester. When the queue is empty, a local SYNC_DONE broadcast reports the outcome. Messages
 * for the user go out as SYNC_NOTIFICATION broadcasts, which SyncNotificationReceiver shows as
 * dialogs or toasts.
 */
package de.lanvevik.wbpro.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.export.ExportFilter;
import de.lanvevik.wbpro.model.media.PictureStore;
import de.lanvevik.wbpro.sync.client.type.SyncRequester;
import de.lanvevik.wbpro.sync.client.type.SyncResponseCallback;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class SyncManager {
	/**
	 * Each filter has a single action, which is read back with getAction(0) when the intents are
	 * built.
	 */
	public static final IntentFilter SYNC_DONE = new IntentFilter("SyncManager_SyncDone");
	public static final IntentFilter SYNC_NOTIFICATION = new IntentFilter("SyncManager_SyncNotification");

	/**
	 * SYNC_SUCCESS and SYNC_START are extras of SYNC_DONE; the NOTIFICATION_ keys are extras of
	 * SYNC_NOTIFICATION.
	 */
	public static final String SYNC_SUCCESS = "SYNC_SUCCESS";
	public static final String SYNC_START = "SYNC_START";
	public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
	public static final String NOTIFICATION_TITLE_ID = "NOTIFICATION_TITLE_ID";
	public static final String NOTIFICATION_MESSAGE_ID = "NOTIFICATION_MESSAGE_ID";
	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";

	/**
	 * Values of NOTIFICATION_TYPE; the receiver falls back to TOAST when the extra is missing.
	 */
	public static final int MESSAGE = 1;
	public static final int TOAST = 2;

	private final LocalBroadcastManager localBroadcastManager;
	/**
	 * CallbackHolder empties this through clearQueue, and startNextInQueue consumes it; clearing
	 * it makes the current request the last one of the run.
	 */
	private final Queue<SyncRequester> queue;
	/**
	 * A ready Authorization header value, sent unchanged with every request.
	 */
	private final String credentials;
	private ConnectivityManager connectivityManager;
	private TelephonyManager telephonyManager;
	private OkHttpClient client;
	/**
	 * Set only when both username and password are non-empty; it runs at most once, after a run
	 * whose last request got a successful response.
	 */
	private Runnable credentialsStoreRunnable = null;
	private ProgressDialog progressDialog;
	private String host;
	private int port;
	private String scheme;
	/**
	 * Set by synchronize; while it is null, SYNC_DONE carries no SYNC_START.
	 */
	private Date startDate;

	private SyncManager(Queue<SyncRequester> queue, String credentials, WBProApplication application, ProgressDialog progressDialog) {
		// One client per manager with a 10 second connect timeout; other timeouts keep the library
		// defaults.
		this.client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build();
		this.queue = queue;
		this.credentials = credentials;
		this.localBroadcastManager = LocalBroadcastManager.getInstance(application);
		this.connectivityManager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.telephonyManager = (TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE);
		this.progressDialog = progressDialog;
		
		final Properties applicationProperties = application.getProperties();
		this.host = applicationProperties.getProperty("sync.host");
		// Integer.valueOf throws NumberFormatException when sync.port is missing or not a number,
		// so construction fails.
		this.port = Integer.valueOf(applicationProperties.getProperty("sync.port"));
		this.scheme = applicationProperties.getProperty("sync.scheme");
	}

	public SyncManager(String username, String password, WBProApplication application, ProgressDialog progressDialog) {
		// Starts with an empty queue that callers fill through addToQueue; the pair is encoded as
		// a basic auth header right away.
		this(new LinkedList<SyncRequester>(), Credentials.basic(username, password), application, progressDialog);
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			this.credentialsStoreRunnable = new CredentialsStorerRunnable(application, username, password);
		}
	}

	/**
	 * Uses the credentials the application already keeps, so no credentials runnable is set and
	 * nothing is stored after the run.
	 */
	public SyncManager(Queue<SyncRequester> queue, WBProApplication application, ProgressDialog progressDialog) {
		this(queue, application.getCredentials(), application, progressDialog);
	}

	/**
	 * Stores only on success, then drops the runnable so later returns do not store again.
	 */
	void tryStoreUserCredentials(boolean successful) {
		if (successful && null != this.credentialsStoreRunnable) {
			this.credentialsStoreRunnable.run();
			this.credentialsStoreRunnable = null;
		}
	}

	public boolean isConnectedToInternet() {
		return this.isNetworkConnected() || this.isTelephonyConnected();
	}

	private boolean isNetworkConnected() {
		if (null != this.connectivityManager) {
			// From Lollipop on, every Network is checked; older versions use getAllNetworkInfo,
			// whose array may be null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Network[] networks = this.connectivityManager.getAllNetworks();
				for (Network network : networks) {
					NetworkInfo networkInfo = this.connectivityManager.getNetworkInfo(network);
					if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
			else {
				NetworkInfo[] allNetworkInfo = this.connectivityManager.getAllNetworkInfo();
				for (int i = 0; null != allNetworkInfo && i < allNetworkInfo.length; i++) {
					if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isTelephonyConnected() {
		int dataState = this.telephonyManager.getDataState();
		if (dataState == TelephonyManager.DATA_CONNECTED) {
			return true;
		}
		return false;
	}

	public void synchronize() {
		// Recorded once per run and sent with SYNC_DONE as SYNC_START. A run that sends no request
		// at all is done at once.
		this.startDate = new Date();
		if (!this.startNextInQueue()) {
			this.notifySyncDone(true);
		}
	}

	/**
	 * Called by CallbackHolder once per finished call. The run's result comes from the last
	 * request only. For example, a failed first request with continueOnFailedSync true, followed
	 * by a successful second one, ends with SYNC_SUCCESS true.
	 */
	void onRequestReturned(boolean responseReceived, boolean successful) {
		boolean foundRequest = this.startNextInQueue();
		if (!foundRequest) {
			this.notifySyncDone(responseReceived && successful);

			// A run whose last request ended in a network failure never stores credentials.
			if (responseReceived) {
				this.tryStoreUserCredentials(successful);
			}
		}
	}

	void clearQueue() {
		if (null != this.queue) {
			this.queue.clear();
		}
	}

	/**
	 * Sends the head element of the queue to its runSync() method. If the
	 * method returns true it is assumed that a request has actually been send.
	 * If the method returns false, we try again with the then current head
	 * element of the queue.
	 * 
	 * @return<code>true</code> if a request has been sent, or
	 *              <code>false</code> if the queue is empty or no request has
	 *              been send
	 */
	private boolean startNextInQueue() {
		SyncRequester sync = null;
		if(null == this.queue) {
			sync = null;
		}
		else {
			sync = this.queue.poll();
		}

		if (null != sync) {
			// Runs for every polled requester, including ones that then send nothing, so the
			// dialog shows the last one polled.
			updateProgressMessage(sync);
			boolean requestSent = sync.runSync(this);
			if (requestSent) {
				return true;
			}
			else {
				// Requesters that send nothing are skipped by recursion, so a queue holding only
				// such requesters drains within this one call and returns false.
				return this.startNextInQueue();
			}
		}
		return false;
	}

	private void updateProgressMessage(final SyncRequester syncRequester) {
        // Posts to the main looper of the dialog's context, since this can run on the HTTP
        // client's thread.
        final Handler handler = new Handler(this.progressDialog.getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(syncRequester.getMessage());
            }
        });
	}

	public void addToQueue(SyncRequester syncRequester) {
		// A requester added before the queue runs empty is picked up when the current request
		// returns.
		this.queue.add(syncRequester);
	}

	public void addToQueue(Collection<? extends SyncRequester> syncRequesters) {
		if(null != syncRequesters) {
			this.queue.addAll(syncRequesters);
		}
	}

	private void notifySyncDone(boolean successful) {
		Intent i = new Intent(SyncManager.SYNC_DONE.getAction(0));
		i.putExtra(SYNC_SUCCESS, successful);
		if(null != this.startDate) {
			i.putExtra(SYNC_START, this.startDate);
		}
		this.localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Both ids travel as extras and are resolved by the receiver; a titleId of 0 means no title.
	 */
	public void showMessage(int titleId, int msgId) {
		Intent i = new Intent(SyncManager.SYNC_NOTIFICATION.getAction(0));
		i.putExtra(NOTIFICATION_TYPE, MESSAGE);
		i.putExtra(NOTIFICATION_TITLE_ID, titleId);
		i.putExtra(NOTIFICATION_MESSAGE_ID, msgId);
		this.localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Carries ready text instead of a string id, as for the sync-error message with the contact
	 * hint.
	 */
	public void showMessage(int titleId, String message) {
		Intent i = new Intent(SyncManager.SYNC_NOTIFICATION.getAction(0));
		i.putExtra(NOTIFICATION_TYPE, MESSAGE);
		i.putExtra(NOTIFICATION_TITLE_ID, titleId);
		i.putExtra(NOTIFICATION_MESSAGE, message);
		this.localBroadcastManager.sendBroadcast(i);
	}

	public void showToast(int msgId) {
		Intent i = new Intent(SyncManager.SYNC_NOTIFICATION.getAction(0));
		i.putExtra(NOTIFICATION_TYPE, TOAST);
		i.putExtra(NOTIFICATION_MESSAGE_ID, msgId);
		this.localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * The progress dialog's context, used by CallbackHolder to resolve strings.
	 */
	public Context findContext() {
		return this.progressDialog.getContext();
	}

	public String getCredentials() {
		return this.credentials;
	}

	/**
	 * Returns the Call so it can be cancelled. A cancelled call ends in onFailure, which shows the
	 * cancelled toast unless the exception is a connect or interruption error.
	 */
	public Call getProjects(SyncResponseCallback callback) {
		HttpUrl httpUrl = this.getDefaultHttpUrlBuilder().addPathSegment("projects").build();
		Request request = this.getDefaultRequestBuilder(httpUrl).build();
		Call call = this.client.newCall(request);
		call.enqueue(new CallbackHolder(this, callback));
		return call;
	}

	public void getProjectOverview(final String project, SyncResponseCallback callback) {
		HttpUrl httpUrl = this.getDefaultHttpUrlBuilder().addPathSegment("projects").addPathSegment(project).build();
		Request request = this.getDefaultRequestBuilder(httpUrl).build();
		this.client.newCall(request).enqueue(new CallbackHolder(this, callback));
	}

	public void getProjectDetails(final String project, SyncResponseCallback callback) {
		HttpUrl httpUrl = this.getDefaultHttpUrlBuilder().addPathSegment("projects").addPathSegment(project).addPathSegment("json").build();
		Request request = this.getDefaultRequestBuilder(httpUrl).build();
		this.client.newCall(request).enqueue(new CallbackHolder(this, callback));
	}

	public void synchronizeTasks(final String projectID, int version, final Date lastSync, final String tasksJsonString, SyncResponseCallback callback) {
		// since is the last sync time in epoch milliseconds, or 0 when there was none; a last sync
		// at 1000 ms gives since=1000.
		HttpUrl httpUrl = this.getDefaultHttpUrlBuilder().addPathSegment("projects").addPathSegment(projectID).addPathSegment("tasks").addPathSegment("synchronize").addQueryParameter("since", (null == lastSync ? "0" : Long.toString(lastSync.getTime()))).addQueryParameter("version", String.valueOf(version)).build();
		RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), tasksJsonString);
		Request request = this.getDefaultRequestBuilder(httpUrl).post(requestBody).build();
		this.client.newCall(request).enqueue(new CallbackHolder(this, callback));
	}

	public void synchronizeDataRecords(final String projectID, final Date lastSync, String dataRecordsJsonString, SyncResponseCallback callback) {
		HttpUrl httpUrl = this.getDefaultHttpUrlBuilder().addPathSegment("projects").addPathSegment(projectID).addPathSegment("dataRecords").addPathSegment("synchronize").addQueryParameter("since", (null == lastSync ? "0" : Long.toString(lastSync.getTime()))).build();
		RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), dataRecordsJsonString);
		Request request = this.getDefaultRequestBuilder(httpUrl).post(requestBody).build();
		this.client.newCall(request).enqueue(new CallbackHolder(this, callback));
	}

	public void getMedias(final String projectID, final String modifiedSince, SyncResponseCallback callback) {
		// modifiedSince is added as one encoded path segment, not as a query parameter.
		HttpUrl httpUrl = this.getDefaultHttpUrlBuilder().addPathSegment("projects").addPathSegment(projectID).addPathSegment("medias").addPathSegment(modifiedSince).build();
		Request request = this.getDefaultRequestBuilder(httpUrl).get().build();
		this.client.newCall(request).enqueue(new CallbackHolder(this, callback));
	}

	public void postMedia(final String projectID, final String fileID, final String filePath, final String fileName, SyncResponseCallback callback) {
		HttpUrl httpUrl = this.getDefaultHttpUrlBuilder().addPathSegment("projects").addPathSegment(projectID).addPathSegment("medias").build();
		File file = new File(filePath);
		// The file part uses PictureStore's media type, while the mimeType form field is always
		// image/jpeg; the file is read when the request body is written.
		RequestBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", fileName, RequestBody.create(PictureStore.MEDIA_TYPE, file)).addFormDataPart("fileId", fileID).addFormDataPart("fileName", fileName).addFormDataPart("mimeType", "image/jpeg").build();
		Request request = this.getDefaultRequestBuilder(httpUrl).post(multipartBody).build();
		this.client.newCall(request).enqueue(new CallbackHolder(this, callback));
	}

	public void getWorkCycles(final String projectID, SyncResponseCallback callback) {
		HttpUrl httpUrl = this.getDefaultHttpUrlBuilder().addPathSegment("projects").addPathSegment(projectID).addPathSegment("workCycles").addPathSegment("json").build();
		Request request = this.getDefaultRequestBuilder(httpUrl).get().build();
		this.client.newCall(request).enqueue(new CallbackHolder(this, callback));
	}

	public void getDocumentList(final String projectID, SyncResponseCallback callback) {
		final HttpUrl httpUrl = this.getDefaultHttpUrlBuilder().addPathSegment("projects").addPathSegment(projectID).addPathSegment("documents").addPathSegment("contractors").build();
		final Request request = this.getDefaultRequestBuilder(httpUrl).get().build();
		this.client.newCall(request).enqueue(new CallbackHolder(this, callback));
	}

	public void getDocument(final String projectID, long documentID, SyncResponseCallback callback) {
		final HttpUrl httpUrl = this.getDefaultHttpUrlBuilder().addPathSegment("projects").addPathSegment(projectID).addPathSegment("documents").addPathSegment("contractors").addPathSegment(String.valueOf(documentID)).build();
		final Request request = this.getDefaultRequestBuilder(httpUrl).get().build();
		this.client.newCall(request).enqueue(new CallbackHolder(this, callback));
	}
	
	public void triggerExport(final String projectId, final String email, ExportFilter filter, SyncResponseCallback callback){
		HttpUrl httpUrl = this.getDefaultHttpUrlBuilder()
							  .addPathSegment("projects")
							  .addPathSegment(projectId)
							  .addPathSegment("export")
							  .addQueryParameter("email", email)
							  .build();
		
		Gson gson = new Gson();
		JsonObject jsonObject = new JsonObject();
		// Wraps the filter under the key filter, so the body is an object whose single member
		// holds the filter as Gson serializes it.
		jsonObject.add("filter", gson.toJsonTree(filter));
		String filterJson = gson.toJson(jsonObject);
		
		RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), filterJson);
		final Request request = this.getDefaultRequestBuilder(httpUrl).post(requestBody).build();
		this.client.newCall(request).enqueue(new CallbackHolder(this, callback));
	}

	private Request.Builder getDefaultRequestBuilder(HttpUrl httpUrl) {
		return new Request.Builder().header("Authorization", this.credentials).url(httpUrl);
	}

	private HttpUrl.Builder getDefaultHttpUrlBuilder() {
		// Scheme, host and port come from the application properties read at construction.
		return new HttpUrl.Builder().scheme(this.scheme).host(this.host).port(this.port);
	}

	/**
	 * Holds the username and password until tryStoreUserCredentials hands them to the application.
	 */
	private static class CredentialsStorerRunnable implements Runnable {
		private final WBProApplication application;
		private final String	       userName;
		private final String           password;

		private CredentialsStorerRunnable(WBProApplication application, String userName, String password) {
			this.application = application;
			this.userName = userName;
			this.password = password;
		}

		@Override
		public void run() {
			this.application.setUserCredentials(this.userName, this.password);
		}
	}
}
