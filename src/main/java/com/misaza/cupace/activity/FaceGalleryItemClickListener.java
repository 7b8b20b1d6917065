/*
 * Opens FaceGalleryDetailActivity for the tapped grid item, passing its title and image path as
 * the "title" and "image" extras. The gallery's interstitial is shown on top only if one has
 * finished loading.
 */
package com.misaza.cupace.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.misaza.cupace.model.FaceItem;

class FaceGalleryItemClickListener implements AdapterView.OnItemClickListener{
    final FaceGalleryActivity activity;
    FaceGalleryItemClickListener(
            FaceGalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        FaceItem item = (FaceItem) parent.getItemAtPosition(position);

        //go to detail activity
        Intent intent = new Intent(activity, FaceGalleryDetailActivity.class);
        intent.putExtra("title", item.getTitle());
        intent.putExtra("image", item.getImagePath());
        // Saved before leaving so the gallery's onResume can restore the scroll position after it
        // rebuilds the grid.
        activity.gridState = activity.gridView.onSaveInstanceState();
        activity.startActivity(intent);

        if (activity.interstitialAd.isLoaded()) {
            activity.interstitialAd.show();
        }
    }
}
