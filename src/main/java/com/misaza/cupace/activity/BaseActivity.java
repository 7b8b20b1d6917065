/*
 * Common superclass for the screens: every context it attaches goes through LocaleWrapper.wrap,
 * and showImage gives subclasses a one-view screen loaded by Glide.
 */
package com.misaza.cupace.activity;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.misaza.cupace.util.LocaleWrapper;

/**
 * Base of the app's screens: they show the app's locale.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping before any resources are read makes layouts and strings resolve in the app's
        // locale.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    /** Fills the screen with one image: a file path, or a file or content Uri as text. */
    protected void showImage(String image) {
        ImageView imageView = new ImageView(this);
        setContentView(imageView);
        Glide.with(this).load(image).into(imageView);
    }
}
