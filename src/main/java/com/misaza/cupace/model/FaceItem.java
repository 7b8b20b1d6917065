/*
 * Immutable pair of a cutout's file path and display title, read by CutoutGridAdapter.
 */
package com.misaza.cupace.model;

/**
 * A saved cutout: its PNG file and the title the grids show.
 */
public class FaceItem {
    private final String imagePath;
    private final String title;

    public FaceItem(String imagePath, String title) {
        this.imagePath = imagePath;
        this.title = title;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getTitle() {
        return title;
    }
}
