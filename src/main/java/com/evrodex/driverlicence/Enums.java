/*
 * Holds the shared log tag and an image-capture request code.
 */
package com.evrodex.driverlicence;

public interface Enums {
    String CONSOLE_TAG = "DriversLicenseCustom";
    // request code for intents with expected return values
    int REQUEST_IMAGE_CAPTURE_CODE = 1;
}
