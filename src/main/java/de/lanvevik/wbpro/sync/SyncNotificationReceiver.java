/*
 * Shows the notifications that SyncManager broadcasts: MESSAGE intents become an alert dialog on
 * the given activity, and TOAST intents become a long toast. The application is told through
 * onNotificationDisplayed after each toast, with id 0, and when the dialog's OK button is pressed,
 * with the title id.
 */
package de.lanvevik.wbpro.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;

public class SyncNotificationReceiver extends BroadcastReceiver {
	private Activity activity;
	
	public SyncNotificationReceiver(){
		
	}
	
	public SyncNotificationReceiver(Activity activity){
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String notificationMsg = this.getNotificationMessage(context, intent);
		// A missing type is treated as a toast; any other unknown type shows nothing.
		int notificationType = intent.getIntExtra(SyncManager.NOTIFICATION_TYPE, SyncManager.TOAST);
		switch(notificationType){
			case SyncManager.MESSAGE:
				this.showMessage(intent.getIntExtra(SyncManager.NOTIFICATION_TITLE_ID, 0), notificationMsg);
				break;
			case SyncManager.TOAST:
				Toast.makeText(context, notificationMsg, Toast.LENGTH_LONG).show();
				((WBProApplication)this.activity.getApplication()).onNotificationDisplayed(0);
				break;
		}
	}
	
	/**
	 * A message id wins over message text; with neither extra, an ellipsis is shown.
	 */
	public String getNotificationMessage(Context context, Intent intent){
		if(intent.hasExtra(SyncManager.NOTIFICATION_MESSAGE_ID)){
			return context.getString(intent.getIntExtra(SyncManager.NOTIFICATION_MESSAGE_ID, R.string.error_occurred));
		}
		else if(intent.hasExtra(SyncManager.NOTIFICATION_MESSAGE)){
			return intent.getStringExtra(SyncManager.NOTIFICATION_MESSAGE);
		}
		
		return "...";
	}
	
	public void showMessage(final int titleId, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity).setMessage(message)
			.setIcon(android.R.drawable.ic_delete)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((WBProApplication)activity.getApplication()).onNotificationDisplayed(titleId);
				}
			});
		
		// Title id 0, as sent for generic errors, leaves the dialog without a title.
		if(titleId != 0){
			builder.setTitle(titleId);
		}
		
		builder.show();
	}
}
