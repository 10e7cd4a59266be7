/*
 * Requires a password, and optionally a biometric check, before the document list is shown. The
 * stored setting is an md5 hex string, so typed text is hashed with Utils.md5 before the
 * comparison. When the stored value equals the hash of empty text, the password field is hidden
 * and the button alone logs in. If the biometrics setting is enabled, a prompt opens as soon as
 * the view is built, and success takes the same onAuthenticated path as a correct password.
 */
package com.evrodex.driverlicence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class LoginFragment extends Fragment{
    private DBHelper db = DBHelper.get(getActivity());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched again once the fragment is attached to its activity, so the biometrics lookup in
        // onCreateView goes through this instance.
        db = DBHelper.get(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_fragment, container, false);
        EditText passwordField = v.findViewById(R.id.password_editText);
        ImageButton loginButton = v.findViewById(R.id.login_button);

        if(getExistingPassword().equals(Utils.md5(""))){
            v.findViewById(R.id.no_password_textView).setVisibility(View.VISIBLE);
            v.findViewById(R.id.password_textView).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.password_editText).setVisibility(View.INVISIBLE);
        }

        // The keyboard is forced open only when the field took focus and the password label is
        // still visible, that is, when a password has been set.
        if (passwordField.requestFocus() && v.findViewById(R.id.password_textView).getVisibility() == View.VISIBLE) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkPassword(Utils.md5(passwordField.getText().toString()))) {
                    Utils.HideKeyboard(getActivity());
                    onAuthenticated();
                } else {
                    Toast.makeText(getActivity(), "Password is incorrect", Toast.LENGTH_LONG).show();
                }
            }
        });

        // check if biometrics are enabled
        if(db.getSetting(DBSettings.ENABLE_BIOMETRICS_KEY) != null
                && db.getSetting(DBSettings.ENABLE_BIOMETRICS_KEY).equals(DBSettings.ENABLE_BIOMETRICS_ENABLED)) {
            Runnable onAuthenticated = () -> {
                onAuthenticated();
            };

            // Failure does nothing, which leaves the password form on screen as the fallback.
            Runnable onAuthenticationFailed = () -> {};

            Utils.GetBiometricPrompt(getActivity(), this, onAuthenticated,
                    onAuthenticationFailed, "Use Password");
        }
        return v;
    }

    private void onAuthenticated() {
        // The swap is not added to the back stack, so pressing Back from the document list cannot
        // return to this login screen.
        Utils.log("User Authenticated");
        ((MainActivity)getActivity()).showFragment(R.id.activityFragment,new DocumentListFragment(),false);
    }

    private boolean checkPassword(String password) {
        if(password.equals(getExistingPassword())) {
            return true;
        }
        return false;
    }
    private String getExistingPassword() {
       return  ((MainActivity)getActivity()).db.getSetting(DBSettings.APP_PASSWORD_KEY);
    }
}
