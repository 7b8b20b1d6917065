/*
 * ArrayAdapter over FaceItem objects: the layout id given at construction goes to the superclass
 * and is kept for inflating items, and each item's image file is loaded through Glide.
 */
package com.misaza.cupace.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cutpaste.makeup.photo.R;
import com.misaza.cupace.model.FaceItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of saved cutouts: each item shows the cutout's image, and its title where the item layout
 * has a title view.
 */
public class CutoutGridAdapter extends ArrayAdapter<FaceItem> {
    private final int layoutResourceId;

    public CutoutGridAdapter(Context context, int layoutResourceId, ArrayList<FaceItem> items) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are; title and image are set again on every call so no
        // earlier item's content stays.
        View item = convertView;
        if (item == null) {
            item = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        FaceItem face = getItem(position);
        TextView title = item.findViewById(R.id.textViewFaceTitle);
        if (title != null) {
            title.setText(face.getTitle());
        }
        ImageView image = item.findViewById(R.id.imageViewFace);
        // Loading from a File asks Glide for the image on disk; every layout used must contain
        // R.id.imageViewFace.
        Glide.with(getContext()).load(new File(face.getImagePath())).into(image);
        return item;
    }
}
