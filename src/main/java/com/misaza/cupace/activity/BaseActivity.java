package com.misaza.cupace.activity;

import android.content.Context;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.misaza.cupace.util.LocaleWrapper;

/**
 * Base of the app's screens: they show the app's locale.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    /** Fills the screen with the image at uri, for the screens that only show one. */
    protected ImageView showImage(Uri uri) {
        ImageView imageView = new ImageView(this);
        imageView.setImageURI(uri);
        setContentView(imageView);
        return imageView;
    }
}
