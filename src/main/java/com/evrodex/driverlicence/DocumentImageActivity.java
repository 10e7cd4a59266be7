/*
 * Shows one document image full screen, with the action bar hidden, in a zoomable view. The file
 * path comes from the IMAGE_PATH extra that DocumentFragment sets.
 */
package com.evrodex.driverlicence;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class DocumentImageActivity extends AppCompatActivity {
    public static final String IMAGE_PATH = "image_path";

    ActionBar actionBar;

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.document_image_fragment);

        actionBar = getSupportActionBar();
        actionBar.hide();

        // The bitmap comes from Utils.rotateImage, as in DocumentFragment.showImage, but here it
        // is not rescaled to the screen.
        Bitmap bitmap = Utils.rotateImage(getIntent().getExtras().getString(IMAGE_PATH));
        ZoomableImageView zoomableImageView = findViewById(R.id.document_image_imageView);
        zoomableImageView.setImageBitmap(bitmap);

    }
}
