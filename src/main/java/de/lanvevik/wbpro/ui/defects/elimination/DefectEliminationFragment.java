/*
 * Drives the screen where a user records how a defect was fixed: a notes field, a camera capture
 * loop, and buttons to delete all pictures or finish. All data for the task lives in its open data
 * record, reached through DefectEliminator. The fragment loads that record on resume, saves the
 * notes on pause and before each capture, and adds a picture reference after each successful
 * capture. Finishing requires trimmed, non-empty notes and at least one stored picture; it marks
 * the task, sets a success result and closes the activity. Cancelling through either dialog or
 * onCancel deletes the record together with its pictures.
 */
package de.lanvevik.wbpro.ui.defects.elimination;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.datarecord.DataRecord;
import de.lanvevik.wbpro.model.media.PictureStore;
import de.lanvevik.wbpro.model.task.Status;
import de.lanvevik.wbpro.util.PermissionHandler;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class DefectEliminationFragment extends Fragment {

    public static final String TAG = DefectEliminationFragment.class.getName();
    /**
     * Argument key under which the caller supplies the task id; getTaskId reads it from the
     * arguments on every call.
     */
    public static final String TASK_ID = "DefectEliminationFragment_TASK_ID";
    /**
     * Request code that onActivityResult matches to recognize the camera result.
     */
    private static final int DEFECT_ELIMINATION_IMAGE_CAPTURE = 17811;
    /**
     * Request code handed to the permission handler and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 561;

    private WBProApplication application;
    /**
     * Assigned in onActivityCreated, so a value set earlier through setDefectEliminator is
     * overwritten there; only a later call to the setter lasts.
     */
    private DefectEliminator defectEliminator;
    /**
     * Same rule as defectEliminator: onActivityCreated assigns a new handler, replacing any value
     * set before it.
     */
    private PermissionHandler cameraPermissionHandler;

    /**
     * Shared by both cancel dialogs. It deletes the record and its pictures, clears the notes, and
     * closes the hosting activity without setting a success result.
     */
    private DialogInterface.OnClickListener cancelEliminationClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            cancelDefectElimination();
            getActivity().finish();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.defect_elimination, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Dependencies are built here because the application and the inflated view both exist by
        // now; setButtonClickListeners and showKeyboardImplicit need getView.
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        application = (WBProApplication) activity.getApplication();
        defectEliminator = new DefectEliminator(application);
        cameraPermissionHandler = new PermissionHandler(activity, Manifest.permission.CAMERA);
        showKeyboardImplicit();
        setButtonClickListeners();
    }

    void setDefectEliminator(DefectEliminator defectEliminator) {
        this.defectEliminator = defectEliminator;
    }

    public void setCameraPermissionHandler(PermissionHandler cameraPermissionHandler) {
        this.cameraPermissionHandler = cameraPermissionHandler;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the camera activity, so the notes and
        // button states are reloaded from the stored record each time.
        initElimination();
    }

    @Override
    public void onPause() {
        super.onPause();
        DataRecord dataRecord = defectEliminator.getOpenDataRecordForTask(getTaskId());
        // Saving is skipped when no open record is returned or when its status is CONTROL_DEFECT,
        // the status setDefectEliminated writes, so a finished description is not rewritten on
        // leaving.
        if (dataRecord != null && dataRecord.getStatus() != Status.CONTROL_DEFECT) {
            // store notes
            defectEliminator.storeEliminationNotes(getTaskId(), getNotes());
        }
    }

    /**
     * returns true if the user is asked whether to cancel the defect elimination and false if no pictures or text
     * have been provided
     */
    public boolean onCancel(Context context) {
        String taskId = getTaskId();
        DataRecord dataRecord = defectEliminator.getOpenDataRecordForTask(taskId);
        String description = dataRecord.getDescription();
        // The stored description and the live field are both checked, so text typed but never
        // saved still counts through hasNotes().
        boolean hasNotes = description != null && !description.isEmpty();
        boolean hasImages = dataRecord.getImages().size() > 0;

        // A quiet cancel happens only when the field, the stored description and the image list
        // are all empty; the caller can then close at once because false is returned.
        if (!hasNotes() && !hasNotes && !hasImages) {
            // user has not provided any notes and no pictures, so we can quietly finish without asking
            defectEliminator.cancelDefectElimination(taskId);
            return false;
        }

        // Otherwise the user is asked first: Yes runs the shared cancel listener, No keeps the
        // screen. Returning true tells the caller the decision now rests with the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.cancel_defect_elimination)
                .setMessage(R.string.ask_cancel_defect_elimination)
                .setPositiveButton(R.string.yes, cancelEliminationClickListener)
                .setNegativeButton(R.string.no, null)
                .show();

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                // Without the permission no picture can be taken, so the user chooses between
                // cancelling and being asked again through tryTakePicture.
                askCancelEliminationWithoutPicture();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void setButtonClickListeners() {
        View view = getView();
        view.findViewById(R.id.defect_elim_delete_all_pictures).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askDeleteAllPictures();
            }
        });
        view.findViewById(R.id.defect_elim_continue_with_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notes are checked before the camera opens because proceedWithNotes stores them
                // first.
                if (hasNotes()) {
                    proceedWithNotes();
                } else {
                    Toast.makeText(getActivity(), R.string.notes_required, Toast.LENGTH_LONG).show();
                }
            }
        });
        view.findViewById(R.id.defect_elim_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryFinishElimination();
            }
        });
    }

    private void setButtonsEnabledOnPicturesExist(boolean exists) {
        // Finish and delete-all are enabled or disabled together, both tied to whether a picture
        // exists.
        getView().findViewById(R.id.defect_elim_continue).setEnabled(exists);
        getView().findViewById(R.id.defect_elim_delete_all_pictures).setEnabled(exists);
    }

    private void initElimination() {
        // load from db
        DataRecord dataRecord = defectEliminator.getOpenDataRecordForTask(getTaskId());

        boolean hasImages;
        if (dataRecord == null) {
            // Creates the record with empty notes, so later calls such as addImageId and
            // hasPicture find an open record for this task.
            defectEliminator.storeEliminationNotes(getTaskId(), "");
            hasImages = false;
        } else {
            // Overwrites whatever the field holds with the stored description.
            getNotesInputEditText().setText(dataRecord.getDescription());
            hasImages = dataRecord.getImages().size() > 0;
        }

        // Because this runs on each resume, the buttons become enabled after returning from a
        // capture that stored a picture.
        setButtonsEnabledOnPicturesExist(hasImages);
    }

    private void proceedWithNotes() {
        // continue with picture
        defectEliminator.storeEliminationNotes(getTaskId(), getNotes());
        tryTakePicture();
    }

    private void tryTakePicture() {
        if (cameraPermissionHandler.hasPermission()) {
            takePicture();
        } else {
            cameraPermissionHandler.requestPermission(PERMISSION_REQUEST_CAMERA);
        }
    }

    private void takePicture() {
        Intent intent = new PictureStore(application).createImageCaptureIntent();
        // resolveActivity returns null when no installed app handles the capture intent; in that
        // case only a toast is shown.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, DEFECT_ELIMINATION_IMAGE_CAPTURE);
        } else {
            Toast.makeText(getActivity(), R.string.cant_take_picture, Toast.LENGTH_SHORT).show();
        }
    }

    private void storePicture() {
        // store ref
        String imageId = UUID.randomUUID().toString();
        PictureStore pictureStore = new PictureStore(application);
        File file = pictureStore.storeDepositedPicture(imageId);
        if (file != null) {
            defectEliminator.addImageId(getTaskId(), imageId, file.getAbsolutePath());
        }
    }

    private void deleteAllPictures() {
        // Database entries are removed first and the returned ids then drive the file deletion; an
        // empty list, which removeAllLocalImageIds returns on failure, deletes no files.
        List<String> imageIds = defectEliminator.removeAllLocalImageIds(getTaskId());
        new PictureStore(application).deletePictureFiles(imageIds);
    }

    private void setDefectEliminated() {
        final String taskId = getTaskId();
        String notes = getNotes();
        defectEliminator.setDefectEliminated(taskId, notes);
    }

    private void cancelDefectElimination() {
        defectEliminator.cancelDefectElimination(getTaskId());
        // Empties the field so the discarded text is no longer shown.
        getNotesInputEditText().setText(null);
    }

    /**
     * Checks run in order and only the first gap is reported; with neither notes nor a picture,
     * the user sees only the notes message.
     */
    private void tryFinishElimination() {
        boolean hasNotes = hasNotes();
        boolean hasPicture = defectEliminator.hasPicture(getTaskId());

        if (!hasNotes) {
            Toast.makeText(getActivity(), R.string.notes_required, Toast.LENGTH_LONG).show();
        } else if (!hasPicture) {
            Toast.makeText(getContext(), R.string.at_least_one_picture_required, Toast.LENGTH_LONG).show();
        } else {
            finishElimination();
        }
    }

    private void finishElimination() {
        // The record and task are written before the result is set and the activity finishes, so
        // they are stored by the time the caller receives SUCCESS.
        setDefectEliminated();
        Toast.makeText(getActivity(), R.string.defect_fixed, Toast.LENGTH_SHORT).show();
        // Set only on this successful path.
        getActivity().setResult(DefectEliminationActivity.SUCCESS);
        getActivity().finish();
    }

    private void askCancelEliminationWithoutPicture() {
        // Not cancelable, so the user must pick either cancelling or another permission attempt.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.picture)
                .setMessage(R.string.picture_mandatory_ask_cancel)
                .setPositiveButton(R.string.yes, cancelEliminationClickListener)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tryTakePicture();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private boolean hasNotes() {
        String notes = getNotes();
        // getNotes trims, so whitespace-only input counts as no notes.
        return notes != null && !notes.isEmpty();
    }

    private String getNotes() {
        EditText notesInputEditText = getNotesInputEditText();
        Editable text = notesInputEditText != null ? notesInputEditText.getText() : null;
        // Yields null when the field or its text is missing, otherwise the trimmed text.
        return text != null ? text.toString().trim() : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode == DEFECT_ELIMINATION_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // The picture is stored before the dialog appears, so choosing to finish right
                // away finds it through hasPicture-backed state.
                storePicture();
                askUserAboutAnotherPicture();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // user pressed back while camera was running
                showKeyboardImplicit();
            } else {
                Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void askUserAboutAnotherPicture() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.ask_another_picture_or_finish)
                .setPositiveButton(R.string.another_picture, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls takePicture directly, without rechecking permission or notes, both
                        // of which were needed to reach the first capture.
                        takePicture();
                    }
                })
                .setNegativeButton(R.string.defect_eliminated, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishElimination();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without choosing returns focus and the keyboard to
                        // the notes field.
                        showKeyboardImplicit();
                    }
                })
                .show();
    }

    private void showKeyboardImplicit() {
        EditText textInputEditText = getNotesInputEditText();
        textInputEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With SHOW_IMPLICIT the system may decline to show the keyboard when the user did not
        // request it explicitly.
        imm.showSoftInput(textInputEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void askDeleteAllPictures() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_all_pictures_title)
                .setMessage(R.string.ask_delete_all_pictures)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllPictures();
                        // After deletion no picture remains, so finish and delete-all are disabled
                        // without reloading the record.
                        setButtonsEnabledOnPicturesExist(false);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private String getTaskId() {
        return getArguments().getString(TASK_ID);
    }

    private EditText getNotesInputEditText() {
        // Looked up in the current view on each call rather than cached.
        return getView().findViewById(R.id.defect_elim_note);
    }
}
