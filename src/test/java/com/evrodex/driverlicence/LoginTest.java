/*
 * Tests login and settings by checking which fragment MainActivity shows in its container after
 * each step. Settings are written straight into DBHelper from a first MainActivity, and a later
 * one is started so it reads them when it is created. Fingerprint results come from
 * ShadowBiometricPrompt, which completes whatever prompt session is current. idle() delivers the
 * callbacks before the shown fragment and toasts are checked.
 */
package com.evrodex.driverlicence;

import static com.evrodex.driverlicence.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

/** Password and fingerprint login, and the settings that change them. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    @Test
    public void passwordOpensTheListOnlyWhenItIsRight() {
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        // Stored as its md5 hash, the same form the settings checks compare against.
        DBHelper.get(first).updateSetting(DBSettings.APP_PASSWORD_KEY, Utils.md5("secret"));

        MainActivity activity = TestSupport.login("wrong").get();
        assertEquals("Password is incorrect", ShadowToast.getTextOfLatestToast());
        // A wrong password keeps the field visible and the login fragment in place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_editText).getVisibility());
        assertTrue(shown(activity) instanceof LoginFragment);

        ((EditText) activity.findViewById(R.id.password_editText)).setText("secret");
        activity.findViewById(R.id.login_button).performClick();
        idle();
        assertTrue(shown(activity) instanceof DocumentListFragment);
    }

    @Test
    public void fingerprintOpensTheListAndAnErrorLeavesThePassword() {
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        DBHelper.get(first).updateSetting(DBSettings.ENABLE_BIOMETRICS_KEY, DBSettings.ENABLE_BIOMETRICS_ENABLED);

        // With biometrics enabled, creating this activity starts a prompt, which the next line
        // fails.
        MainActivity failed = Robolectric.setupActivity(MainActivity.class);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, "No sensor");
        idle();
        // The toast puts a fixed prefix in front of the error text the prompt reported.
        assertEquals("Authentication error: No sensor", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(failed) instanceof LoginFragment);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A second activity starts its own prompt, the session answered next.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(shown(activity) instanceof DocumentListFragment);
    }

    @Test
    public void settingsSaveTheNewPasswordAndTheFingerprintSwitch() {
        MainActivity activity = TestSupport.login(null).get();
        Switch biometrics = openSettings(activity);
        assertFalse(biometrics.isChecked());
        assertTrue(biometrics.isEnabled());

        // A cancelled fingerprint turns the switch back without asking again.
        biometrics.setChecked(true);
        // Turning the switch on starts a prompt. idle lets it come up before the shadow answers
        // it.
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        idle();
        assertFalse(biometrics.isChecked());
        // No current prompt remains after the reset.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        biometrics.setChecked(true);
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        // The toast confirms the switch now holds.
        assertEquals("Biometrics Enabled!", ShadowToast.getTextOfLatestToast());
        typePassword(activity, "secret");
        activity.findViewById(R.id.save_settings_button).performClick();
        idle();

        assertTrue(shown(activity) instanceof DocumentListFragment);
        DBHelper db = DBHelper.get(activity);
        // Save stores both the new password hash and the switch state, then returns to the list.
        assertEquals(Utils.md5("secret"), db.getSetting(DBSettings.APP_PASSWORD_KEY));
        assertEquals(DBSettings.ENABLE_BIOMETRICS_ENABLED, db.getSetting(DBSettings.ENABLE_BIOMETRICS_KEY));
    }

    @Test
    public void settingsCancelChangesNothingAndTheSwitchIsOffWithoutFingerprintHardware() {
        MainActivity activity = TestSupport.login(null).get();
        // Set before settings open, because the switch's enabled state is read when the screen is
        // built.
        ShadowBiometricManager hardware = Shadow.extract(activity.getSystemService(BiometricManager.class));
        hardware.setCanAuthenticate(false);
        assertFalse(openSettings(activity).isEnabled());

        typePassword(activity, "secret");
        activity.findViewById(R.id.cancel_settings_button).performClick();
        idle();

        assertTrue(shown(activity) instanceof DocumentListFragment);
        // Cancel leaves the default hash of the empty password.
        assertEquals(Utils.md5(""), DBHelper.get(activity).getSetting(DBSettings.APP_PASSWORD_KEY));
    }

    private static Fragment shown(MainActivity activity) {
        // The fragment currently in the container that login, list and settings share.
        return activity.getSupportFragmentManager().findFragmentById(R.id.activityFragment);
    }

    private static Switch openSettings(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        idle();
        assertTrue(shown(activity) instanceof SettingsFragment);
        return activity.findViewById(R.id.use_biometrics_sw);
    }

    private static void typePassword(MainActivity activity, String password) {
        EditText field = activity.findViewById(R.id.password_editText);
        // A touch-up at (0, 0) reaches the field before the text is set.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        field.setText(password);
    }
}
