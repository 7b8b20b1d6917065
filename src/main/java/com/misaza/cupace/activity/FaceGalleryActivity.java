/*
 * Lists PNG cut-outs from a directory on external storage in a grid, newest first. The list is
 * rebuilt on every resume, so files saved elsewhere show up on return. The saved scroll state is
 * then restored. Grid clicks go to FaceGalleryItemClickListener, which stores that state in
 * gridState and may show the interstitial that is loaded in onCreate and reloaded by
 * FaceGalleryAdListener after each close.
 */
package com.misaza.cupace.activity;

import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cutpaste.makeup.photo.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.misaza.cupace.adapter.CutoutGridAdapter;
import com.misaza.cupace.model.FaceItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FaceGalleryActivity extends BaseActivity {
    private CutoutGridAdapter adapter;
    /**
     * Package-private, together with gridState and interstitialAd, because the listener classes
     * read and write them directly.
     */
    GridView gridView;
    private TextView emptyView;

    Parcelable gridState;
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_gallery);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_activity_face_gallery);
        }

        gridView = findViewById(R.id.gridView);
        emptyView = findViewById(R.id.textViewNoFaceGallery);
        gridView.setOnItemClickListener(new FaceGalleryItemClickListener(this));

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdListener(new FaceGalleryAdListener(this));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A new adapter on each resume picks up added or deleted files. The grid state saved on
        // the last item click is reapplied afterwards so the scroll position survives the rebuild.
        adapter = new CutoutGridAdapter(this, R.layout.grid_item_layout, loadFaceList());
        gridView.setAdapter(adapter);

        //restore saved grid state
        if (gridState != null) {
            gridView.onRestoreInstanceState(gridState);
        }
    }

    /**
     * The directory name comes from a string resource under the external storage root. The method
     * also shows or hides the empty-state text as a side effect.
     */
    private ArrayList<FaceItem> loadFaceList() {
        ArrayList<FaceItem> items = new ArrayList<>();
        final File dir = new File(
                Environment.getExternalStorageDirectory(),
                getString(R.string.cut_directory));

        String[] filenames = null;
        if (dir.exists()) {
            filenames = dir.list();
            // File.list returns null when the path is not a directory or cannot be read; an empty
            // array lets the sort and loop run harmlessly.
            if (filenames == null) filenames = new String[0];

            //sort file by last modified date
            Arrays.sort(filenames, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    File f1 = new File(dir.getPath()+ "/" + o1);
                    File f2 = new File(dir.getPath()+ "/" + o2);
                    return f1.lastModified() > f2.lastModified() ? 1 :
                            (f1.lastModified() < f2.lastModified()) ? -1 : 0;
                }
            });

            for (int i = filenames.length - 1; i >= 0; i--) {
                // Keeps any name containing ".png" anywhere. The title number is the index in the
                // sorted array, so the newest file gets the highest number and numbers skip where
                // non-PNG names sit.
                if(filenames[i].contains(".png")) {
                    items.add(new  FaceItem( dir.getPath() + "/" + filenames[i], getString(R.string.face) + "#" + i));
                }
           }
        }

        // Shown when no .png file was found or the directory does not exist, else hidden again.
        if (items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        return items;
    }
}
