/*
 * Test helpers for a Robolectric sandbox. resetStatics clears the DBHelper singleton and
 * FileProvider's static cache between tests. login and the dialog helpers drive the UI and drain
 * the main looper after each click, so posted work finishes before assertions. writeJpeg creates
 * real image files.
 */
package com.evrodex.driverlicence;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

/** What the tests share: clean statics, the login, dialogs and small JPEG files. */
final class TestSupport {
    /** Statics outlive one test in a Robolectric sandbox. */
    static void resetStatics() throws Exception {
        // The static instance is read and replaced through reflection; it is closed before being
        // nulled so the next test opens a new one.
        Field db = DBHelper.class.getDeclaredField("dbInstance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((DBHelper) db.get(null)).close();
        }
        db.set(null, null);
        // FileProvider keeps a static map of path settings that would otherwise carry over into
        // later tests.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static void idle() {
        // Runs every task queued on the main looper, so dialogs and callbacks from a click exist
        // before the test inspects them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and presses the login button, with the password typed when it isn't null. */
    static ActivityController<MainActivity> login(String password) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        if (password != null) {
            ((EditText) activity.findViewById(R.id.password_editText)).setText(password);
        }
        activity.findViewById(R.id.login_button).performClick();
        idle();
        return controller;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static EditText titleInput(AlertDialog dialog) {
        // The title field is taken as the first child of the dialog's custom view container.
        return (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    /** Types the title into the open title dialog and presses one of its buttons. */
    static void answerTitleDialog(String title, int button) {
        AlertDialog dialog = latestDialog();
        titleInput(dialog).setText(title);
        // button is a DialogInterface constant such as BUTTON_POSITIVE, as getButton expects.
        dialog.getButton(button).performClick();
        idle();
    }

    static File writeJpeg(File file, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Only the left half is filled, so the image is not a single flat colour. For example, at
        // 10x4 columns 0 to 4 are filled.
        image.getGraphics().fillRect(0, 0, width / 2, height);
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
