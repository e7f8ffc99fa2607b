/*
 * Clips drawing to a circle in onDraw, then lets ImageView draw as usual inside that clip. The
 * path is rebuilt on every draw from the current size and padding, so it follows resizes.
 */
package com.elrorel.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose content is drawn inside a circle. The circle is the largest one that fits
 * the padded view, centred in it; everything outside it is clipped away. Being a plain ImageView,
 * it takes setImageResource and Picasso's into() like any other.
 */
public class CircularImageView extends ImageView {

    /**
     * Reused across draws and reset each time, so onDraw allocates no new path.
     */
    private final Path clipPath = new Path();

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            return;
        }
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn when there is no drawable or when the padding leaves no room.
        if (contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        // For content of 100 × 80 px the radius is 40, centred 50 px across and 40 px down from
        // the padded corner.
        float radius = Math.min(contentWidth, contentHeight) / 2f;
        float centerX = getPaddingLeft() + contentWidth / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;

        clipPath.reset();
        clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW);

        // save and restoreToCount confine the clip to this draw, so anything drawn afterwards is
        // not clipped.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
