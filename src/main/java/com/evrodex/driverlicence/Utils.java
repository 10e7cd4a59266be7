/*
 * Static helpers shared by the screens: keyboard control, image file creation and rotation,
 * copying and looking up content URIs, md5 hashing for the stored password, a delete confirmation
 * dialog and biometric prompts. None of them holds state; each call takes the Activity, Context or
 * Fragment it acts on. The biometric helper passes the prompt's outcome to two Runnables supplied
 * by the caller, which LoginFragment and SettingsFragment use to continue or undo their action.
 */
package com.evrodex.driverlicence;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

public class Utils {

    /**
     * Hides the keyboard for whichever view has focus and does nothing when no view is focused;
     * closeKeyboard instead needs the view passed in.
     */
    public static void HideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }
    }

    public static void showKeyboard(Activity activity, View view) {
        log("show keyboard");
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    public static void closeKeyboard(Activity activity, View view){
        log("hide keyboard");
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * createTempFile adds a unique random part after the prefix, so two calls in the same second
     * still get distinct JPEG_<timestamp>_<digits>.jpg names in the app's private files directory.
     */
    public static File createImageFile(Activity activity) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getFilesDir();
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Always writes PNG at quality 100, whatever the file's extension; PNG is lossless, so the
     * quality value has no effect. Errors are printed and swallowed, and the stream is closed in
     * finally either way.
     */
    public static void saveBitmapToFile(File file, Bitmap bitmap)
    {
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            // Can parameterize this to choose different formats
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            // Can parameterize the compression rate 0 is worst 100 is best
            int quality = 100;
            bitmap.compress(format, quality, out);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The positive button is always labelled Delete and carries a delete icon; confirmFunction
     * runs before the dialog is dismissed, and cancel only dismisses.
     */
    public static AlertDialog ConfirmDialog(String title, String message, Runnable confirmFunction, Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setIcon(ContextCompat.getDrawable(activity, android.R.drawable.ic_menu_delete))
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        confirmFunction.run();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }


    public static void copyFile(Context context,Uri uriFrom, Uri uriTo) throws IOException {
        try (
                final InputStream input = context.getContentResolver().openInputStream(uriFrom);
                final OutputStream output = input == null ? null : context.getContentResolver().openOutputStream(uriTo);
        ) {
            // The output is opened only after the input opened; if either resolver call returns
            // null, the copy does nothing, and try-with-resources closes whatever was opened.
            if (input == null || output == null) {
                return;
            }
            byte[] bytes = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns -1; for example, a 2500-byte source is
            // read as 1024, 1024 and 452 bytes.
            while ((read = input.read(bytes)) > 0) {
                output.write(bytes, 0, read);
            }
        }
    }

    /**
     * Reads only the DATA column of the first row; the cursor is closed in finally even when the
     * lookup throws.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds a hex string by appending each digest byte's hex form without padding, so byte 0x0A
     * becomes "a" and not "0a". Stored password hashes depend on this exact format, so changing it
     * would stop existing passwords from matching. Returns an empty string only if MD5 is
     * unavailable.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Loads the image at reduced size and rotates it upright according to its EXIF orientation;
     * any other exception is logged and null is returned.
     */
    public static Bitmap rotateImage(String filepath){
        try {
            ExifInterface ei = new ExifInterface(filepath);
            Bitmap bitmap;
            BitmapFactory.Options bfo = new BitmapFactory.Options();

            try{
                // inSampleSize 2 halves width and height, so a 4000x3000 photo decodes to
                // 2000x1500; the retry at 4 gives 1000x750.
                bfo.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(filepath, bfo);
            } catch(OutOfMemoryError e) {
                Log.d(Enums.CONSOLE_TAG,"Out of memory errro tryin to load smaller image" + e.toString());
                bfo.inSampleSize = 4;
                bitmap = BitmapFactory.decodeFile(filepath, bfo);
            }

            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotate = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate += 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate += 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate += 90;
                    break;
                // Normal, undefined and mirrored orientations all return the decoded bitmap
                // without rotation.
                default:
                    // no rotation needed
                    return bitmap;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);

            // A 90 or 270 rotation swaps the dimensions, so a 2000x1500 bitmap comes back as
            // 1500x2000; filtering is on for smoother edges.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                    true);
        } catch (Exception e) {
            Log.d(Enums.CONSOLE_TAG,"Unable to rotate image" + e.toString());
        }
        return null;
    }

    /**
     * Builds the prompt and shows it at once. onSuccess runs when a biometric is recognised, and
     * onFailure runs on any error, which includes the user pressing the negative button.
     */
    public static void GetBiometricPrompt(FragmentActivity currentActivity,
                                          Fragment fragment,
                                          Runnable onSuccess,
                                          Runnable onFailure,
                                          String negativeButtonText) {
        log("Building biometric prompt");

        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Use biometric scanner")
                        .setNegativeButtonText(negativeButtonText)
                        .build();

        // Callbacks run on the main thread, so the Runnables can update views and show toasts.
        Executor executor = currentActivity.getMainExecutor();
        BiometricPrompt biometricPrompt = new BiometricPrompt(fragment,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                Toast.makeText(currentActivity,
                        "Authentication error: " + errString, Toast.LENGTH_SHORT)
                        .show();
                super.onAuthenticationError(errorCode, errString);
                onFailure.run();
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                onSuccess.run();
            }

            // A single unrecognised attempt leaves the prompt open for another try, so onFailure
            // is not run here.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });

        biometricPrompt.authenticate(promptInfo);
    }

    public static void log(String logMessage) {
        Log.d(Enums.CONSOLE_TAG,logMessage);
    }

    /**
     * The extension is taken from the URI string, so a content URI without one gives an empty
     * extension and usually a null MIME type.
     */
    public static String getMimeType(Context context, Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension.toLowerCase());
    }
}
