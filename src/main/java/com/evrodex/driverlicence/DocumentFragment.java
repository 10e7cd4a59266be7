/*
 * Shows, creates and edits one document: getting its picture from the camera or a file, naming it,
 * saving, sharing and deleting. onCreate picks the Document to use: a stored one by id, the
 * parceled one after recreation, or a new empty one. For a document with no image, onCreateView
 * calls addNewDocument, which points the document at a fresh file and launches a chooser.
 * onActivityResult fills that file, shows it and asks for a name, and Save writes a thumbnail and
 * persists through Document.save. scaledBitmap, set by showImage, is shared with saveDocument,
 * which will not save without it.
 */
package com.evrodex.driverlicence;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DocumentFragment extends Fragment {

    View mView;
    DBHelper db;
    Document document;
    Activity mActivity;
    ImageView mDocView;

    /**
     * Screen width in pixels, the base for both the displayed image size and the thumbnail size.
     */
    int sWidth;

    private ShareActionProvider mShareActionProvider;

    /**
     * Last displayed bitmap at screen scale; saveDocument derives the thumbnail from it.
     */
    Bitmap scaledBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(Enums.CONSOLE_TAG, "On Create Document fragment called");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.title_document);

        mActivity = getActivity();
        db = DBHelper.get(mActivity);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        sWidth = displayMetrics.widthPixels;

        // A nonzero id argument wins over saved state, so a stored document is reloaded from the
        // database; the saved parcel is used only when the fragment was created without an id.
        if (getArguments().containsKey("document_id") && getArguments().getInt("document_id")!=0) { // existing document
            document = db.getDocument(getArguments().getInt("document_id"));
            getActivity().setTitle(document.getTitle());
        } else if (savedInstanceState != null && savedInstanceState.containsKey("document_object")) { // to prevent duplicates of document upon ie. rotating screen or other on saveinstance stuff
            document = savedInstanceState.getParcelable("document_object");
            document.setDocActivity(mActivity); // rebind activity to document

        } else { // new document
            document = new Document(mActivity);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.document_fragment, container, false);
        mDocView = mView.findViewById(R.id.document_imageView);
        // Tapping opens the full-screen viewer only when the image file has content; an empty
        // file, left when a capture was abandoned, starts picking a picture again.
        mDocView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View docImageView) {
                // do something if picture etc exists
                Utils.log("doc image path:" + document.getImagePath());
                if (document.getImagePath() != null && document.getImagePath() != "") {
                    File documentImage = new File(document.getImagePath());
                    if (documentImage.length() != 0) {
                        Intent i = new Intent(mActivity, DocumentImageActivity.class);
                        i.putExtra(DocumentImageActivity.IMAGE_PATH, document.getImagePath());
                        startActivity(i);
                    } else {
                        addNewDocument(); // if pic has no size (ie captured pic by camera but cancelled input) -- initialize adding document -- get's image (from camera or storage)
                    }
                }
            }
        });

        // A document with no image path starts picking at once, as every new document does.
        if (document.getImagePath() != null) {
            showImage(mDocView, document.getImagePath());
        } else {
            addNewDocument();
        }

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.log("On Save instance called");
        super.onSaveInstanceState(outState);
        // Stores the whole document, including an unsaved one's image URI, so onCreate can restore
        // it instead of starting another new document.
        outState.putParcelable("document_object", document);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_document, menu);
        MenuItem shareItem = menu.findItem(R.id.menu_share_document); // get share menu item
        // An existing but empty image file means nothing was captured yet, so the share item only
        // shows a toast; otherwise a share provider is attached with an intent built now. With no
        // image path, the item gets neither.
        if (document.getImagePath() != null) {
            File documentImage = new File(document.getImagePath());
            if (documentImage.exists() && documentImage.length() == 0) {
                shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Toast.makeText(getActivity(), "Document have to be saved first", Toast.LENGTH_LONG).show();
                        return false;
                    }
                });
            } else {
                mShareActionProvider = new ShareActionProvider(mActivity);
                mShareActionProvider.setShareIntent(createShareIntent());
                MenuItemCompat.setActionProvider(shareItem, mShareActionProvider);
            }
        }
    }

    /**
     * Populate the share intent with data
     */
    private Intent createShareIntent() {
        String subject = "Document name: " + document.getTitle();

        Utils.log("Trying to share file: " + document.getImageUri().toString());
        Utils.log("Of Type: " + document.getType());

        // The content URI is built for a file with the image's name directly under getFilesDir,
        // through the FileProvider authority that addNewDocument also uses.
        File newFile = new File(mActivity.getFilesDir(), document.getFileName());
        Uri newFileUri = FileProvider.getUriForFile(mActivity, "com.evrodex.driverlicence.fileprovider", newFile);
        Utils.log("New Content URI: " + newFileUri.toString());

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(document.getType());
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_TEXT, subject + " (attached)");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared document: " + document.getTitle());
        shareIntent.putExtra(Intent.EXTRA_STREAM, newFileUri);
        return shareIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_replace_pic_document:
                addNewDocument();
                return true;
            case R.id.menu_rename_document:
                showNameInputDialog(document.getTitle());
                return true;
            case R.id.menu_delete_document:
                deleteDocument();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Example: sWidth 1080 gives thumbWidth 162; a 1036 x 777 scaledBitmap has ratio about 1.333,
     * so thumbHeight is 121. A failure creating or writing the thumbnail is only printed, and the
     * document is saved anyway.
     */
    private void saveDocument() {
        if (document.getImagePath() != null && scaledBitmap != null) {
            double ratio = (double) scaledBitmap.getWidth() / (double) scaledBitmap.getHeight();
            int thumbWidth = (int) (sWidth * 0.15);
            int thumbHeight = (int) (thumbWidth / ratio);

            Bitmap scaledThumbnail = resizeImage(scaledBitmap, thumbWidth, thumbHeight);

            try {
                File thumbFile = Utils.createImageFile(mActivity);

                // The URI is set before writing, so a failed write still records the new file's
                // URI.
                document.setThumbnailUri(Uri.fromFile(thumbFile));

                Utils.saveBitmapToFile(thumbFile, scaledThumbnail);

            } catch (IOException e) {
                e.printStackTrace();
            }

            document.save();
            getActivity().setTitle(document.getTitle());
            Toast.makeText(getActivity(), "Document Saved!", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), "Picture not attached", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A never-saved document has its picture and thumbnail files removed through Document.delete
     * before the activity closes.
     */
    private void cancelDocument() {
        if (document.getId() == 0) { // if nothing was saved yet, delete document
            document.delete();
        }
        mActivity.finish(); // return to list view
    }

    private void showImage(ImageView docView, String path) {

        // A null result leaves the view and scaledBitmap unchanged.
        Bitmap bitmap = Utils.rotateImage(path);
        if (bitmap == null)
            return; // something is wrong with the image (missing file?) in that case just return

        // Example: sWidth 1080 gives width 1036; a 4000 x 3000 image has ratio 1.333, so height is
        // 777 and the top margin is 21. The same width and height go into the layout params, so
        // the view matches the bitmap.
        double ratio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
        int width = (int) (sWidth * 0.96);
        int height = (int) (width / ratio);

        scaledBitmap = resizeImage(bitmap, width, height);
        // The full-size bitmap is released once the scaled copy exists, so only screen-sized
        // pixels stay in memory.
        bitmap.recycle();

        docView.setImageBitmap(scaledBitmap);


        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) docView.getLayoutParams();
        imageParams.topMargin = (int) (sWidth * 0.02);
        imageParams.width = width;
        imageParams.height = height;

        docView.setLayoutParams(imageParams);
    }

    /**
     * Scales the bitmap to exactly width x height with filtering.
     */
    private Bitmap resizeImage(Bitmap image, int width, int height) {

        // The x and y factors are separate, so the aspect ratio holds only when the caller derived
        // width and height from it, as showImage and saveDocument do; for example, 4000 scaled to
        // 1036 gives ratioX 0.259.
        float ratioX = (float) width / image.getWidth();
        float ratioY = (float) height / image.getHeight();

        Matrix mtx = new Matrix();
        mtx.postScale(ratioX, ratioY);

        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mtx, true);
    }

    private void deleteDocument() {

        // Runs only after confirmation; Document.delete removes the files and row, and then the
        // activity closes.
        Utils.ConfirmDialog(
                "Delete",
                "Do you want to delete document?",
                new Runnable() {
                    @Override
                    public void run() {
                        document.delete();
                        getActivity().finish();
                    }
                },
                mActivity).show();
    }

    /**
     * Handles REQUEST_IMAGE_CAPTURE_CODE from addNewDocument. On success, a picked file is copied over the prepared
     * image URI; a camera capture has already written to it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

        Utils.log("On activity result ran");

        super.onActivityResult(requestCode, resultCode, resultIntent);

        // check if the request code is the one passed when picking the document picture
        if (requestCode == Enums.REQUEST_IMAGE_CAPTURE_CODE) {
            // When the result carries data, the picked content is copied into the file
            // addNewDocument prepared; a camera result carries none because the camera wrote to
            // that file directly.
            if (resultCode == Activity.RESULT_OK) {
                Uri result = null;
                if (resultIntent != null) { // if taking image and not from camera (ie. camera vs. file (gdrive)) intent is passed from file not empty
                    try {
                        result = resultIntent.getData();
                        Uri newFileUri = document.getImageUri();

                        Utils.copyFile(mActivity, result, newFileUri);


                    } catch (FileNotFoundException ex) {
                        Utils.log("Unable to load the file: " + ex.getMessage());
                        Toast.makeText(getActivity(), "Unable to load the file", Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Unable to load the file", Toast.LENGTH_LONG).show();
                    }
                }

                // A saved document whose new picture could not be copied keeps its stored one.
                if (document.getId() != 0 && new File(document.getImagePath()).length() == 0) {
                    document.setImageUri(db.getDocument(document.getId()).getImageUri());
                    return;
                }

                // Displayed before asking for a name, so scaledBitmap is ready when Save calls
                // saveDocument.
                showImage(mDocView, document.getImagePath());
                showNameInputDialog(document.getTitle());
            }

            // On cancel, a new document is discarded and the activity finished, while a saved one
            // gets back its stored image URI in place of the fresh file set by addNewDocument.
            if (resultCode == Activity.RESULT_CANCELED && document.getId() == 0) {
                cancelDocument();
            } else if (resultCode == Activity.RESULT_CANCELED) { // a saved document keeps its stored picture
                document.setImageUri(db.getDocument(document.getId()).getImageUri());
            }

        }
    }

    /**
     * The image URI is switched to a new empty file before launching, so both the camera and
     * onActivityResult's copy target that file. If creating the file fails, nothing is launched
     * and the old URI stays.
     */
    public void addNewDocument() {

        File photoFile = null;
        try {
            photoFile = Utils.createImageFile(mActivity);
            document.setImageUri(Uri.fromFile(photoFile));
        } catch (IOException e) {
            Utils.log("Error creating app file");
            // Error occurred while creating the File
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            // The camera is given a content URI for the file through the FileProvider, not the
            // file URI stored on the document.
            Uri photoURI = FileProvider.getUriForFile(mActivity,
                    "com.evrodex.driverlicence.fileprovider",
                    photoFile);

            final List<Intent> cameraIntents = new ArrayList<Intent>();
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            // The camera entry is offered only when some app can handle the capture intent.
            if (captureIntent.resolveActivity(mActivity.getPackageManager()) != null) {

                cameraIntents.add(captureIntent);

            }

            final Intent galleryIntent = new Intent();   //Gallery intent
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Chooser of filesystem options.
            final Intent chooserIntent = Intent.createChooser(galleryIntent, "Get Image from");

            // Add the camera options.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

            // One request code serves both sources; onActivityResult tells them apart by whether
            // the result carries data.
            startActivityForResult(chooserIntent, Enums.REQUEST_IMAGE_CAPTURE_CODE);
        }
    }

    /**
     * Save stores the typed name and calls saveDocument, which still needs a displayed picture.
     * Cancel discards a never-saved document and leaves a saved one as it was.
     */
    public void showNameInputDialog(String oldValue) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Title");

        // Set up the input
        final EditText input = new EditText(mActivity);
        // Specify the type of input expected: plain text
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // prepopulate with old setting
        input.setText(oldValue);

        input.requestFocus();

        // Set up the buttons
        builder.setView(input);

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.closeKeyboard(mActivity, input);

                document.setName(input.getText().toString());
                saveDocument();

            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.closeKeyboard(mActivity, input);

                dialog.cancel();

                if (document.getId() == 0) { // if nothing was saved yet, delete document
                    cancelDocument();
                }
            }

        });


        builder.show();

        // show keyboard after building and delaying of 100ms
        (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                    Utils.showKeyboard(mActivity, input);
                },
                100);
    }
}
