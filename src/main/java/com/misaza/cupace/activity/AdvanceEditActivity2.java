/*
 * Shows one image full screen; the Parcelable extra "imageURI" is turned into text with
 * String.valueOf, which gives "null" when the extra is absent.
 */
package com.misaza.cupace.activity;

import android.os.Bundle;

/**
 * Shows a saved cutout, extra "imageURI" (its plain path); the final cut dialog hides the button
 * that opens this screen.
 */
public class AdvanceEditActivity2 extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showImage(String.valueOf(getIntent().getParcelableExtra("imageURI")));
    }
}
