/*
 * Asks for the e-mail address an export is sent to, then starts that export. show builds an alert
 * dialog whose field is prefilled with the application's stored report address. Focusing the field
 * forces the keyboard open, and the keyboard's done action presses the Start button. Start reads
 * the field, shows the progress dialog given to the constructor, and hands the address and dialog
 * to the application's triggerExport.
 */
package de.lanvevik.wbpro.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;

public class ExportDialog implements View.OnFocusChangeListener, TextView.OnEditorActionListener, DialogInterface.OnClickListener {

    private DrawerActivity activity;
    private AlertDialog dialog;
    /**
     * Progress dialog supplied by the caller, shown only once Start is pressed.
     */
    private ProgressDialog pd;

    public ExportDialog(DrawerActivity activity, ProgressDialog pd) {
        this.activity = activity;
        this.pd = pd;
    }

    /**
     * Must run before any listener fires, since the listeners use the dialog field it sets.
     */
    public void show() {
        WBProApplication application = (WBProApplication)activity.getApplication();
        String lastReportMail = application.getReportMail();

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.export_input, null);

        EditText mailField = view.findViewById(R.id.export_mail);
        mailField.setText(lastReportMail);

        mailField.setOnFocusChangeListener(this);
        mailField.setOnEditorActionListener(this);

        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.export)
                .setView(view)
                .setPositiveButton(R.string.start, this)
                .show();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the done action is consumed; other actions return false and keep their default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.performClick();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reads the view through the field, since the parameter of the same name is only the
        // dialog interface. The address is passed on as typed, even if empty.
        String destinationMail = ((EditText)this.dialog.findViewById(R.id.export_mail)).getText().toString();

        pd.show();

        WBProApplication application = (WBProApplication)activity.getApplication();
        application.triggerExport(destinationMail, pd);
    }
}
