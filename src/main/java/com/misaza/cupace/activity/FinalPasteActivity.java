/*
 * Shows one image whose Parcelable extra "finalURI" is converted with String.valueOf before
 * loading.
 */
package com.misaza.cupace.activity;

import android.os.Bundle;

/**
 * Shows the saved paste result, extra "finalURI".
 */
public class FinalPasteActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showImage(String.valueOf(getIntent().getParcelableExtra("finalURI")));
    }
}
