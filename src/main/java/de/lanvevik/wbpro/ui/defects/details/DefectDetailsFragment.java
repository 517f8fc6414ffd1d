/*
 * Shows one task's defect data, its pictures and its data records, and offers a button to move on
 * to eliminating the defect. setupViews looks up the task by the id in the fragment arguments,
 * fills the header rows, then adds picture and record views; updateViews runs the same steps again
 * after each sync. Picture and record views are tagged with their ids, and only views whose tag is
 * not yet in the layout are added, so repeated calls do not duplicate them. The button hands
 * control to the hosting activity, which must be a DefectDetailActivity.
 */
package de.lanvevik.wbpro.ui.defects.details;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.drawable.OrientedDrawable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.datarecord.DataRecord;
import de.lanvevik.wbpro.model.datarecord.DataRecordStorage;
import de.lanvevik.wbpro.model.media.MediaStorage;
import de.lanvevik.wbpro.model.task.Status;
import de.lanvevik.wbpro.model.task.Task;
import de.lanvevik.wbpro.model.task.TaskStorage;
import de.lanvevik.wbpro.util.DateFormatting;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Shows the defect of the task and all related Control Defects. From this fragment
 * its possible to proceed to defect elimination
 */
public class DefectDetailsFragment extends Fragment {
    /**
     * Tag under which the activity adds the fragment and later finds it to refresh it.
     */
    public final static String TAG = DefectDetailsFragment.class.getCanonicalName();
    /**
     * Argument key for the task id; it must be set before the fragment's views are built.
     */
    public final static String TASK_ID = "DefectDetailsFragment_TASK_ID";
    /**
     * Tag prefix of the placeholder shown for a media id whose file is missing.
     */
    private final static String MISSING_PICTURE = "missing:";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.defect_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setup correct button function
        getView().findViewById(R.id.defect_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedToElimination();
            }
        });
        setupViews();
    }

    public void updateViews() {
        setupViews();
    }

    private void setupViews() {
        final SQLiteDatabase db = ((WBProApplication) getActivity().getApplication()).getDB();
        final TaskStorage taskStorage = new TaskStorage(db);
        final String taskId = getArguments().getString(TASK_ID);

        final Task task = taskStorage.findTask(taskId);
        final View root = getView();
        final Button confirm = getView().findViewById(R.id.defect_done);
        // Elimination is offered only while the task is DEFECTIVE; tasks in any other status show
        // the button disabled.
        confirm.setEnabled(task.getStatus() == Status.DEFECTIVE);

        setItems(root, task);

        final ViewGroup pictureParent = root.findViewById(R.id.defect_picture_group);
        showImages(db, task.getImages(), pictureParent);

        final ViewGroup recordGroup = root.findViewById(R.id.defect_records_group);
        final boolean hasRecords = showDataRecords(db, task, recordGroup);
        // The whole record section is hidden when the task has no data records.
        root.findViewById(R.id.defect_record_layout).setVisibility(hasRecords ? View.VISIBLE : View.GONE);
    }

    private boolean showDataRecords(final SQLiteDatabase db, final Task task, final ViewGroup recordGroup) {
        final DataRecordStorage dataRecords = new DataRecordStorage(db);
        final List<DataRecord> records = dataRecords.getDataRecordsForTask(task.getId());

        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (final DataRecord record : records) {
            final String recordId = record.getId();
            // A record already shown keeps the texts it got when it was first added; later calls
            // do not refresh them.
            if (recordGroup.findViewWithTag(recordId) == null) {
                // not showed yet, add view
                final View recordView = inflater.inflate(R.layout.defect_record, recordGroup, false);
                recordView.setTag(recordId);
                final TextView status = recordView.findViewById(R.id.defect_record_status);
                status.setText(record.getStatus().getVisibleString());
                final TextView author = recordView.findViewById(R.id.defect_record_createdby);
                final JsonObject origin = record.getProperties();
                author.setText(getAuthorString(origin));
                final TextView date = recordView.findViewById(R.id.defect_record_createdat);
                Date created = record.getCreatedAt();
                // A record without a creation date shows "-".
                date.setText(created == null ? "-" : DateFormatting.ddMMyyyy_comma_HHmm_Uhr.format(created));
                final TextView description = recordView.findViewById(R.id.defect_record_description);
                description.setText(record.getDescription());
                final ViewGroup pictureParent = recordView.findViewById(R.id.defect_record_picture_group);
                showImages(db, record.getImages(), pictureParent);
                // add new ones top
                recordGroup.addView(recordView, 0);
            }
        }
        // True whenever records exist, even if none were added in this call, so the section stays
        // visible on refresh.
        return !records.isEmpty();
    }

    private String getAuthorString(final JsonObject origin) {
        // Null when the properties have no "author" member; the caller then shows no author.
        final JsonObject o = origin.getAsJsonObject("author");
        if (o != null) {
            // First and last name joined by one space.
            return String.format("%1$s %2$s", o.get("firstName").getAsString(), o.get("lastName").getAsString());
        } else {
            return null;
        }
    }

    /**
     * Each resolved picture is tagged with its media id so that later calls do not add it twice.
     * A placeholder is tagged apart, so that it is shown once and its picture replaces it once the
     * file is there.
     */
    private void showImages(final SQLiteDatabase db, final JsonArray jsonImageIds, final ViewGroup pictureParent) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final MediaStorage mediaStorage = new MediaStorage(db);
        for (final JsonElement imageId : jsonImageIds) {
            final String mediaId = imageId.getAsString();
            // A picture shown under its media id is skipped; a placeholder has a different tag and
            // so is checked again below.
            if (pictureParent.findViewWithTag(mediaId) == null) {
                // not added yet
                final ImageView img = (ImageView) inflater.inflate(R.layout.defect_picture, pictureParent, false);
                // The picture counts as missing when the storage knows no path or the file at that
                // path does not exist.
                final String mediaPath = mediaStorage.getMediaPath(mediaId);
                Uri uri = null;
                if (mediaPath != null) {
                    final File mediaFile = new File(mediaPath);
                    if (mediaFile.exists()) {
                        // The uri only marks that the file exists; the drawable is built from
                        // mediaPath below.
                        uri = Uri.fromFile(mediaFile);
                    }
                }
                if (uri == null) {
                    // Nothing to display
                    if (pictureParent.findViewWithTag(MISSING_PICTURE + mediaId) != null) {
                        continue;
                    }
                    img.setImageResource(R.drawable.mangel_32x32);
                    img.setTag(MISSING_PICTURE + mediaId);
                } else {
                    // Once the file exists the placeholder, if any, is removed; the picture is
                    // appended at the end, not in the placeholder's slot.
                    pictureParent.removeView(pictureParent.findViewWithTag(MISSING_PICTURE + mediaId));
                    img.setImageDrawable(getRotatedDrawable(mediaPath));
                    img.setTag(mediaId);
                }
                pictureParent.addView(img);
            }
        }
    }

    private Drawable getRotatedDrawable(final String mediaPath) {
        // Stays 0 when EXIF cannot be read or the orientation is normal or any value not handled
        // below.
        int rotation = 0;
        try {
            final ExifInterface exif = new ExifInterface(mediaPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Maps the EXIF orientation to clockwise degrees for OrientedDrawable; for example
            // ORIENTATION_ROTATE_90 gives 90. Flip and transpose values are not handled and leave
            // 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }

        // Decodes the image file at mediaPath and wraps it so it is drawn turned by the rotation.
        final Drawable drawable = new BitmapDrawable(getResources(), mediaPath);
        return new OrientedDrawable(drawable, rotation);
    }

    private void setItems(final View root, final Task task) {
        final ImageView defectImg = root.findViewById(R.id.defect_icon);
        defectImg.setImageResource(getDefectStatusIconResource(task.getStatus()));
        final TextView companyGroup = root.findViewById(R.id.defect_company_maintenancegroup);
        // For example company X and group Y give "X, Y"; String.format writes a null value as
        // "null".
        companyGroup.setText(String.format("%1$s, %2$s", task.getCompany(), task.getMaintenanceGroup()));
        final TextView description = root.findViewById(R.id.defect_description);
        description.setText(task.getDescription());
        final JsonElement locationJson = task.getProperties().get("location");
        // The location property is optional; without it only the caption is shown.
        String location = locationJson == null ? null : locationJson.getAsString();
        setTextProperty(root, R.id.defect_location, R.string.caption_location, location);
        // Type and defect type are shown as their localized string resources, or left empty when
        // unset.
        final String type = task.getType() == null ? null : getString(task.getType().getResId());
        setTextProperty(root, R.id.defect_type, R.string.caption_type, type);
        final String defectType = task.getDefectType() == null ? null : getString(task.getDefectType().getResId());
        setTextProperty(root, R.id.defect_defecttype, R.string.caption_defecttype, defectType);
        final String createdByStr = getAuthorString(task.getProperties());
        setTextProperty(root, R.id.defect_createdby, R.string.caption_createdby, createdByStr);
        final Date created = task.getCreatedAt();
        setTextProperty(root, R.id.defect_createdat, R.string.caption_createdat,
                created == null ? null : DateFormatting.ddMMyyyy_comma_HHmm_Uhr.format(created));
        final Date updated = task.getUpdatedAt();
        setTextProperty(root, R.id.defect_updatedat, R.string.caption_updatedat,
                updated == null ? null : DateFormatting.ddMMyyyy_comma_HHmm_Uhr.format(updated));
    }

    /**
     * Each property row is a group holding a caption view and a value view; with null text the
     * value view keeps whatever text it already had.
     */
    private void setTextProperty(final View root, final int id, final int caption, final String text) {
        final ViewGroup group = root.findViewById(id);
        ((TextView) group.findViewById(R.id.property_caption)).setText(caption);
        if (text != null) {
            ((TextView) group.findViewById(R.id.property)).setText(text);
        }
    }


    /**
     * Statuses not listed here get 0 instead of an icon resource.
     */
    private int getDefectStatusIconResource(final Status status) {
        switch (status) {
            case DEFECTIVE:
                return R.drawable.mangel_72x72;
            case CONTROL_DEFECT:
                return R.drawable.kontrollpunkt_72x72;
            case DEFECT_ELIMINATED:
                return R.drawable.kein_mangel_32x32;
            default:
                return 0;
        }
    }


    /**
     * The cast fails if the fragment is hosted by any activity other than DefectDetailActivity.
     */
    private void proceedToElimination() {
        ((DefectDetailActivity) getActivity()).goToDefectElimination();
    }
}
