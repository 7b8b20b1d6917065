package com.misaza.cupace.activity;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * One saved cutout: extra "image" is its file, extra "title" its title.
 */
public class FaceGalleryDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        showImage(Uri.fromFile(new File(getIntent().getStringExtra("image"))));
    }
}
