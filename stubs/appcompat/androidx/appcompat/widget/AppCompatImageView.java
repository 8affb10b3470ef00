/*
 * Stand-in for androidx.appcompat.widget.AppCompatImageView: a plain ImageView with the three
 * constructors that QYImageView2 calls. The real class lives in an AAR whose resources this build
 * does not merge.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {
    public AppCompatImageView(Context context) {
        super(context);
    }

    /**
     * Unlike the real class, attrs' app:srcCompat and tint attributes go unread.
     */
    public AppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
