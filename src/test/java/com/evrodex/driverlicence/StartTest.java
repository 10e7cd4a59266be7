/*
 * Checks a first launch with nothing set up: the login screen shows the no-password notice in
 * place of the password field, and a login click with nothing typed opens the document list.
 */
package com.evrodex.driverlicence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: MainActivity, the launcher, opens the login and, on a fresh install, the list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    @Test
    public void freshInstallShowsNoPasswordNoticeAndOpensTheList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_password_textView).getVisibility());
        assertTrue(activity.findViewById(R.id.password_editText).getVisibility() != View.VISIBLE);

        activity.findViewById(R.id.login_button).performClick();
        // Runs the queued fragment change before the container is read.
        TestSupport.idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activityFragment)
                instanceof DocumentListFragment);
        // The empty-list symbol shows because a new database holds no documents.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_docs_symbol).getVisibility());
    }
}
