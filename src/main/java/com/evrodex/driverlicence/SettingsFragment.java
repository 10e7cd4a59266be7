/*
 * Edits two settings, the app password and biometric use, and writes them only when Save is
 * pressed; Save and Cancel both pop the back stack to the previous screen. The password is saved
 * only after the field has been touched, as tracked by updatePassword, so an untouched field
 * leaves the stored password alone. Changing the biometrics switch first requires a biometric
 * check, and a failed or cancelled check puts the switch back without firing the listener again.
 * The switch is disabled when the device cannot authenticate with biometrics.
 */
package com.evrodex.driverlicence;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.fragment.app.Fragment;

public class SettingsFragment extends Fragment {

    private EditText mPasswordSetting;
    /**
     * Becomes true on the first finger lift over the password field and is never reset. After any
     * touch, Save stores the hash of whatever the field holds, even if it is empty.
     */
    private boolean updatePassword = false;
    private DBHelper db;
    /**
     * Keeps a reference to this fragment for use inside listeners, where this refers to the
     * listener; the biometric prompt needs a fragment as its host.
     */
    private Fragment currentFragment;
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = DBHelper.get(getActivity());
        currentFragment = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(Enums.CONSOLE_TAG,"on settings destroy called");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.log("On create view Settings fragment called");
        view = inflater.inflate(R.layout.settings_fragment, container, false);
        getActivity().setTitle(R.string.title_settings);
        mPasswordSetting = view.findViewById(R.id.password_editText);
        mPasswordSetting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( event.getAction() == MotionEvent.ACTION_UP) {
                    Utils.log("setting update password flag");
                    updatePassword = true;
                }
                // Returning false lets the EditText still handle the touch, so focus and cursor
                // placement keep working.
                return false;
            }
        });

        Switch biometricsSW = view.findViewById(R.id.use_biometrics_sw);
        // A missing setting counts as enabled, so on first run the switch starts checked even
        // though nothing is stored until Save.
        boolean isChecked = db.getSetting(DBSettings.ENABLE_BIOMETRICS_KEY) == null
                || db.getSetting(DBSettings.ENABLE_BIOMETRICS_KEY).equals(DBSettings.ENABLE_BIOMETRICS_ENABLED);
        biometricsSW.setChecked(isChecked);

        Log.d(Enums.CONSOLE_TAG,"Biometrics Settings Enabled: " + db.getSetting(DBSettings.ENABLE_BIOMETRICS_KEY));
        BiometricManager biometricManager = BiometricManager.from(getActivity());

        // The listener is attached only when biometrics are usable; otherwise the switch is greyed
        // out and shows the stored state.
        if(biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            biometricsSW.setEnabled(true);
            biometricsSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    Utils.log("IS CHECKED: " +  isChecked);

                    if(isChecked) {
                        // The prompt only confirms the change; the new value reaches db only
                        // through saveSettings.
                        Runnable onAuthenticated = () -> {
                            Toast.makeText(getActivity(), "Biometrics Enabled!", Toast.LENGTH_LONG).show();
                        };

                        // The switch turns back without this listener, which would ask again.
                        Runnable onAuthenticationFailed = () -> {
                            biometricsSW.setOnCheckedChangeListener(null);
                            biometricsSW.setChecked(false);
                            biometricsSW.setOnCheckedChangeListener(this);
                        };

                        Utils.GetBiometricPrompt(getActivity(), currentFragment, onAuthenticated,
                                onAuthenticationFailed, "Use Password Instead");
                    } else {
                        Runnable onAuthenticated = () -> {
                            Toast.makeText(getActivity(), "Biometrics Disabled!", Toast.LENGTH_LONG).show();
                        };

                        // Mirrors the enable branch: a failed or cancelled check silently turns
                        // the switch back on.
                        Runnable onAuthenticationFailed = () -> {
                            biometricsSW.setOnCheckedChangeListener(null);
                            biometricsSW.setChecked(true);
                            biometricsSW.setOnCheckedChangeListener(this);
                        };

                        Utils.GetBiometricPrompt(getActivity(), currentFragment, onAuthenticated,
                                onAuthenticationFailed, "Cancel");
                    }
                }
            });
        } else {
            biometricsSW.setEnabled(false);
        }

        // Buttons
        Button saveButton = view.findViewById(R.id.save_settings_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
        Button cancelButton = view.findViewById(R.id.cancel_settings_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               cancelSettings();
            }
        });
        return view;
    }

    private void saveSettings() {
        Log.d(Enums.CONSOLE_TAG,"Trying to save settings");
        Utils.HideKeyboard(getActivity());
        // save setting data
        if (updatePassword == true ){
            // The text is stored as its md5 hash, the same form LoginFragment produces from typed
            // input before comparing.
            db.updateSetting(DBSettings.APP_PASSWORD_KEY,Utils.md5(mPasswordSetting.getText().toString()));
        }

        Switch biometricsSW = view.findViewById(R.id.use_biometrics_sw);

        // The switch state is written on every save, even when unchanged, so after the first save
        // the setting is no longer null.
        if(biometricsSW.isChecked()) {
            db.updateSetting(DBSettings.ENABLE_BIOMETRICS_KEY, DBSettings.ENABLE_BIOMETRICS_ENABLED);
        } else {
            db.updateSetting(DBSettings.ENABLE_BIOMETRICS_KEY, DBSettings.ENABLE_BIOMETRICS_DISABLED);
        }
        // re-direct to home page
        getActivity().getSupportFragmentManager().popBackStack();

    }

    private void cancelSettings() {
        Log.d(Enums.CONSOLE_TAG,"Trying to cancel settings");
        // Nothing is written; unsaved password or switch changes are dropped along with this view.
        Utils.HideKeyboard(getActivity());
        // re-direct to home page
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
