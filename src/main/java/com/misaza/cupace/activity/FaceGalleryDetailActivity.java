/*
 * Sets the screen title from extra "title" and shows extra "image", a path string, through
 * showImage.
 */
package com.misaza.cupace.activity;

import android.os.Bundle;

/**
 * One saved cutout: extra "image" is its file, extra "title" its title.
 */
public class FaceGalleryDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        showImage(getIntent().getStringExtra("image"));
    }
}
