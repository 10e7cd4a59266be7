/*
 * Keys and values for settings-table rows, all stored as strings.
 */
package com.evrodex.driverlicence;

public interface DBSettings {
    String APP_PASSWORD_KEY = "app_password";
    String ENABLE_BIOMETRICS_KEY = "EnableBiometrics";
    String ENABLE_BIOMETRICS_ENABLED = "YES";
    String ENABLE_BIOMETRICS_DISABLED = "NO";
}
