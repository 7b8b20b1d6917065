package com.misaza.cupace.activity;

import android.os.Bundle;

/**
 * Shows a saved cutout, extra "imageURI", for further editing; the final cut dialog hides the
 * button that opens it.
 */
public class AdvanceEditActivity2 extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showImage(String.valueOf(getIntent().getParcelableExtra("imageURI")));
    }
}
