/*
 * Drives the document screens end to end under Robolectric with native graphics, so the JPEGs
 * written by writeJpeg decode into real drawables and thumbnails. Each test logs in through
 * MainActivity and opens DocumentActivity, either from the intent MainActivity started or from one
 * built with a document_id. The image chooser is answered by handing a result back with
 * receiveResult. idle() then lets queued work finish before dialogs are answered and the database,
 * files or toasts are checked. documentOf reads the fragment's document object directly, which is
 * how tests see a prepared image path before anything is saved.
 */
package com.evrodex.driverlicence;

import static com.evrodex.driverlicence.TestSupport.answerTitleDialog;
import static com.evrodex.driverlicence.TestSupport.idle;
import static com.evrodex.driverlicence.TestSupport.latestDialog;
import static com.evrodex.driverlicence.TestSupport.titleInput;
import static com.evrodex.driverlicence.TestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

/** The document jobs: list, add, recreate, view and zoom, rename, replace, delete and share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentTest {
    /**
     * Controller of the logged-in main activity. Each test sets it, and openNewDocument and
     * openDocument start from it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    @Test
    public void addFromTheListSavesThePickedImageAndListsIt() throws Exception {
        main = TestSupport.login(null);
        // A fake camera registered for ACTION_IMAGE_CAPTURE, so the chooser has a capture intent
        // to offer.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(main.get().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        DocumentActivity document = openNewDocument();
        Intent chooser = nextChooser(document);
        // EXTRA_INTENT holds the gallery pick wrapped by the chooser. Camera apps travel
        // separately as EXTRA_INITIAL_INTENTS.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Parcelable[] cameras = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) cameras[0]).getAction());

        pick(document, chooser);
        assertNotNull(((ImageView) document.findViewById(R.id.document_imageView)).getDrawable());
        answerTitleDialog("Licence", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Document Saved!", ShadowToast.getTextOfLatestToast());
        // A non-empty file at the document's path shows that the picked image was copied in, not
        // just referenced.
        assertTrue(new File(documentOf(document).getImagePath()).length() > 0);

        // The list is checked after a pause and resume of the main activity, as when the user
        // comes back from the document screen.
        main.pause().resume();
        ListView list = main.get().findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Licence", ((TextView) row.findViewById(R.id.document_title_textview)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.uploaded_date_textview)).getText().toString()
                .matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertNotNull(((ImageView) row.findViewById(R.id.document_thumbnal_imageview)).getDrawable());
        assertEquals(View.GONE, main.get().findViewById(R.id.no_docs_symbol).getVisibility());
    }

    @Test
    public void listSortsByNameIgnoringCaseAndOpensTheTappedOneWhicheverActivityOpenedTheDatabase() throws Exception {
        // Rows are saved through a DocumentActivity started before any login, so the database is
        // first opened by that activity rather than by MainActivity.
        Activity first = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        Document b = saved(first, "b");
        saved(first, "A");
        saved(first, "C");
        // Calendar.set leaves the current seconds and milliseconds in place. The minute-level
        // format hides them.
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(2026, Calendar.MARCH, 4, 15, 30);
        b.setUploadedTimestamp(afternoon.getTimeInMillis());
        b.save();

        main = TestSupport.login(null);
        ListFragment list = (ListFragment) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.activityFragment);
        ListAdapter adapter = list.getListAdapter();
        // Case is ignored in the sort, so "b" lands between "A" and "C". A plain string order
        // would give "A C b".
        assertEquals("A b C", titles(adapter));
        View row = adapter.getView(1, null, list.getListView());
        assertEquals("03/04/2026 15:30", ((TextView) row.findViewById(R.id.uploaded_date_textview)).getText().toString());

        // Position 1 is "b", so the started intent must carry b's id rather than the id of a
        // neighbouring row.
        list.getListView().performItemClick(null, 1, 0);
        assertEquals(b.getId(), shadowOf(main.get()).getNextStartedActivity().getIntExtra("document_id", -1));
    }

    @Test
    public void newDocumentSurvivesRecreationThroughItsParcelledStateAndIsNotStartedTwice() throws Exception {
        main = TestSupport.login(null);
        main.get().findViewById(R.id.add_document_float_button).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<DocumentActivity> before = Robolectric.buildActivity(DocumentActivity.class, open).setup();
        Intent chooser = nextChooser(before.get());
        String image = documentOf(before.get()).getImagePath();
        // Cleared so that, after recreation, the check sees only what the new instance starts.
        shadowOf(before.get()).clearNextStartedActivities();

        // As when the system ends the process while the picker is open: the state is parcelled.
        Bundle state = new Bundle();
        before.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        // Writing the bundle to a Parcel and reading it back forces every saved value through
        // parcelling, as a real process death would, instead of the same objects being handed
        // back.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);

        DocumentActivity after = Robolectric.buildActivity(DocumentActivity.class, open).setup(restored).get();
        // No second chooser is started on restore, so the pick answered below goes to the request
        // made before recreation.
        assertNull(shadowOf(after).peekNextStartedActivity());
        assertEquals(image, documentOf(after).getImagePath());
        // The thumbnail stays null until a saved picture produces one.
        assertNull(documentOf(after).getThumbnailPath());

        pick(after, chooser);
        answerTitleDialog("Licence", DialogInterface.BUTTON_POSITIVE);
        assertEquals(image, DBHelper.get(after).getDocuments().get(0).getImagePath());
    }

    @Test
    public void missingPictureIsNotSavedAndCancelInTheDialogOrTheChooserDeletesTheNewDocument() throws Exception {
        main = TestSupport.login(null);
        DocumentActivity document = openNewDocument();
        // A camera that wrote nothing into the prepared file.
        shadowOf(document).receiveResult(nextChooser(document), Activity.RESULT_OK, null);
        idle();
        answerTitleDialog("Licence", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Picture not attached", ShadowToast.getTextOfLatestToast());
        assertTrue(DBHelper.get(document).getDocuments().isEmpty());

        // Tapping the image asks for a picture again on the same unsaved document.
        pick(document, nextChooserAfterTap(document));
        answerTitleDialog("Licence", DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the title dialog of a new document deletes its copied image and closes the
        // screen.
        assertFalse(new File(documentOf(document).getImagePath()).exists());
        assertTrue(document.isFinishing());

        DocumentActivity cancelled = openNewDocument();
        String prepared = documentOf(cancelled).getImagePath();
        // Cancelling the chooser itself, before any dialog, also removes the prepared file and
        // closes.
        shadowOf(cancelled).receiveResult(nextChooser(cancelled), Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(new File(prepared).exists());
        assertTrue(cancelled.isFinishing());
        assertTrue(DBHelper.get(document).getDocuments().isEmpty());
    }

    @Test
    public void viewOpensTheImageFullScreenWhereItZoomsWithAPinchAndMovesWithADrag() throws Exception {
        main = TestSupport.login(null);
        Document saved = saved(main.get(), "Licence");
        DocumentActivity document = openDocument(saved);
        assertEquals("Licence", document.getTitle().toString());
        document.findViewById(R.id.document_imageView).performClick();
        Intent full = shadowOf(document).getNextStartedActivity();
        assertEquals(saved.getImagePath(), full.getStringExtra(DocumentImageActivity.IMAGE_PATH));

        DocumentImageActivity viewer = Robolectric.buildActivity(DocumentImageActivity.class, full).setup().get();
        assertFalse(viewer.getSupportActionBar().isShowing());
        ZoomableImageView zoomable = viewer.findViewById(R.id.document_image_imageView);
        assertNotNull(zoomable.getDrawable());
        // The fitted scale is read before any touch, because the first touch takes over that
        // matrix as its starting point.
        float fitted = values(zoomable)[Matrix.MSCALE_X];

        // Pointer index 1 shifted into the action bits marks the second finger for POINTER_DOWN
        // and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The fingers start 200 apart, at 60 and 260, and spread to 240, 320 and then 400 apart.
        // The span roughly doubles, which is why the check is for more than 1.5 times the fitted
        // scale.
        touch(zoomable, MotionEvent.ACTION_DOWN, 60);
        touch(zoomable, MotionEvent.ACTION_POINTER_DOWN | second, 60, 260);
        touch(zoomable, MotionEvent.ACTION_MOVE, 40, 280);
        touch(zoomable, MotionEvent.ACTION_MOVE, 0, 320);
        touch(zoomable, MotionEvent.ACTION_MOVE, -40, 360);
        touch(zoomable, MotionEvent.ACTION_POINTER_UP | second, -40, 360);
        touch(zoomable, MotionEvent.ACTION_UP, -40);
        float[] zoomed = values(zoomable);
        assertTrue(zoomed[Matrix.MSCALE_X] > fitted * 1.5f);

        // Down at x 100 sets the drag flag and the last position. The one-finger move to 130 then
        // posts a translation of +30.
        touch(zoomable, MotionEvent.ACTION_DOWN, 100);
        touch(zoomable, MotionEvent.ACTION_MOVE, 130);
        touch(zoomable, MotionEvent.ACTION_UP, 130);
        // Scale is unchanged by a one-finger drag, so only MTRANS_X moves, by exactly the finger's
        // 30 pixels.
        assertEquals(zoomed[Matrix.MTRANS_X] + 30, values(zoomable)[Matrix.MTRANS_X], 0.01);
    }

    @Test
    public void renameAfterTheFirstSaveUpdatesTheSameRow() throws Exception {
        main = TestSupport.login(null);
        DocumentActivity document = addDocument("Licence");
        shadowOf(document).clickMenuItem(R.id.menu_rename_document);
        idle();
        AlertDialog title = latestDialog();
        // The rename dialog opens filled with the current title.
        assertEquals("Licence", titleInput(title).getText().toString());
        answerTitleDialog("Passport", DialogInterface.BUTTON_POSITIVE);

        List<Document> documents = DBHelper.get(document).getDocuments();
        // A single row after renaming shows the second save updated the existing row instead of
        // inserting a new one.
        assertEquals(1, documents.size());
        assertEquals("Passport", documents.get(0).getTitle());
    }

    @Test
    public void replacePictureSavesTheCameraCaptureIntoTheSameRowAndACancelledOrFailedOneKeepsTheStoredImage() throws Exception {
        main = TestSupport.login(null);
        DocumentActivity document = addDocument("Licence");
        String oldImage = documentOf(document).getImagePath();

        shadowOf(document).clickMenuItem(R.id.menu_replace_pic_document);
        shadowOf(document).receiveResult(nextChooser(document), Activity.RESULT_CANCELED, null);
        idle();
        // Renaming saves the document, so the stored path read next shows whether the cancelled
        // replace changed it.
        rename(document, "Licence");
        assertEquals(oldImage, DBHelper.get(document).getDocuments().get(0).getImagePath());

        // A picked image that fails part way through the copy.
        shadowOf(document).clickMenuItem(R.id.menu_replace_pic_document);
        Uri unreadable = Uri.parse("content://picker/unreadable");
        // Every read throws, so the copy fails after the stream has been opened.
        shadowOf(document.getContentResolver()).registerInputStream(unreadable, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        });
        shadowOf(document).receiveResult(nextChooser(document), Activity.RESULT_OK, new Intent().setData(unreadable));
        idle();
        assertEquals("Unable to load the file", ShadowToast.getTextOfLatestToast());
        // The newest dialog is not showing, so no title prompt was left open for the failed copy.
        assertFalse(latestDialog().isShowing());
        rename(document, "Licence");
        assertEquals(oldImage, DBHelper.get(document).getDocuments().get(0).getImagePath());

        shadowOf(document).clickMenuItem(R.id.menu_replace_pic_document);
        Intent chooser = nextChooser(document);
        // The camera app writes into the file that the chooser's capture intent points at.
        String captured = documentOf(document).getImagePath();
        // Replacing prepares a new file, so the capture never overwrites the stored image.
        assertNotEquals(oldImage, captured);
        writeJpeg(new File(captured), 300, 400);
        // Null data selects the camera result, so the file written just above is the one saved.
        shadowOf(document).receiveResult(chooser, Activity.RESULT_OK, null);
        idle();
        answerTitleDialog("Licence", DialogInterface.BUTTON_POSITIVE);

        List<Document> documents = DBHelper.get(document).getDocuments();
        assertEquals(1, documents.size());
        assertEquals(captured, documents.get(0).getImagePath());
    }

    @Test
    public void deleteAsksFirstThenRemovesFilesAndRow() throws Exception {
        main = TestSupport.login(null);
        DocumentActivity document = addDocument("Licence");
        Document saved = documentOf(document);

        shadowOf(document).clickMenuItem(R.id.menu_delete_document);
        // Declining leaves the row and keeps the screen open.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, DBHelper.get(document).getDocuments().size());
        assertFalse(document.isFinishing());

        shadowOf(document).clickMenuItem(R.id.menu_delete_document);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(DBHelper.get(document).getDocuments().isEmpty());
        assertFalse(new File(saved.getImagePath()).exists());
        // Deletion removes the thumbnail file as well as the image.
        assertFalse(new File(saved.getThumbnailPath()).exists());
        assertTrue(document.isFinishing());
    }

    @Test
    public void shareSendsTheSavedImageThroughTheFileProviderAndAnUnsavedOneOnlyToasts() throws Exception {
        main = TestSupport.login(null);
        DocumentActivity unsaved = openNewDocument();
        // The share action of a document that was never saved stops at a toast.
        optionsMenu(unsaved).performIdentifierAction(R.id.menu_share_document, 0);
        assertEquals("Document have to be saved first", ShadowToast.getTextOfLatestToast());

        DocumentActivity document = openDocument(saved(main.get(), "Licence"));
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Send";
        shadowOf(document.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), mail);
        MenuItem share = optionsMenu(document).findItem(R.id.menu_share_document);
        SubMenu apps = new MenuBuilder(document).addSubMenu("apps");
        ((ShareActionProvider) MenuItemCompat.getActionProvider(share)).onPrepareSubMenu(apps);
        apps.performIdentifierAction(0, 0);

        Intent sent = shadowOf(document).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpeg", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).contains("Licence"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Licence"));
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared as a content URI under the app's FileProvider authority, not as a
        // raw file path.
        assertEquals("com.evrodex.driverlicence.fileprovider", stream.getAuthority());
    }

    private DocumentActivity openNewDocument() {
        main.get().findViewById(R.id.add_document_float_button).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        // The add button opens the document screen with document_id 0, the value that marks a new
        // document.
        assertEquals(0, open.getIntExtra("document_id", -1));
        return Robolectric.buildActivity(DocumentActivity.class, open).setup().get();
    }

    private DocumentActivity openDocument(Document document) {
        Intent open = new Intent(main.get(), DocumentActivity.class).putExtra("document_id", document.getId());
        return Robolectric.buildActivity(DocumentActivity.class, open).setup().get();
    }

    private DocumentActivity addDocument(String title) throws Exception {
        DocumentActivity document = openNewDocument();
        pick(document, nextChooser(document));
        answerTitleDialog(title, DialogInterface.BUTTON_POSITIVE);
        return document;
    }

    private static void rename(Activity activity, String title) {
        shadowOf(activity).clickMenuItem(R.id.menu_rename_document);
        idle();
        answerTitleDialog(title, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * getNextStartedActivityForResult takes the entry off the queue, so each call returns the
     * chooser started after the last one read.
     */
    private static Intent nextChooser(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    /**
     * Tapping the document image starts the chooser again.
     */
    private static Intent nextChooserAfterTap(Activity activity) {
        activity.findViewById(R.id.document_imageView).performClick();
        return nextChooser(activity);
    }

    /** The image picker hands back a picked JPEG. */
    private static void pick(Activity activity, Intent chooser) throws Exception {
        // The picked file sits outside the app's folders, so the document has to copy it in
        // through its URI.
        File picked = writeJpeg(File.createTempFile("picked", ".jpg"), 400, 300);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
    }

    private static Document saved(Activity activity, String title) throws Exception {
        // Skips the UI entirely: the document is built and saved directly, with one file under
        // getFilesDir() serving as both image and thumbnail.
        File image = writeJpeg(File.createTempFile("doc", ".jpg", activity.getFilesDir()), 40, 30);
        Document document = new Document(activity);
        document.setName(title);
        document.setImageUri(Uri.fromFile(image));
        document.setThumbnailUri(Uri.fromFile(image));
        document.save();
        return document;
    }

    private static Document documentOf(DocumentActivity activity) {
        // The same object the fragment edits, so paths prepared before saving are visible here.
        return ((DocumentFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.activityFragment)).document;
    }

    private static Menu optionsMenu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        // Runs the activity's own menu creation against a bare MenuBuilder, so items and their
        // action providers exist without a window.
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private static String titles(ListAdapter adapter) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Titles joined by single spaces, so the whole order compares as one string such as "A
            // b C".
            titles.append(i == 0 ? "" : " ").append(((Document) adapter.getItem(i)).getTitle());
        }
        return titles.toString();
    }

    private static float[] values(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    /** One touch event with a finger at (x, 200) for each x given. */
    private static void touch(View view, int action, float... xs) {
        // One pointer per x value, with ids 0 to n−1 in order. y is fixed at 200, so pinches and
        // drags change only x.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // After the coordinates come metaState and buttonState, both 0, x and y precision of 1,
        // then deviceId, edgeFlags, source and flags, all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }
}
