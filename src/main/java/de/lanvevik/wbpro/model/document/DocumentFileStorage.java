/*
 * Writes document bytes as files into a folder per project and deletes them again. storeFile and
 * deleteAllDocumentFiles both find that folder through getDocumentsDirectory. It creates the
 * folder when needed under the app's external pictures directory, keyed by the application's
 * current project id. storeFile returns an absolute path that callers can keep and later pass to
 * deleteByPath.
 */
package de.lanvevik.wbpro.model.document;

import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.lanvevik.wbpro.WBProApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

public class DocumentFileStorage {

    /**
     * Extension added after the id, so id 42 gives the file name "42.pdf".
     */
    @NonNull
    static final String DOCUMENT_FILE_EXTENSION = "pdf";

    @NonNull
    private WBProApplication application;

    public DocumentFileStorage(@NonNull WBProApplication application) {
        this.application = application;
    }

    /**
     * Returns the absolute path of the written file, or null when writing fails; an existing file
     * with the same id is overwritten.
     */
    public String storeFile(@NonNull byte[] data, long id) {
        try {
            File file = new File(getDocumentsDirectory(), id + "." + DOCUMENT_FILE_EXTENSION);
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(data);
                fileOutputStream.flush();
            }
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    private File getDocumentsDirectory() {
        File projectRootDir = application.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The folder is "<project id>/documents" inside the external pictures directory, so each
        // project keeps its own files.
        File projectPicturesDir = new File(projectRootDir, application.getProjectId() + "/documents");
        if (!projectPicturesDir.exists()) {
            projectPicturesDir.mkdirs();
        }
        // Checked again after mkdirs, since mkdirs can fail; null then means no usable folder
        // exists.
        boolean doesDirExists = projectPicturesDir.exists() && projectPicturesDir.isDirectory();
        return doesDirExists ? projectPicturesDir : null;
    }

    /**
     * Paths whose file no longer exists are skipped, and the results of delete are ignored.
     */
    public void deleteByPath(Collection<String> paths) {
        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Deletes the entries of the current project's folder; the folder itself stays.
     */
    public void deleteAllDocumentFiles() {
        File documentsDirectory = getDocumentsDirectory();
        if (documentsDirectory != null) {
            for (File file : documentsDirectory.listFiles()) {
                file.delete();
            }
        }
    }
}
