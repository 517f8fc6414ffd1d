/*
 * Manages photo files in a per-project images directory under the app's external Pictures
 * directory. A capture starts with createImageCaptureIntent, which points the camera app at the
 * shared DEFAULT.jpg slot. storeDepositedPicture then renames that file to the raw name and writes
 * a scaled JPEG under the final name, with the raw file's EXIF orientation. Downloaded bytes take
 * a similar path through storeBitmap, with DEFAULT.jpg holding the full download. Scaling decodes
 * each image twice, once for its bounds and once fully, and resizes it to 768x1024 or 1024x768.
 */
package de.lanvevik.wbpro.model.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.util.SentryHolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import okhttp3.MediaType;

import org.apache.commons.io.IOUtils;

public class PictureStore {

	public static final String TAG = "PictureStore";
	/**
	 * MediaType for HTTP-transmission is declared independent from the picture
	 * file format. Obviously for JPEG.
	 */
	public static final MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");
	public static final String MIME_TYPE = "image/jpeg";
	/**
	 * Target size for portrait pictures; landscape and square pictures get the two values swapped,
	 * see loadScaledBitmap.
	 */
	private static final int MAX_WIDTH = 768;
	private static final int MAX_HEIGHT = 1024;
	private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
	/**
	 * extension of stored picture files. Actually 'jpg' is the standard abbreviation for JPEG. 
	 */
	static final String IMAGE_FORMAT_EXTENSION = "jpg";

	private WBProApplication application;

	public PictureStore(WBProApplication application) {
		this.application = application;
	}

	private void printPictureFileList() {
		File imagesDirectory = getImagesDir();
		if (!imagesDirectory.exists() || imagesDirectory.list().length==0) {
			Log.i(TAG, "No pictures stored yet ...");
		} else {
			Log.i(TAG, "Currently stored picture files:");
			for (String fileName: imagesDirectory.list()) {
				Log.i(TAG, "  " + fileName);
			} 
		}
	}

	public Intent createImageCaptureIntent() {
	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File imageFile = getDefaultPictureFile();
	   	if(imageFile != null) {
	   		// Removing an older DEFAULT file means a capture that writes nothing leaves no file,
	   		// so the rename in storeDepositedPicture fails and it returns null instead of picking
	   		// up an old photo.
	   		imageFile.delete();
	   	}
	   	// The authority has to match the FileProvider the app declares, and the file must lie in a
	   	// path that provider shares, or getUriForFile throws.
	   	Uri fileUri = FileProvider.getUriForFile(application, "de.lanvevik.wbpro.fileprovider", imageFile);
	    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
	    return takePictureIntent;
	}

	/**
	 * DEFAULT.jpg is one shared slot: camera output lands there and storeBitmap writes raw
	 * downloads there, so each use overwrites the last.
	 */
	File getDefaultPictureFile() {
		return createPicFile("DEFAULT");
	}

	public File createPicFile(String pictureFileName) {
		// Create an image file name
		File imagesDir = this.getImagesDir();
		if (imagesDir == null)
			return null;
		
		return new File(imagesDir, pictureFileName+ "." + IMAGE_FORMAT_EXTENSION);
	}

	/**
	 * @return null if the deposited picture can not be found or read as a picture
	 */
	public File storeDepositedPicture(String fileName) {
		File cameraOutputFile = getDefaultPictureFile();
		File targetFile = createPicFile(fileName);
		File rawFile = new File(getLocalRawFileName(targetFile.getAbsolutePath()));
		// && stops at the first failure: without a renamed raw file nothing is scaled, and EXIF is
		// copied only once the scaled file exists. E.g. "abc" leaves a full-size abc.jpg_RAW and a
		// scaled abc.jpg.
		if (cameraOutputFile.renameTo(rawFile) && copyScaled(rawFile, targetFile)) {
			copyExifRotation(rawFile, targetFile);
			return targetFile;
		} else {
			return null;
		}
	}
	
	/**
	 * Copies the EXIF tag 'Orientation' from the source file to the target file.
	 */
	private void copyExifRotation(File sourceFile, File targetFile) {
		try {
			ExifInterface sourceExif = new ExifInterface(sourceFile.getAbsolutePath());
			ExifInterface targetExif = new ExifInterface(targetFile.getAbsolutePath());
			// A compressed Bitmap carries none of the source's EXIF data, so the orientation tag
			// is copied to make the scaled picture display rotated like the raw one; a missing tag
			// is written as ORIENTATION_NORMAL, and on IOException the target stays without it.
			targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(sourceExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)));
			targetExif.saveAttributes();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void deletePictureFiles(Collection<String> pictureFileNames) {
		for (String name: pictureFileNames) {
			File pictureFile = createPicFile(name);
			if (pictureFile.exists()) {
				pictureFile.delete();
			}

			// The raw file sits next to the scaled one, so both are removed for each name; files
			// that do not exist are skipped.
			String rawFileName = getLocalRawFileName(pictureFile.getAbsolutePath());
			File rawFile = new File(rawFileName);
			if (rawFile.exists()) {
				rawFile.delete();
			}
		}
	}

	public void deleteAllPictureFiles() {
		File defaultImageFile = getDefaultPictureFile();
		File imagesDirectory = defaultImageFile.getParentFile();
		// Every file of the project's images directory goes, including DEFAULT.jpg and all raw
		// files.
		File[] files = imagesDirectory.listFiles();
		for (File file: files) {
			file.delete();
		}
	}

	/**
	 * Datei die lediglich 'raw' von der Camera-App geliefert wird. 
	 * Der Name soll eine Rueckfuehrung auf den Namen, unter dem das 
	 * gespeicherte Bild verwendet wird, unterstuetzen.
	 */
	public String getLocalRawFileName(String fileName) {
		// The suffix goes after the full path, extension included, e.g. /dir/abc.jpg becomes
		// /dir/abc.jpg_RAW.
		return fileName + "_RAW";
	}

	private File getImagesDir() {
		// The path is <external Pictures dir>/<project id>/images, so each project keeps its own
		// pictures; the directory is created on each call when missing.
		File publicImagesDirectory = application.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// Create the images directory of the project
		File storageDir = new File(publicImagesDirectory, application.getProjectId()+ "/images");
		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}
		boolean imageDirAvailable = storageDir.exists() && storageDir.isDirectory();
		// Null when the directory could not be made, e.g. with no external storage; createPicFile
		// then returns null too.
		if (!imageDirAvailable)
			storageDir = null;

		return storageDir;
	}
	
	/**
	 * @return false if the source can not be read as a picture or the target not be written
	 */
	private boolean copyScaled(File sourceFile, File targetFile) {
		FileInputStream fileInputStream = null;
		InputStream bufferedInputStream = null;
		Bitmap scaledBitmap = null;
		try {
			fileInputStream = new FileInputStream(sourceFile);
			bufferedInputStream = new BufferedInputStream(fileInputStream);
			scaledBitmap = loadScaledBitmap(bufferedInputStream);
			// A failed decode returns false before anything is written; in every case the finally
			// block recycles the bitmap and closes both streams.
			return scaledBitmap != null && storeScaledBitmap(targetFile, scaledBitmap);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (scaledBitmap != null) {
				scaledBitmap.recycle();
			}
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileInputStream!=null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public File storeBitmap(byte[] response, String fileName) {
		File imagesDir = getImagesDir();
		if (response==null || imagesDir==null) {
			// avoid over reacting in no-external-storage-situation
			return null;
		}
		File targetFile = null;
		try {
			// Store the accurate downloaded image ...
			File rawFile = getDefaultPictureFile();
			targetFile = createPicFile(fileName);

			// The full download goes to DEFAULT.jpg rather than to a raw file next to the target,
			// so the next capture or download overwrites it.
			storeResponseToFile(response, rawFile);

			copyScaled(rawFile, targetFile);
			copyExifRotation(rawFile, targetFile);
		} catch (Exception e) {
			// Any exception, e.g. an IOException while writing, is reported through SentryHolder
			// and the method returns null.
			new SentryHolder().captureException(e);
			targetFile = null;
		}
		return targetFile;
	}

	private void storeResponseToFile(byte[] response, File rawFile) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = new ByteArrayInputStream(response);
			outputStream = new FileOutputStream(rawFile);
    		IOUtils.copy(inputStream, outputStream);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	private boolean storeScaledBitmap(File file, Bitmap bitmap) {
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			return bitmap.compress(COMPRESS_FORMAT, 100, fileOutputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fileOutputStream!=null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Bitmap loadScaledBitmap(InputStream bufferedInputStream) {
		BitmapFactory.Options bitmapBoundsOptions = new BitmapFactory.Options();
		bitmapBoundsOptions.inJustDecodeBounds = true;
		// The mark with an unlimited read limit lets reset rewind to the start after the bounds
		// pass, since BufferedInputStream grows its buffer to keep everything read since the mark.
		bufferedInputStream.mark(Integer.MAX_VALUE);
		BitmapFactory.decodeStream(bufferedInputStream, null, bitmapBoundsOptions);
		int width;
		int height;
		// E.g. a 3000x4000 photo is taller than wide and becomes 768x1024, while 4000x3000 and
		// also a square 2000x2000 take the else branch and become 1024x768.
		if (bitmapBoundsOptions.outHeight > bitmapBoundsOptions.outWidth) {
    		width = MAX_WIDTH;
    		height = MAX_HEIGHT;
    	} else {
    		width = MAX_HEIGHT;
    		height = MAX_WIDTH;
    	}
    	
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = false;
    	try {
			bufferedInputStream.reset();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	Bitmap sourceBitmap = BitmapFactory.decodeStream(bufferedInputStream, null,  options);
    	Bitmap targetBitmap = sourceBitmap;
    	// The bitmap is resized to exactly the chosen size whatever its aspect ratio, with
    	// filtering off, and the unscaled source is recycled; an image already at that size is
    	// returned as is, and a failed decode yields null.
    	if (sourceBitmap!=null && (sourceBitmap.getWidth()!=width || sourceBitmap.getHeight()!=height)) {
    		Bitmap scaled = Bitmap.createScaledBitmap(sourceBitmap, width, height, false);
			sourceBitmap.recycle();
    		targetBitmap = scaled;
    	}
    	return targetBitmap;
	}

}
