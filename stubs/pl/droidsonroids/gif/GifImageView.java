/*
 * Stand-in for android-gif-drawable's GifImageView: the served library holds only native code
 * that does not load on this host, so this plain ImageView shows the drawable without animating.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
