/*
 * Start screen whose three buttons share one click handler: two open the system image picker with
 * different request codes, the third opens FaceGalleryActivity. The picker's answer arrives in
 * onActivityResult, which forwards the picked content Uri as extra "imageURI" to CutFaceActivity
 * or PasteFaceNewActivity according to the request code. On creation it also asks for write access
 * to external storage while that is not granted.
 */
package com.misaza.cupace.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.cutpaste.makeup.photo.R;

/**
 * The start: cut a face from a picked photo, paste onto a picked photo, or open the gallery of
 * saved cutouts.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes that tell onActivityResult which screen gets the picked photo.
     */
    private static final int PICK_FOR_CUT = 1, PICK_FOR_PASTE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.buttonCutFace).setOnClickListener(this);
        findViewById(R.id.buttonPasteFace).setOnClickListener(this);
        findViewById(R.id.buttonFaceGallery).setOnClickListener(this);
        // cutouts and pasted photos are written to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Asked on every creation until granted; the screen does not wait for the answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonCutFace:
                pickPhoto(PICK_FOR_CUT);
                break;
            case R.id.buttonPasteFace:
                pickPhoto(PICK_FOR_PASTE);
                break;
            case R.id.buttonFaceGallery:
                startActivity(new Intent(this, FaceGalleryActivity.class));
                break;
        }
    }

    private void pickPhoto(int requestCode) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a Uri, starts nothing.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Any request code other than PICK_FOR_CUT, PICK_FOR_PASTE included, leads to the
            // paste screen.
            Intent intent = new Intent(this, requestCode == PICK_FOR_CUT ? CutFaceActivity.class : PasteFaceNewActivity.class);
            intent.putExtra("imageURI", data.getData());
            startActivity(intent);
        }
    }
}
