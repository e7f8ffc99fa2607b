/*
 * Drives each burst from one ValueAnimator that goes from 0 to 1 over a second. Every frame stores
 * the fraction in progress, scales the target view and invalidates the layer. onDraw then splits
 * that fraction into phases: the circle owns 0 to 0.5 and the dots own 0.3 to 1. The layer is a
 * full-size child of the window's decor view, so positions are measured relative to the layer's
 * own place in the window.
 */
package com.elrorel.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

/**
 * A transparent layer over the whole window that draws a short burst around a view: a coloured
 * circle grows from the view's centre, opens into a ring and fades, while a ring of dots flies
 * outward and shrinks away. The view itself pops back from a smaller size at the same time.
 *
 * Get the layer with attach2Window, then call bang for each burst. The layer takes no touches.
 */
public class SmallBang extends View {

    private static final long DURATION = 1000;
    /**
     * Each of these gets a large dot and a small trailing one, so a burst draws 28 dots, about
     * 25.7 degrees apart.
     */
    private static final int DOT_COUNT = 14;
    private static final int[] COLORS = {0xFFFFC107, 0xFFFF5722, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF03A9F4, 0xFF4CAF50};

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ValueAnimator animator;
    private View target;
    private float centerX, centerY;
    private float maxRadius;
    private float progress;
    /**
     * True only from the start of a burst until it ends or is cancelled; while it is false, onDraw
     * draws nothing.
     */
    private boolean running;

    private SmallBang(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(false);
    }

    /**
     * Returns the burst layer of this activity's window, adding it over the content the first
     * time.
     */
    public static SmallBang attach2Window(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof SmallBang) {
                SmallBang existing = (SmallBang) decor.getChildAt(i);
                // Brought to the front so that views added to the decor since the layer was made
                // do not cover the burst.
                existing.bringToFront();
                return existing;
            }
        }
        SmallBang smallBang = new SmallBang(activity);
        decor.addView(smallBang, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return smallBang;
    }

    /**
     * Plays one burst centred on view. radius is the circle's largest radius in dp; the dots fly
     * out beyond it. listener (may be null) hears the start and the end of the burst.
     */
    public void bang(final View view, float radius, final AnimationStateListener listener) {
        if (animator != null) {
            // cancel runs the old burst's end listener at once, which resets that burst's view
            // scale and sets running to false. That is why running is set to true again only
            // further down.
            animator.cancel();
        }
        target = view;
        // Converts dp to pixels: 50 dp on a screen of density 2 gives 100 px.
        maxRadius = radius * getResources().getDisplayMetrics().density;
        bringToFront();

        int[] viewLocation = new int[2];
        int[] ownLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        getLocationInWindow(ownLocation);
        // The view's window coordinates minus the layer's give the view's centre in layer
        // coordinates; a 40 px wide view at x 100, with the layer at x 0, gives centerX 120.
        centerX = viewLocation[0] - ownLocation[0] + view.getWidth() / 2f;
        centerY = viewLocation[1] - ownLocation[1] + view.getHeight() / 2f;

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                scaleTarget(view, progress);
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Also reached when a newer burst cancels this one.
                running = false;
                view.setScaleX(1f);
                view.setScaleY(1f);
                invalidate();
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
        progress = 0f;
        running = true;
        animator.start();
    }

    /**
     * The view shrinks while the circle grows, then springs back past its size and settles.
     */
    private void scaleTarget(View view, float t) {
        float scale;
        if (t < 0.3f) {
            // For the first 0.3, the view shrinks in a straight line from 1 to 0.7; for example, t
            // 0.15 gives 0.85.
            scale = 1f - 0.3f * (t / 0.3f);
        } else {
            // s runs from 0 to 1 over the rest. s 0 gives 0.7, matching the end of the shrink; s
            // 0.2 gives 1; s 0.4 gives about 1.06 (cos is -1 and exp(-1.6) is about 0.20); s 1
            // gives 1.
            float s = (t - 0.3f) / 0.7f;
            // Damped overshoot from 0.7 back to 1.
            scale = 1f - 0.3f * (float) (Math.cos(s * Math.PI * 2.5) * Math.exp(-4 * s));
        }
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!running || target == null) {
            return;
        }
        drawCircle(canvas);
        drawDots(canvas);
    }

    /**
     * 0 to 0.3: a filled circle grows to full size while its colour shifts; 0.3 to 0.5: it opens
     * into a ring that thins to nothing.
     */
    private void drawCircle(Canvas canvas) {
        if (progress >= 0.5f) {
            return;
        }
        if (progress < 0.3f) {
            // t rises from 0 to 1 over this phase; at progress 0.15, the circle has half the full
            // radius and a colour halfway between the two.
            float t = progress / 0.3f;
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(blend(COLORS[3], COLORS[0], t));
            canvas.drawCircle(centerX, centerY, maxRadius * t, circlePaint);
        } else {
            // The hole grows from the centre while the outer edge stays at maxRadius. At progress
            // 0.4 (t 0.5), the stroke is 0.5 × maxRadius wide and centred at 0.75 × maxRadius, so
            // it covers 0.5 to 1.
            float t = (progress - 0.3f) / 0.2f;
            float inner = maxRadius * t;
            float width = maxRadius - inner;
            // Guards the end of the phase, because a stroke width of 0 would draw a hairline
            // rather than nothing.
            if (width <= 0) {
                return;
            }
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(width);
            circlePaint.setColor(COLORS[0]);
            canvas.drawCircle(centerX, centerY, inner + width / 2f, circlePaint);
        }
    }

    /**
     * 0.3 to 1: each dot pair leaves the circle's edge, moves outward and shrinks and fades.
     */
    private void drawDots(Canvas canvas) {
        if (progress < 0.3f) {
            return;
        }
        float t = (progress - 0.3f) / 0.7f;
        // Fast at first, slowing down towards the end.
        float eased = 1f - (1f - t) * (1f - t);
        float density = getResources().getDisplayMetrics().density;
        // Both dot sizes and the alpha fall linearly to 0 with t; at progress 0.65 (t 0.5), the
        // big dot has a 2 dp radius and the alpha is 127.
        float bigDot = 4f * density * (1f - t);
        float smallDot = 2.5f * density * (1f - t);
        int alpha = (int) (255 * (1f - t));
        if (bigDot <= 0 || alpha <= 0) {
            return;
        }
        // The rings are measured in multiples of maxRadius. At t 0.5 (eased 0.75), the big dots
        // sit at 1.6 and the small ones at about 1.28; at the end they reach 1.8 and 1.4.
        float outer = maxRadius * (1f + 0.8f * eased);
        float inner = maxRadius * (0.9f + 0.5f * eased);
        for (int i = 0; i < DOT_COUNT; i++) {
            double angle = 2 * Math.PI * i / DOT_COUNT;
            int color = COLORS[i % COLORS.length];
            dotPaint.setColor(color);
            dotPaint.setAlpha(alpha);
            canvas.drawCircle(centerX + (float) (outer * Math.cos(angle)),
                    centerY + (float) (outer * Math.sin(angle)), bigDot, dotPaint);
            // The smaller dot trails slightly behind, turned a little.
            double trailing = angle + Math.PI / DOT_COUNT / 2;
            // The small dot takes the colour two steps further along COLORS than its big partner.
            // setColor resets the alpha, so the fade is applied after it.
            dotPaint.setColor(COLORS[(i + 2) % COLORS.length]);
            dotPaint.setAlpha(alpha);
            canvas.drawCircle(centerX + (float) (inner * Math.cos(trailing)),
                    centerY + (float) (inner * Math.sin(trailing)), smallDot, dotPaint);
        }
    }

    /**
     * Interpolates each 8-bit channel in a straight line and truncates the result; a channel going
     * from 0 to 255 at t 0.5 gives 127.
     */
    private static int blend(int from, int to, float t) {
        int a = (int) (((from >>> 24) & 0xFF) + (((to >>> 24) & 0xFF) - ((from >>> 24) & 0xFF)) * t);
        int r = (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops the frame updates, and the end listener still runs and puts the
        // target's scale back to 1.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
