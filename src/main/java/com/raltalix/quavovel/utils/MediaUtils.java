package com.raltalix.quavovel.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.raltalix.quavovel.activities.PictureEditorActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Metodi di utilità per le callback di fotocamera.
 */
public class MediaUtils {

    /**
     * Request codes for startActivityForResult; their values are 2, 8 and 4, so they do not
     * collide with one another.
     */
    public static final int REQUEST_CODE_FOR_TAKE_PHOTO = 2;
    public static final int REQUEST_CODE_FOR_PICK_PICTURE = REQUEST_CODE_FOR_TAKE_PHOTO * 4;
    public static final int REQUEST_CODE_FOR_EDIT_PICTURE = REQUEST_CODE_FOR_TAKE_PHOTO * 2;
    /**
     * Holds the file made by the latest createImageFile; every later step, including the editor
     * result, reads and overwrites this path.
     */
    private String currentPhotoPath;
    private Activity activity;
    private OnPhotoTakenListener photoTakenListener;

    /**
     * Costruttore privato: usare create().
     */
    private MediaUtils(Activity act) {
        activity = act;
    }

    /**
     * Richiede di fare una foto con editing annesso
     *
     * @param listener listener da richiamare dopo fotocamera
     * @return codice richiesta
     */
    public int takePhoto(OnPhotoTakenListener listener) {
        this.photoTakenListener = listener;
        // When permission is missing, this only triggers the permission request and the camera is
        // not launched; the caller gets the request code either way.
        if (PermissionsUtils.checkForPermissionsCamera(activity)) {
            takePhotoInternal();
        }
        return REQUEST_CODE_FOR_TAKE_PHOTO;
    }

    /**
     * Richiede di scegliere un'immagine dalla galleria
     *
     * @param listener listener da richiamare dopo selezione
     * @return codice richiesta
     */
    public int pickPicture(OnPhotoTakenListener listener) {
        this.photoTakenListener = listener;
        // Asks for the camera permission set, the same as takePhoto, even though this path only
        // picks from the gallery.
        if (PermissionsUtils.checkForPermissionsCamera(activity)) {
            pickPictureInternal();
        }
        return REQUEST_CODE_FOR_PICK_PICTURE;
    }

    /**
     * Registra la foto e lancia l'activity di editing
     */
    private void takePhotoInternal() {
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            //Crea il file
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Non riproduco il file, esco
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The authority is the package name, so a FileProvider must be declared in the
                // manifest under that authority.
                final Uri photoURI = FileProvider.getUriForFile(activity.getBaseContext(), activity.getBaseContext().getPackageName(), photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                activity.startActivityForResult(takePictureIntent, REQUEST_CODE_FOR_TAKE_PHOTO);
            }
        }
    }

    /**
     * Seleziona l'immagine e salva nella currentPhotoPath in preparazione per la callback tramite listener
     */
    private void pickPictureInternal() {
        //Crea il file
        File photoFile = null;
        try {
            // Creates the destination file before opening the picker so the chosen image can be
            // copied into currentPhotoPath when the result arrives.
            photoFile = createImageFile();
        } catch (IOException ex) {
            // Non riproduco il file, esco
            ex.printStackTrace();
        }
        if (photoFile != null) {
            final Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            activity.startActivityForResult(Intent.createChooser(i, "Select"), REQUEST_CODE_FOR_PICK_PICTURE);
        }
    }

    /**
     * Crea il file ad hoc per la fotocamera.
     *
     * @return file creato nella cache dell'activity
     * @throws IOException
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        final File storageDir = new File(activity.getExternalCacheDir(), "Pictures");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        final File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Metodo da richiamare dall'onActivityResult dell'activity
     *
     * @return true se il requestCode è stato gestito, false altrimenti
     */
    public boolean onActivityResult(int requestCode, Intent data) {
        boolean consumed = true;
        if (requestCode == REQUEST_CODE_FOR_TAKE_PHOTO) {
            savePicture();
            final Intent i = new Intent(activity.getBaseContext(), PictureEditorActivity.class);
            i.putExtra("CURRENT_PHOTO_PATH", currentPhotoPath);
            activity.startActivityForResult(i, REQUEST_CODE_FOR_EDIT_PICTURE);
        } else if (requestCode == REQUEST_CODE_FOR_EDIT_PICTURE) {
            if (photoTakenListener != null) {
                photoTakenListener.photoTaken(currentPhotoPath);
            }
        } else if (requestCode == REQUEST_CODE_FOR_PICK_PICTURE) {
            try {
                final Uri uri = data.getData();
                final ContentResolver cr = activity.getContentResolver();
                final InputStream in = cr.openInputStream(uri);
                // The image is copied in chunks until the end of the stream.
                final byte[] buffer = new byte[8192];
                int n = in.read(buffer);
                // Nothing is written and the editor is not launched when the stream has no bytes.
                if (n > 0) {
                    final FileOutputStream saveStream = new FileOutputStream(currentPhotoPath);
                    for (; n != -1; n = in.read(buffer))
                        saveStream.write(buffer, 0, n);
                    saveStream.flush();
                    saveStream.close();
                    savePicture();
                    final Intent i = new Intent(activity.getBaseContext(), PictureEditorActivity.class);
                    i.putExtra("CURRENT_PHOTO_PATH", currentPhotoPath);
                    activity.startActivityForResult(i, REQUEST_CODE_FOR_EDIT_PICTURE);
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            consumed = false;
        }
        return consumed;
    }

    /**
     * Salva in maniera ottimizzata l'immagine all'indirizzo precedentemente predisposto
     */
    private void savePicture() {
        final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
        final int photoW = bmOptions.outWidth;
        final int photoH = bmOptions.outHeight;
        // cerca il fattore di scala per ridurre la bitmap
        final int scaleFactor = Math.min(photoW / 1024, photoH / 1024);
        // decodifica l'immagine ridotta
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
        FileOutputStream saveStream = null;
        // salvo su file default 80% qualità
        try {
            saveStream = new FileOutputStream(currentPhotoPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, saveStream);
        } catch (FileNotFoundException e) {
        } finally {
            if (saveStream != null) {
                try {
                    saveStream.flush();
                    saveStream.close();
                } catch (IOException e) {
                }
            }
        }
        // Width and height can still be read after recycle, and the crop below only uses them,
        // decoding the file again for the pixels.
        bitmap.recycle();
        // croppa il file
        if (bitmap.getHeight() != bitmap.getWidth()) {
            final int photoMinSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = BitmapFactory.decodeFile(currentPhotoPath);
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() / 2) - (photoMinSize / 2), (bitmap.getHeight() / 2) - (photoMinSize / 2), photoMinSize, photoMinSize);
            // salvo su file con risultato massimo
            try {
                saveStream = new FileOutputStream(currentPhotoPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, saveStream);
            } catch (FileNotFoundException e) {
            } finally {
                if (saveStream != null) {
                    try {
                        saveStream.flush();
                        saveStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            bitmap.recycle();
        }
    }

    // pattern factory
    public static MediaUtils create(Activity act) {
        return new MediaUtils(act);
    }

    public interface OnPhotoTakenListener {
        /**
         * Richiamato al termine del salvataggio avvenuto con restituzione dell'evento.
         *
         * @param path path della foto
         */
        void photoTaken(String path);
    }
}
