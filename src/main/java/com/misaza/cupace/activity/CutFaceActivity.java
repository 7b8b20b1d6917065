/*
 * Takes an image Uri from a share intent or from an "imageURI" extra, decodes it at screen size
 * with Glide, and, once the bitmap arrives, places a CutFaceView over the content layout where the
 * user traces the area to cut out. Every control starts disabled and is enabled only in
 * showCutView, because their handlers call into cutView, which does not exist before then. The
 * buttons set the view's mode field to cut or zoom, clear or undo the cut, or close the path. A
 * help chain of tap-target highlights and GIF dialogs walks through the controls in a fixed order,
 * each step started from the previous one. The tutorialActive flag makes back presses do nothing
 * until the chain ends. If Glide fails, the file behind the Uri is decoded directly with
 * BitmapFactory before the activity gives up.
 */
package com.misaza.cupace.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cutpaste.makeup.photo.R;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.misaza.cupace.config.AdConfig;
import com.misaza.cupace.config.AppConfig;
import com.misaza.cupace.customview.CutFaceView;
import com.misaza.cupace.customview.ErrorLogger;
import com.misaza.cupace.util.PhotoHelper;

import pl.droidsonroids.gif.GifImageView;

public class CutFaceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Null until showCutView runs; each handler that dereferences it is on a control that stays
     * disabled until then.
     */
    private CutFaceView cutView;
    /**
     * Package-private so CutFaceAdListener can request a new banner on the same view.
     */
    AdView adView;
    /**
     * Source picture; used for the Glide load, handed to CutFaceView, and turned into a file path
     * for the fallback decode.
     */
    private Uri imageUri;
    /**
     * Display size in pixels, read once in onCreate; it is Glide's target size and the base for
     * sizing the tutorial dialogs.
     */
    private int screenWidth, screenHeight;
    /**
     * The values of cutView.mode.
     */
    public static int MODE_CUT = 0, MODE_ZOOM = 1;

    /**
     * All of these are looked up in onCreate and stay disabled until the bitmap has loaded.
     */
    private FloatingActionButton cutFab;
    private ImageButton refreshButton, cutButton, zoomButton, undoButton, helpButton;
    private TextView modeTextView;
    private Button saveButton;
    private RelativeLayout contentLayout;
    private ProgressBar progressBar;

    private SharedPreferences preferences;
    /**
     * askBeforeLeave comes from the "ask_before_leave" preference and defaults to true.
     * tutorialActive is set when help starts and cleared only when the last tutorial target is
     * dismissed.
     */
    private boolean askBeforeLeave, tutorialActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_face);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        RelativeLayout adBannerContent = findViewById(R.id.relativeLayoutAdContent);

        if (!AdConfig.isAdEnabled()) {
            getString(R.string.tester_banner_cut_editor_unit_id);
        }
        if (AdConfig.isAdEnabled()) {
        }
        // The banner view is built in code and added to the ad container; its listener asks for a
        // new ad each time one is closed.
        adView = new AdView(this);
        adView.setAdListener(new CutFaceAdListener(this));
        adBannerContent.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());

        contentLayout = findViewById(R.id.relativeLayoutContent);

        //choose real uri that received from intent
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        //save if get image event from share intent
        if (Intent.ACTION_SEND.equals(action) && type != null &&
                type.startsWith("image")) {
            // For a share intent, only MIME types starting with "image" are taken from
            // EXTRA_STREAM, and AppConfig records that the launch came from a share.
            imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            AppConfig.launchedFromShare = true;
        } else {
            // Any other launch, including a share of a non-image type, reads the Uri the caller
            // put under "imageURI".
            imageUri = getIntent().getParcelableExtra("imageURI");
        }

        // Without a Uri there is nothing to cut, so the activity shows a message and finishes
        // before any view or listener is set up.
        if (imageUri == null) {
            Toast.makeText(this, getString(R.string.failed_load_implicit_image), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            askBeforeLeave = preferences.getBoolean("ask_before_leave", true);

            // Pixel size of the default display; on a 1080 by 1920 screen, for example, Glide is
            // asked for 1080 by 1920.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;

            cutFab = findViewById(R.id.fabCut);
            cutFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cutView.closePath();
                }
            });

            modeTextView = findViewById(R.id.textViewMode);
            refreshButton = findViewById(R.id.optionRefreshButton);
            cutButton = findViewById(R.id.optionCutButton);
            zoomButton = findViewById(R.id.optionZoomButton);
            undoButton = findViewById(R.id.optionUndoButton);
            progressBar = findViewById(R.id.progressBarPasteFace);
            saveButton = findViewById(R.id.buttonCutSave);
            helpButton = findViewById(R.id.ibHelp);

            // Kept off until showCutView, since pressing any of them now would reach a null
            // cutView.
            refreshButton.setEnabled(false);
            cutButton.setEnabled(false);
            zoomButton.setEnabled(false);
            undoButton.setEnabled(false);
            cutFab.setEnabled(false);
            saveButton.setEnabled(false);
            helpButton.setEnabled(false);
            modeTextView.setEnabled(false);

            refreshButton.setOnClickListener(this);
            cutButton.setOnClickListener(this);
            zoomButton.setOnClickListener(this);
            undoButton.setOnClickListener(this);
            saveButton.setOnClickListener(this);
            modeTextView.setOnClickListener(this);
            helpButton.setOnClickListener(this);

            // The load is asynchronous; showCutView runs later from imageTarget's callback, or the
            // activity finishes if both decode paths fail.
            startLoadingImage(imageUri);
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onClick(View view) {
        // The save button does the same as the floating button: both ask the view to close its
        // path.
        switch (view.getId()) {
            case R.id.buttonCutSave:
                cutView.closePath();
                break;
            case R.id.optionCutButton:
                setMode(MODE_CUT);
                break;
            case R.id.optionRefreshButton:
                cutView.clearCut();
                break;
            case R.id.optionUndoButton:
                cutView.undo();
                break;
            case R.id.optionZoomButton:
                setMode(MODE_ZOOM);
                break;
            case R.id.textViewMode:
                // Toggles between the two modes.
                if (cutView.mode == MODE_CUT) {
                    setMode(MODE_ZOOM);
                } else {
                    setMode(MODE_CUT);
                }
                break;
            case R.id.ibHelp:
                showHelpTutorial();
                break;
        }
    }

    //finish activity with return result
    public void finishWithResult(int resultCode) {
        // The code reaches the activity that started this one for a result; finish follows at once
        // so nothing else runs on this screen.
        setResult(resultCode);
        finish();
    }

    /**
     * Resets both mode buttons to the normal background, then gives the pressed look to cut when
     * mode is MODE_CUT and to zoom for any other value. For MODE_CUT or MODE_ZOOM it also writes
     * the mode into cutView and updates the label. A value that is neither still highlights the
     * zoom button but leaves the view's mode and the label as they were.
     */
    public void setMode(int mode) {
        cutButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        zoomButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        if (mode == MODE_CUT) {
            cutButton.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));
        } else {
            zoomButton.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));
        }

        if (mode == MODE_CUT) {
            cutView.mode = MODE_CUT;
            // Only entering cut mode sets needsMagnifierRebuild on the view.
            cutView.needsMagnifierRebuild = true;
            modeTextView.setText(getResources().getString(R.string.cut_view_mode_cut));
        } else if (mode == MODE_ZOOM) {
            cutView.mode = MODE_ZOOM;
            modeTextView.setText(getResources().getString(R.string.cut_view_mode_zoom));
        }
    }

    //Load completed, start to show cutview on screen
    private void showCutView(Bitmap bitmap) {
        refreshButton.setEnabled(true);
        cutButton.setEnabled(true);
        zoomButton.setEnabled(true);
        undoButton.setEnabled(true);
        cutFab.setEnabled(true);
        saveButton.setEnabled(true);
        helpButton.setEnabled(true);
        modeTextView.setEnabled(true);
        progressBar.setVisibility(View.GONE);

        //setup cut view and add to content layout
        cutView = new CutFaceView(this, bitmap, imageUri);
        contentLayout.addView(cutView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


    }
    /**
     * First step of the help chain: zoom button, mode label in zoom mode, zoom GIF dialog, cut
     * button, mode label in cut mode, crop GIF dialog, undo button, save button. Each target click
     * or dialog OK starts the next step. The flag is set first so back presses are ignored for the
     * whole run.
     */
    private void showHelpTutorial() {
        tutorialActive = true;
        TapTarget toZoomButton = TapTarget.forView(zoomButton,
                getString(R.string.tutorial_cut_face_1_switch_to_zoom)).
                cancelable(false).
                outerCircleAlpha(0.9f).
                transparentTarget(true).
                titleTextDimen(R.dimen.tap_view_title_text_size).
                drawShadow(true).
                outerCircleColor(R.color.colorAccent).targetRadius(30);
        TapTargetView.showFor(this, toZoomButton, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
                // Presses the real zoom button so the view is already in zoom mode when the next
                // step points at the mode label.
                zoomButton.performClick();
                showZoomModeTutorial();
            }

            @Override
            public void onTargetLongClick(TapTargetView view) {
                super.onTargetLongClick(view);
            }

            // Dismissal alone does nothing here; the chain advances only through onTargetClick.
            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {

            }

        });
    }
    private void showZoomGuide () {
        showZoomGifDialog();
    }
    /**
     * Second step: highlights the mode label, and a tap on it opens the zoom GIF dialog.
     */
    private void showZoomModeTutorial () {
        TapTarget zoomModeTarget = TapTarget.forView(modeTextView,
                getString(R.string.tutorial_cut_face_2_in_zoom_mode)).
                cancelable(false).
                outerCircleAlpha(0.9f).
                transparentTarget(true).
                outerCircleColor(R.color.colorAccent).
                titleTextDimen(R.dimen.tap_view_title_text_size).
                drawShadow(true).
                targetRadius(70);

        TapTargetView.showFor(this, zoomModeTarget, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
                showZoomGuide();
            }

            @Override
            public void onTargetLongClick(TapTargetView view) {
                super.onTargetLongClick(view);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {

            }

        });
    }
    /**
     * Third step, reached from the OK button of the zoom GIF dialog.
     */
    private void showCutSwitchTutorial () {
        TapTarget cutModeTarget = TapTarget.forView(cutButton,
                getString(R.string.tutorial_cut_face_3_switch_to_cut)).
                cancelable(false).
                outerCircleAlpha(0.9f).
                transparentTarget(true).
                outerCircleColor(R.color.colorAccent).
                titleTextDimen(R.dimen.tap_view_title_text_size).
                drawShadow(true).targetRadius(30);
        TapTargetView.showFor(this, cutModeTarget, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
                // Presses the real cut button so the following step sees cut mode, with the
                // magnifier flagged for rebuild.
                cutButton.performClick();
                showCutModeTutorial();
            }

            @Override
            public void onTargetLongClick(TapTargetView view) {
                super.onTargetLongClick(view);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {

            }

        });
    }
    private void showCutGifTutorial() {
        showCropGifDialog();
    }
    /**
     * Fourth step: highlights the mode label again, and a tap on it opens the crop GIF dialog.
     */
    private void showCutModeTutorial() {
        TapTarget cutModeTarget = TapTarget.forView(modeTextView,
                getString(R.string.tutorial_cut_face_4_in_cut_mode)).
                cancelable(false).
                outerCircleAlpha(0.9f).
                transparentTarget(true).
                outerCircleColor(R.color.colorAccent).
                titleTextDimen(R.dimen.tap_view_title_text_size).
                drawShadow(true).
                targetRadius(70);
        TapTargetView.showFor(this, cutModeTarget, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
                showCutGifTutorial();
            }

            @Override
            public void onTargetLongClick(TapTargetView view) {
                super.onTargetLongClick(view);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {

            }

        });
    }
    /**
     * Fifth step, reached from the OK button of the crop GIF dialog; a tap on the target moves on
     * to the save step.
     */
    private void showUndoTutorial () {
        TapTarget undoTarget = TapTarget.forView(undoButton,
                getString(R.string.tutorial_cut_face_5_you_can_undo)).
                cancelable(false).
                outerCircleAlpha(0.9f).
                transparentTarget(true).
                outerCircleColor(R.color.colorAccent).
                titleTextDimen(R.dimen.tap_view_title_text_size).
                drawShadow(true).
                targetRadius(40);
        TapTargetView.showFor(this, undoTarget, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
                showSaveTutorial();
            }

            @Override
            public void onTargetLongClick(TapTargetView view) {
                super.onTargetLongClick(view);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {

            }

        });
    }
    /**
     * Last step of the chain; no further step follows a tap on this target.
     */
    private void showSaveTutorial() {
        TapTarget saveTarget = TapTarget.forView(saveButton,
                getString(R.string.tutorial_cut_face_6_finnaly_press_save)).
                cancelable(false).
                outerCircleAlpha(0.9f).
                transparentTarget(true).
                outerCircleColor(R.color.colorAccent).
                titleTextDimen(R.dimen.tap_view_title_text_size).
                drawShadow(true).
                targetRadius(50);
        TapTargetView.showFor(this, saveTarget, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
            }

            @Override
            public void onTargetLongClick(TapTargetView view) {
                super.onTargetLongClick(view);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                // Only here does the tutorial end. Back presses work again, and true is passed to
                // PhotoHelper under the key "CUT_TUTORIAL".
                tutorialActive = false;
                setCutTutorialShown(true);
            }

        });
    }
    private void setCutTutorialShown(boolean isShown) {
        PhotoHelper.putBoolean(this, "CUT_TUTORIAL", isShown);
    }
    /**
     * Uses the shared tutorial GIF layout with the zoom animation and title. The dialog is not
     * cancelable, so only its OK button closes it, and that button continues the chain at the
     * cut-switch step.
     */
    private void showZoomGifDialog () {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tutorial_gif, null);
        dialogBuilder.setView(dialogView);

        GifImageView tutorialGifImage = dialogView.findViewById(R.id.ivGifTutorial);
        TextView titleTextView = dialogView.findViewById(R.id.textViewTitle);
        Button okButton = dialogView.findViewById(R.id.buttonOk);

        tutorialGifImage.setImageResource(R.drawable.gif_tutorial_zoom);
        titleTextView.setText(getString(R.string.dialog_tutorial_zoom_photo));

        dialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        // The window is sized after show() to four fifths of the screen width and two thirds of
        // its height. The product is taken before the division so no precision is lost: 1080 by
        // 1920 gives 864 by 1280.
        alertDialog.getWindow().setLayout(screenWidth * 4 / 5, screenHeight * 2 / 3);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                showCutSwitchTutorial();
            }
        });
    }
    /**
     * Same layout and sizing as the zoom dialog but with the crop animation; its OK button
     * continues the chain at the undo step.
     */
    private void showCropGifDialog () {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tutorial_gif, null);
        dialogBuilder.setView(dialogView);

        GifImageView tutorialGifImage = dialogView.findViewById(R.id.ivGifTutorial);
        TextView titleTextView = dialogView.findViewById(R.id.textViewTitle);
        Button okButton = dialogView.findViewById(R.id.buttonOk);

        tutorialGifImage.setImageResource(R.drawable.gif_tutorial_crop);
        titleTextView.setText(getString(R.string.dialog_tutorial_crop_photo));

        dialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        alertDialog.getWindow().setLayout(screenWidth * 4 / 5, screenHeight * 2 / 3);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                showUndoTutorial();
            }
        });
    }
    /**
     * Public version of the crop GIF dialog with warning text instead of the tutorial title; its
     * OK button only dismisses it and starts no tutorial step.
     */
    public void showDrawCropWarning () {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tutorial_gif, null);
        dialogBuilder.setView(dialogView);

        GifImageView tutorialGifImage = dialogView.findViewById(R.id.ivGifTutorial);
        TextView titleTextView = dialogView.findViewById(R.id.textViewTitle);
        Button okButton = dialogView.findViewById(R.id.buttonOk);

        tutorialGifImage.setImageResource(R.drawable.gif_tutorial_crop);
        titleTextView.setText(getString(R.string.warning_draw_crop_area));

        dialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        alertDialog.getWindow().setLayout(screenWidth * 4 / 5, screenHeight * 2 / 3);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Receives Glide's decoded bitmap and passes it to showCutView. On failure it logs the error,
     * resolves a file path from the Uri through PhotoHelper and decodes that file directly. Any
     * exception in that fallback ends in an error toast and finish.
     */
    SimpleTarget imageTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);
            e.printStackTrace();
            ErrorLogger.log("failed load cut imageText using glide", e);
            try {
                String path = PhotoHelper.getPathFromUri(CutFaceActivity.this,imageUri);
                // Unlike the Glide request, this decode uses default options, so the bitmap is not
                // limited to screen size.
                Bitmap bitmap = decodeBitmapFile(path);
                showCutView(bitmap);
            } catch (Exception exception) {
                exception.printStackTrace();
                ErrorLogger.log("failed load cut imageText using bitmap factory", exception);
                Toast.makeText(CutFaceActivity.this,getResources().getString(R.string.error_loading_image),Toast.LENGTH_SHORT).show();
                finish();
            }

        }

        @Override
        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
            showCutView(resource);
        }
    };
    /**
     * Requests a bitmap sized to screenWidth by screenHeight, preferring ARGB_8888, with both disk
     * and memory caching off so each open decodes the source afresh. Because the request is tied
     * to the application context rather than to this activity, onDestroy stops that request
     * manager explicitly.
     */
    private void loadImage( Uri imageUri) {
        Glide.
                with(getApplicationContext()).
                load(imageUri).
                asBitmap().
                format(DecodeFormat.PREFER_ARGB_8888).
                diskCacheStrategy(DiskCacheStrategy.NONE).
                skipMemoryCache(true).
                dontAnimate().
                override(screenWidth, screenHeight).
                into(imageTarget);
    }
    private void startLoadingImage(Uri uri) {
        loadImage(uri);
    }
    /**
     * BitmapFactory.decodeFile returns null, rather than throwing, when the file cannot be
     * decoded.
     */
    public Bitmap decodeBitmapFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    @Override
    public void onDestroy() {
        // Tells the application-level Glide request manager used in loadImage that it is
        // destroyed, before the activity itself goes away.
        Glide.with(getApplicationContext()).onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While the tutorial runs, back does nothing at all. Otherwise it either asks for
        // confirmation or leaves at once, depending on the stored preference.
        if (!tutorialActive) {
            if (this.askBeforeLeave) {
                confirmExit();
            } else {
                super.onBackPressed();
            }
        }
    }
    /**
     * Yes finishes the activity without setting a result here; cancel only closes the dialog. The
     * dialog stays cancelable, so back or a touch outside also just closes it.
     */
    private void confirmExit() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(getString(R.string.confrim_back_main_menu))
                .setPositiveButton(getString(R.string.dialog_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.dialog_cancel), dialogClickListener)
                .show()
                .setCancelable(true);
    }
}
