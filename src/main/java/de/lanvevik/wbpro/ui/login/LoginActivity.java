/*
 * Login screen: it reads the user name and password, checks connectivity and starts a project
 * request through SyncManager while an indeterminate progress dialog is shown. The outcome arrives
 * as a SYNC_DONE local broadcast. syncDoneReceiver handles it by dismissing the dialog,
 * re-enabling the login button and opening the main screen when the application holds credentials
 * afterwards. Both receivers are registered only between onStart and onStop. On creation the
 * application state is reset, then restored from stored user credentials and the local root
 * element, and the form is skipped when a project id is set.
 */
package de.lanvevik.wbpro.ui.login;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.element.ElementProperties;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.SyncNotificationReceiver;
import de.lanvevik.wbpro.sync.client.LoginCallback;
import de.lanvevik.wbpro.ui.MainFunctionsActivity;

import okhttp3.Call;
import okhttp3.Credentials;

public class LoginActivity extends AppCompatActivity
{

    /**
     * Created anew on every showProgressDialog call and also handed to SyncManager;
     * hideProgressDialog dismisses the current one but leaves the field set.
     */
    private ProgressDialog pd;
    /**
     * The pending project request, or null when none runs. login starts a new one only when this
     * is null or cancelled, so a double tap does not fire two requests.
     */
    private Call loginCall;
    /**
     * Run once on the next onResume and cleared first; nothing in this class assigns it.
     */
    private Runnable loginRunnable;
    /**
     * Registered for SyncManager.SYNC_NOTIFICATION next to syncDoneReceiver, for the same onStart
     * to onStop span.
     */
    private SyncNotificationReceiver syncNotificationReceiver = new SyncNotificationReceiver(this);
    private BroadcastReceiver syncDoneReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every sync result, success or failure, ends the wait: the dialog goes, the button
            // comes back and loginCall is cleared so a new login can start.
            hideProgressDialog();
            setButtonEnabled(true);
            loginCall = null;
            WBProApplication application = (WBProApplication) getApplication();

            //Check if we got successfully logged in by looking for the credentials.
            if(application.getCredentials() != null)
            {
                navigateToMainScreen();
            }
        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        WBProApplication application = (WBProApplication) getApplication();

        //Reset all state when we are on the login screen.
        application.setup(null, null);

        // Wires both the login button and the keyboard Done action on the password field to login.
        setLoginActions();
        // Runs after the reset above, so the project id check below sees the state this call
        // leaves.
        trySetCredentials();

        //Check if our application is already setup with a project identifier.
        if(application.getProjectId() != null)
        {
            //Already logged in. Skip login and show main screen.
            navigateToMainScreen();
        }
    }

    /**
     * Restores the session only when both stored user credentials and a root element in the local
     * database exist; if either is missing it logs out, so a half-present setup is discarded. The
     * restored setup uses the root element's uniBIN property and an HTTP Basic header built by
     * OkHttp's Credentials.basic from the stored pair.
     */
    private void trySetCredentials()
    {
        WBProApplication application = (WBProApplication) getApplication();
        Pair<String, String> userCredentials = application.getUserCredentials();
        ElementStorage elementStorage = new ElementStorage(application.getDB());
        ElementProperties rootElement = elementStorage.getRootElement();
        if (userCredentials == null || rootElement == null)
        {
            //Either user credentials or data are missing, so no previous setup should remain
            application.logout();
        }
        else
        {
            //Restore old setup
            application.setup(
                    rootElement.getProperties().get("uniBIN").getAsString(),
                    Credentials.basic(userCredentials.first, userCredentials.second));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The runnable is copied and the field cleared before posting, so it executes at most once
        // even if onResume runs again.
        if (loginRunnable != null)
        {
            Runnable runnable = loginRunnable;
            loginRunnable = null;
            runOnUiThread(runnable);
        }
    }

    /**
     * Starts a login unless one is already pending. An empty user name or password only shows a
     * toast. With no connection the dialog is dismissed again and loginCall is left as it was.
     * When the request starts, the button stays disabled until syncDoneReceiver or cancelLogin
     * enables it.
     */
    void login()
    {
        if (loginCall == null || loginCall.isCanceled())
        {
            String unformattedUsername = ((EditText) findViewById(R.id.login_user)).getText().toString();
            String password = ((EditText) findViewById(R.id.login_pw)).getText().toString();

            if (unformattedUsername.isEmpty() || password.isEmpty())
            {
                Toast.makeText(this, R.string.user_and_password_required, Toast.LENGTH_SHORT).show();
            }
            else
            {
                showProgressDialog();

                // SyncManager is given the raw field text and the dialog that was just shown.
                SyncManager syncManager = new SyncManager(unformattedUsername, password, (WBProApplication) getApplication(), pd);

                //Check internet connection.
                if (syncManager.isConnectedToInternet())
                {
                    // The returned Call is kept so cancelLogin can abort it and so login can tell
                    // that a request is pending.
                    loginCall = syncManager.getProjects(new LoginCallback((WBProApplication) getApplication()));
                    setButtonEnabled(false);
                }
                else
                {
                    Toast.makeText(this, R.string.no_internetconnection, Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Registration is tied to onStart and onStop, so both receivers are active only while the
        // activity is visible.
        manager.registerReceiver(syncDoneReceiver, SyncManager.SYNC_DONE);
        manager.registerReceiver(syncNotificationReceiver, SyncManager.SYNC_NOTIFICATION);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(syncDoneReceiver);
        manager.unregisterReceiver(syncNotificationReceiver);
    }

    private void navigateToMainScreen()
    {
        // finish removes the login screen from the back stack, so Back from the main screen does
        // not return here.
        startActivity(MainFunctionsActivity.createIntent(this, true));
        finish();
    }

    private void showProgressDialog()
    {
        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setMessage(getString(R.string.wait_for_login));
        // Cancelling the dialog, for example with Back, aborts the request through cancelLogin.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                cancelLogin();
            }
        });

        pd.show();
    }

    /**
     * Cancels login call.
     */
    private void cancelLogin()
    {
        //If a call is running, cancel it.
        if (loginCall != null && loginCall.isExecuted())
        {
            // Only an executed call is cancelled and cleared; the button is re-enabled in every
            // case.
            loginCall.cancel();
            loginCall = null;
        }

        setButtonEnabled(true);
    }

    private void hideProgressDialog()
    {
        // pd is null until the first showProgressDialog, so this guard covers a broadcast that
        // arrives before any login.
        if (pd != null)
        {
            pd.dismiss();
        }
    }

    private void setLoginActions()
    {
        ((EditText) findViewById(R.id.login_pw)).setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                boolean handled = false;
                // Only the Done action starts a login and is reported as handled; other actions
                // return false so the default behaviour applies.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    login();
                    handled = true;
                }
                return handled;
            }
        });

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                login();
            }
        });
    }

    private void setButtonEnabled(final boolean enabled)
    {
        // Goes through runOnUiThread so callers on any thread can use it; on the UI thread it runs
        // at once.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                findViewById(R.id.login_btn).setEnabled(enabled);
            }
        });
    }
}
