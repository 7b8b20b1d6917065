/*
 * Hosts the paste editor. It takes a base image URI from a share intent or from an "imageURI"
 * extra, decodes it with Glide into a PasteLayerView placed in the container, and keeps the add
 * and save buttons disabled until that first bitmap arrives. The face, sticker and filter panels
 * are switched through shared boolean flags, so at most one is shown at a time. The face grid is
 * rebuilt from PNG cutouts on each resume. Picked photos and edited text come back through
 * onActivityResult as new layers, and the seek bars send brightness, contrast and saturation to
 * the editor while a label temporarily replaces the filter panel.
 */
package com.misaza.cupace.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cutpaste.makeup.photo.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.misaza.cupace.adapter.CutoutGridAdapter;
import com.misaza.cupace.config.AdConfig;
import com.misaza.cupace.config.AppConfig;
import com.misaza.cupace.model.FaceItem;
import com.misaza.cupace.model.TextLayerItem;
import com.misaza.cupace.customview.ErrorLogger;
import com.misaza.cupace.customview.PasteLayerView;
import com.misaza.cupace.util.PhotoHelper;
import com.xw.repo.BubbleSeekBar;

import emojicon.emoji.EmojiconItem;
import emojicon.listener.OnEmojiconClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class PasteFaceNewActivity extends BaseActivity
        implements View.OnClickListener, BubbleSeekBar.OnProgressChangedListener, OnEmojiconClickListener {
    /**
     * Base image URI. It is read again by the path-decoding fallback in uriTarget and forwarded to
     * AddTextActivity.
     */
    public Uri imageUri;
    InterstitialAd interstitialAd;
    private ProgressBar progressBar;
    private Button saveButton;
    private RelativeLayout editorContainer, facePanel, stickerPanel, textPanel, filterPanel;
    private TextView noFaceText;
    private CutoutGridAdapter gridAdapter;
    private ArrayList<FaceItem> faceItems;
    /**
     * The three panel flags record which panel togglePanel last opened. busy stays true from the
     * start of the base image load until showLoadedBitmap, and onBackPressed ignores back while it
     * is set. askBeforeLeave comes from the "ask_before_leave" preference and defaults to true.
     */
    private boolean facePanelOpen, stickerPanelOpen, filterPanelOpen, askBeforeLeave, busy;
    private GridView gridView;
    private View toastLayout;
    private TextView toastText;
    private SharedPreferences preferences;
    public BubbleSeekBar brightnessBar, contrastBar, saturationBar;

    /**
     * Display size in pixels. It is the decode size in low-memory mode and the basis for the
     * halved size of photo layers.
     */
    public int screenWidth, screenHeight;
    private PasteLayerView editorView;
    private ImageButton addFaceButton,
            addPhotoButton,
            addStickerButton,
            addFilterButton,
            addTextButton,
            editButton,
            copyButton,
            flipButton,
            deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_paste_face);
        if (AdConfig.isProduction())
            getString(R.string.banner_paste_editor_unit_id);
        else getString(R.string.tester_banner_paste_editor_unit_id);
        if (!AdConfig.isProduction())
            getString(R.string.tester_interstitial_paste_editor_unit_id);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdListener(new PasteFaceAdListener(this));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        preferences = PreferenceManager.getDefaultSharedPreferences(PasteFaceNewActivity.this);
        // With the preference missing, leaving the editor asks for confirmation.
        askBeforeLeave = preferences.getBoolean("ask_before_leave", true);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        progressBar = findViewById(R.id.progressBarPasteFace);
        editorContainer = findViewById(R.id.relativeLayoutPasteFaceView);
        brightnessBar = findViewById(R.id.sbBrightness);
        contrastBar = findViewById(R.id.sbContrast);
        saturationBar = findViewById(R.id.sbSaturation);

        addFaceButton = findViewById(R.id.optionAddFaceButton);
        addPhotoButton = findViewById(R.id.optionAddPhotoButton);
        addStickerButton = findViewById(R.id.optionAddStickerButton);
        addTextButton = findViewById(R.id.optionAddTextButton);
        deleteButton = findViewById(R.id.optionDeleteTopButton);
        editButton = findViewById(R.id.optionEditTopButton);
        copyButton = findViewById(R.id.optionCopyTopButton);
        flipButton = findViewById(R.id.optionFlipHorizontalTopButton);
        addFilterButton = findViewById(R.id.optionAddFilterTopButton);
        facePanel = findViewById(R.id.windowAddFaceView);
        stickerPanel = findViewById(R.id.windowAddStickerView);
        textPanel = findViewById(R.id.windowAddTextView);
        filterPanel = findViewById(R.id.windowAddFilterView);
        noFaceText = findViewById(R.id.textViewNoFace);
        saveButton = findViewById(R.id.buttonPasteSave);

        toastLayout = findViewById(R.id.toastFilterChange);
        toastText = findViewById(R.id.textViewToastFilterChange);

        addFaceButton.setOnClickListener(this);
        addPhotoButton.setOnClickListener(this);
        addStickerButton.setOnClickListener(this);
        addTextButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        flipButton.setOnClickListener(this);
        addFilterButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Adding and saving stay off until showLoadedBitmap enables them. The delete, edit, copy,
        // flip and filter buttons are not disabled here.
        addFaceButton.setEnabled(false);
        addPhotoButton.setEnabled(false);
        addStickerButton.setEnabled(false);
        addTextButton.setEnabled(false);
        saveButton.setEnabled(false);
        // A long press on delete asks the editor to confirm clearing everything, while a normal
        // click removes only the selected layer.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                editorView.confirmClearAll();
                return true;
            }
        });
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A launch counts as a share only when the action is ACTION_SEND and the MIME type starts
        // with "image". The stream extra is then the source and AppConfig.launchedFromShare is
        // set; any other launch reads the "imageURI" extra.
        if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image")) {
            // Handle intents with image data ...
            imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            AppConfig.launchedFromShare = true;
        } else imageUri = getIntent().getParcelableExtra("imageURI");
        // Without a URI there is nothing to edit, so the activity shows a toast and closes.
        if (imageUri == null) {
            Toast.makeText(this, getString(R.string.failed_load_implicit_image), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The editor view is built in code to fill the container and stays invisible until
            // showLoadedBitmap reveals it.
            editorView = new PasteLayerView(this);
            editorView.setVisibility(View.INVISIBLE);
            editorContainer.addView(editorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            editorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideAllPanels();
                }
            });
            // busy until the base image is in
            busy = true;
            // after an earlier loading failure, limit the image to the screen size
            if (AppConfig.lowMemoryMode) {
                Glide
                        .with(this.getApplicationContext())
                        .load(imageUri)
                        .asBitmap()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .dontAnimate()
                        .override(screenWidth, screenHeight)
                        .into(uriTarget);
            } else {
                Glide
                        .with(this.getApplicationContext())
                        .load(imageUri)
                        .asBitmap()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .dontAnimate()
                        .into(uriTarget);
            }

            gridView = findViewById(R.id.gridView);
            // Tapping a grid cell passes that cutout's file path to the editor, which loads it as
            // a face.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    FaceItem faceItem = (FaceItem) parent.getItemAtPosition(position);
                    editorView.loadFaceFromFile(faceItem.getImagePath());
                }
            });

            brightnessBar.setOnProgressChangedListener(this);
            contrastBar.setOnProgressChangedListener(this);
            saturationBar.setOnProgressChangedListener(this);
            // The listener is called directly, so the face panel starts open through the same
            // togglePanel path a tap would take.
            addFaceButton.performClick();
        }
    }

    /**
     * BitmapFactory gives null for a file it cannot decode, and uriTarget checks for that null.
     */
    public Bitmap decodeBitmapFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Clearing all three flags as well as hiding the views means the next tap on any panel button
     * opens its panel rather than closing it.
     */
    public void hideAllPanels() {
        addFaceButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        facePanel.setVisibility(View.GONE);
        addStickerButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        stickerPanel.setVisibility(View.GONE);
        addFilterButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        filterPanel.setVisibility(View.GONE);
        facePanelOpen = false;
        stickerPanelOpen = false;
        filterPanelOpen = false;
    }

    /**
     * Keys are plain strings: "edit", "delete", "flip", "filter", "copy", or "all" for those five
     * together. Any other key changes nothing.
     */
    public void setOptionVisibility(String option, boolean show) {
        switch (option) {
            case "edit":
                if (show) editButton.setVisibility(View.VISIBLE);
                else editButton.setVisibility(View.GONE);
                break;
            case "delete":
                if (show) deleteButton.setVisibility(View.VISIBLE);
                else deleteButton.setVisibility(View.GONE);
                break;
            case "flip":
                if (show) flipButton.setVisibility(View.VISIBLE);
                else flipButton.setVisibility(View.GONE);
                break;
            case "filter":
                if (show) addFilterButton.setVisibility(View.VISIBLE);
                else addFilterButton.setVisibility(View.GONE);
                break;
            case "copy":
                if (show) copyButton.setVisibility(View.VISIBLE);
                else copyButton.setVisibility(View.GONE);
                break;
            case "all":
                if (show) {
                    editButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    copyButton.setVisibility(View.VISIBLE);
                    flipButton.setVisibility(View.VISIBLE);
                    addFilterButton.setVisibility(View.VISIBLE);
                } else {
                    editButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    copyButton.setVisibility(View.GONE);
                    flipButton.setVisibility(View.GONE);
                    addFilterButton.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // prepare faces list into grid
        gridAdapter = new CutoutGridAdapter(this, R.layout.grid_item_paste_layout, loadFaceList());
        gridView.setAdapter(gridAdapter);
    }

    /**
     * Lists the cutout directory under external storage, sorts the names oldest first by
     * modification time and walks them backwards, so the newest file comes first. Only names
     * containing ".png" become items, and the result is also stored in faceItems.
     */
    private ArrayList<FaceItem> loadFaceList() {
        ArrayList<FaceItem> faceItems = new ArrayList<>();
        // getting path and list of cutout into directory
        final File directory = new File(Environment.getExternalStorageDirectory(), getString(R.string.cut_directory));

        if (directory.exists()) {
            String[] listName = directory.list();
            if (listName == null) listName = new String[0];

            // The comparator orders names by their files' lastModified values, and equal times
            // compare as 0.
            Arrays.sort(listName, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    File f1 = new File(directory.getPath() + "/" + o1);
                    File f2 = new File(directory.getPath() + "/" + o2);
                    return f1.lastModified() > f2.lastModified() ? 1
                            : (f1.lastModified() < f2.lastModified() ? -1 : 0);
                }
            });
            // An existing but empty directory hides the grid and shows the no-face message.
            if (listName == null || listName.length == 0) {
                gridView.setVisibility(View.INVISIBLE);
                noFaceText.setVisibility(View.VISIBLE);
            }
            // The label keeps the sorted index. With three PNG files, the newest is listed first
            // as "Face#2" and the oldest last as "Face#0".
            for (int i = listName.length - 1; i >= 0; i--) {
                if (listName[i].contains(".png"))
                    faceItems.add(new FaceItem(
                            directory.getPath() + "/" + listName[i],
                            "Face#" + i));
            }
        }
        this.faceItems = faceItems;
        // Also covers a missing directory, or one whose names contain no ".png". Once there are
        // cutouts, the grid shows again.
        if (faceItems.size() == 0)
            noFaceText.setVisibility(View.VISIBLE);
        else {
            gridView.setVisibility(View.VISIBLE);
            noFaceText.setVisibility(View.GONE);
        }
        return faceItems;
    }

    @Override
    public void onClick(View v) {
        // Request code 1 is the gallery pick and 2 is the text editor; onActivityResult dispatches
        // on these.
        switch (v.getId()) {
            case R.id.buttonPasteSave:
                editorView.confirmSave();
                break;
            case R.id.optionAddFaceButton:
                togglePanel(addFaceButton, 1);
                break;

            case R.id.optionAddStickerButton:
                togglePanel(addStickerButton, 2);
                break;

            case R.id.optionAddTextButton:
                hideAllPanels();
                Intent i = new Intent(PasteFaceNewActivity.this, AddTextActivity.class);
                i.putExtra("imageURI", imageUri);
                // Type 0 asks for a new text. It is read back as editType in onActivityResult,
                // where 0 adds a layer and 1 updates one.
                i.putExtra("type", 0);
                startActivityForResult(i, 2);
                break;

            case R.id.optionAddFilterTopButton:
                togglePanel(addFilterButton, 3);
                break;

            case R.id.optionDeleteTopButton:
                editorView.removeSelectedLayer();
                break;

            case R.id.optionEditTopButton:
                editorView.openTextEditor();
                break;

            case R.id.optionCopyTopButton:
                editorView.duplicateSelectedLayer();
                break;

            case R.id.optionFlipHorizontalTopButton:
                editorView.flipSelectedLayer();
                break;
            case R.id.optionAddPhotoButton:
                hideAllPanels();
                Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickIntent, 1);
                break;
        }
    }

    /**
     * Every panel is hidden and every button reset first, then only the requested panel's flag is
     * flipped, with 1 for faces, 2 for stickers and 3 for filters. Example: with faces open,
     * tapping stickers hides faces, clears facePanelOpen, turns stickerPanelOpen true and shows
     * stickers, while a second sticker tap closes it again.
     */
    private void togglePanel(ImageButton button, int type) {
        addFaceButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        facePanel.setVisibility(View.GONE);
        addStickerButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        stickerPanel.setVisibility(View.GONE);
        addFilterButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        filterPanel.setVisibility(View.GONE);

        // The button is marked pressed up front, and the branch below resets it when the toggle
        // closes the panel.
        button.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));
        if (type == 1) {
            facePanelOpen = !facePanelOpen;
            stickerPanelOpen = false;
            filterPanelOpen = false;
            if (facePanelOpen) {
                facePanel.setVisibility(View.VISIBLE);
                button.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));
            } else {
                facePanel.setVisibility(View.GONE);
                button.setBackground(getResources().getDrawable(R.drawable.round_button));
            }
        } else if (type == 2) {
            stickerPanelOpen = !stickerPanelOpen;
            facePanelOpen = false;
            filterPanelOpen = false;
            if (stickerPanelOpen) {
                stickerPanel.setVisibility(View.VISIBLE);
                button.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));
            } else {
                stickerPanel.setVisibility(View.GONE);
                button.setBackground(getResources().getDrawable(R.drawable.round_button));
            }
        } else if (type == 3) {
            filterPanelOpen = !filterPanelOpen;
            facePanelOpen = false;
            stickerPanelOpen = false;
            if (filterPanelOpen) {
                filterPanel.setVisibility(View.VISIBLE);
                button.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));
                // The editor refreshes the adjustment bars each time the filter panel opens.
                editorView.updateAdjustmentBars();
            } else {
                filterPanel.setVisibility(View.GONE);
                button.setBackground(getResources().getDrawable(R.drawable.round_button));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results or a missing Intent are ignored, so nothing changes in the editor.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 1) {
                Uri selectedImageUri = data.getData();
                loadImageFromUri(selectedImageUri);

            } else if (requestCode == 2) {
                // Missing extras fall back to type 0, left alignment, white colors and a stroke
                // width of 0.
                int editType = data.getIntExtra("type", 0);
                String content = data.getStringExtra("text");
                int alignment = data.getIntExtra("textAlign", Gravity.LEFT);
                String typeface = data.getStringExtra("textFont");
                // White when the editor returns no color.
                int textColor = data.getIntExtra("textColor", Color.WHITE);
                int borderColor = data.getIntExtra("borderColor", Color.WHITE);
                float strokeWidth = data.getFloatExtra("strokeWidth", 0f);

                TextLayerItem textItem = new TextLayerItem(this,
                        content,
                        alignment,
                        typeface,
                        textColor,
                        borderColor,
                        strokeWidth);
                // An editType of 0 adds a layer and 1 replaces the edited one. Any other value
                // drops the text.
                if (editType == 0) editorView.addTextLayer(textItem);
                else if (editType == 1) editorView.updateTextLayer(textItem);
            }
        }
    }

    private void applyBitmapToEditor(Bitmap bitmap) {
        editorView.addBitmapLayer(bitmap);
    }

    /**
     * Sets the base image, then clears busy and enables the controls that onCreate disabled.
     * Called from both the Glide success path and the file fallback.
     */
    private void showLoadedBitmap(Bitmap bitmap) {
        editorView.setImageBitmap(bitmap);
        busy = false;
        addFaceButton.setEnabled(true);
        addPhotoButton.setEnabled(true);
        addStickerButton.setEnabled(true);
        addTextButton.setEnabled(true);
        saveButton.setEnabled(true);
        editorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

    }

    private void loadImageFromUri(Uri imageUri) {
        loadImageWithGlide(imageUri);
    }

    /**
     * Photo layers are decoded at half the screen size when both sides are below 3000 pixels,
     * otherwise at 1000 by 1000. For example, 1080x1920 gives 540x960 and 3200x1800 gives
     * 1000x1000. The result goes to bitmapTarget, which adds a layer rather than replacing the
     * base.
     */
    private void loadImageWithGlide(Uri imageUri) {
        Glide
                .with(this.getApplicationContext())
                .load(imageUri)
                .asBitmap()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .override(screenWidth < 3000 && screenHeight < 3000 ? screenWidth / 2 : 1000,
                        screenWidth < 3000 && screenHeight < 3000 ? screenHeight / 2 : 1000)
                .into(bitmapTarget);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the base image loads. An open panel is closed first, and only
        // then does back leave, with or without the dialog depending on askBeforeLeave.
        if (!busy) {
            if (stickerPanelOpen || facePanelOpen || filterPanelOpen) {
                hideAllPanels();
            } else {
                if (!askBeforeLeave)
                    super.onBackPressed();
                else confirmExit();
            }
        }
    }

    /**
     * Yes finishes the activity and No only dismisses the dialog. The dialog is also cancelable,
     * so back or an outside tap dismisses it.
     */
    private void confirmExit() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confrim_back_main_menu))
                .setPositiveButton(getString(R.string.dialog_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.dialog_no), dialogClickListener).show()
                .setCancelable(true);
    }

    /**
     * Receives photo-layer decodes. A failure is logged and toasted, but the editor stays open
     * with its existing layers.
     */
    SimpleTarget bitmapTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);
            e.printStackTrace();
            ErrorLogger.log("failed load photo layer paste using glide", e);
            Toast.makeText(PasteFaceNewActivity.this, getResources().getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
            try {
                // The editor gets its own mutable copy of the bitmap. If the copy runs out of
                // memory, Glide's memory is trimmed, a toast is shown and no layer is added.
                applyBitmapToEditor(bitmap.copy(bitmap.getConfig(), true));
            } catch (OutOfMemoryError ome) {
                ome.printStackTrace();
                Glide.with(getApplicationContext()).onLowMemory();
                Toast.makeText(getApplicationContext(), getString(R.string.error_load_image), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Receives the base image decode, where any unrecoverable failure closes the activity.
     */
    SimpleTarget uriTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);
            e.printStackTrace();
            try {
                // Falls back to decoding the file path directly before giving up. A file that
                // cannot be decoded gives null, which fails like the rest.
                Bitmap bitmap = decodeBitmapFile(PhotoHelper.getPathFromUri(PasteFaceNewActivity.this, imageUri));
                // A null decode is turned into an exception so it reaches the same error path as a
                // bad path lookup.
                if (bitmap == null) throw new IllegalArgumentException("cannot decode " + imageUri);
                showLoadedBitmap(bitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(PasteFaceNewActivity.this, getResources().getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
                Glide.with(getApplicationContext()).onLowMemory();
                // The flag makes the next opening of this editor take the screen-sized decode
                // branch in onCreate.
                AppConfig.lowMemoryMode = true;
                finish();
            }
        }

        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
            try {
                // A mutable copy becomes the base image. Running out of memory here also sets
                // lowMemoryMode and closes the editor.
                showLoadedBitmap(bitmap.copy(bitmap.getConfig(), true));
            } catch (OutOfMemoryError ome) {
                ome.printStackTrace();
                Glide.with(getApplicationContext()).onLowMemory();
                AppConfig.lowMemoryMode = true;
                Toast.makeText(getApplicationContext(), getString(R.string.error_load_image), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Glide requests here were made with the application context, so that manager is told
        // about the destroy before teardown.
        Glide.with(this.getApplicationContext()).onDestroy();
        super.onDestroy();
    }

    @Override
    public void onEmojiconClicked(EmojiconItem emojicon) {
        // Each chosen emoji is handed to the editor as a new layer.
        editorView.addEmojiconLayer(emojicon);
    }

    @Override
    public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
        // The label shows the integer progress, while the float value goes to the editor setter
        // for the last touched bitmap.
        switch (bubbleSeekBar.getId()) {
            case R.id.sbBrightness:
                showToastText(getString(R.string.brightness) + " " + String.valueOf(progress));
                editorView.setLastTouchedBitmapBrightness(progressFloat);
                break;
            case R.id.sbContrast:
                showToastText(getString(R.string.contrast) + " " + String.valueOf(progress));
                editorView.setLastTouchedBitmapContrast(progressFloat);
                break;
            case R.id.sbSaturation:
                showToastText(getString(R.string.saturation) + " " + String.valueOf(progress));
                editorView.setLastTouchedBitmapSaturation(progressFloat);
                break;
        }
    }

    @Override
    public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
        // The label is removed once the finger lifts.
        hideToastText();
    }

    @Override
    public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
        // Also removes the label when the seek bar interaction finishes.
        hideToastText();
    }

    private void showToastText(String info) {
        toastText.setText(info);
        // The filter panel is made INVISIBLE rather than GONE, so hideToastText can tell it was
        // hidden by the label.
        if (filterPanel.getVisibility() == View.VISIBLE) filterPanel.setVisibility(View.INVISIBLE);
        if (toastLayout.getVisibility() != View.VISIBLE) toastLayout.setVisibility(View.VISIBLE);
    }

    public void hideToastText() {
        toastText.setText("");
        toastLayout.setVisibility(View.GONE);
        // Only a panel hidden by showToastText is restored. A panel already GONE stays closed.
        if (filterPanel.getVisibility() == View.INVISIBLE) filterPanel.setVisibility(View.VISIBLE);
    }
}
