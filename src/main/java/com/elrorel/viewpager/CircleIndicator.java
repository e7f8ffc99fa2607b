/*
 * Draws one plain View per adapter page and restyles the dots as the bound ViewPager reports
 * selections. setViewPager wires two listeners: the page-change listener drives selectDot, and the
 * adapter's DataSetObserver drives createDots, which rebuilds every dot and then reselects the
 * pager's current item. selectedPosition is the state they share: -1 means no dot is drawn as
 * selected, and it is reset on each rebuild. Each restyle gives a dot a fresh oval drawable and
 * fresh layout params, sized in pixels from dp values.
 */
package com.elrorel.viewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots under a ViewPager, one per page. The dot of the current page is larger and
 * coloured; the others are small and grey. The row follows the pager as pages change, and is
 * rebuilt when the adapter's page count changes.
 */
public class CircleIndicator extends LinearLayout {

    private static final int SELECTED_COLOR = 0xFF8E44AD;
    private static final int UNSELECTED_COLOR = 0xFFBDBDBD;
    private static final int SELECTED_SIZE_DP = 10;
    private static final int UNSELECTED_SIZE_DP = 7;
    private static final int MARGIN_DP = 4;

    private ViewPager viewPager;
    private PagerAdapter observedAdapter;
    /**
     * Index of the dot currently drawn as selected, or -1 when none is; selectDot compares against
     * it to skip repeat selections.
     */
    private int selectedPosition = -1;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            selectDot(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Runs when the adapter reports a data change, so a new page count rebuilds the whole
            // row.
            createDots();
        }
    };

    public CircleIndicator(Context context) {
        super(context);
        init();
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Binds the indicator to a pager whose adapter is already set.
     */
    public void setViewPager(ViewPager viewPager) {
        // Detaches from any earlier pager and adapter first, so rebinding never leaves an old
        // listener restyling this row.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
            observedAdapter = null;
        }
        this.viewPager = viewPager;
        // Passing null unbinds: the dots are removed and nothing is registered.
        if (viewPager == null) {
            removeAllViews();
            return;
        }
        // The adapter present now is the one observed; one set on the pager later is only picked
        // up by calling setViewPager again.
        observedAdapter = viewPager.getAdapter();
        if (observedAdapter != null) {
            observedAdapter.registerDataSetObserver(dataSetObserver);
        }
        // Dots are built before the listener is added, so any selection event finds a filled row.
        createDots();
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    private void createDots() {
        removeAllViews();
        // Reset so that after a rebuild the pager's current item is not mistaken for an already
        // selected dot, and no removed dot index is restyled.
        selectedPosition = -1;
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            addView(dot);
            styleDot(dot, false);
        }
        selectDot(viewPager.getCurrentItem());
    }

    private void selectDot(int position) {
        // Repeats and out-of-range positions are ignored; for example, position 3 while the row
        // holds 3 dots changes nothing.
        if (position == selectedPosition || position < 0 || position >= getChildCount()) {
            return;
        }
        // Only the previously selected dot is reset, so a change costs two restyles rather than
        // one per page.
        if (selectedPosition >= 0 && selectedPosition < getChildCount()) {
            styleDot(getChildAt(selectedPosition), false);
        }
        styleDot(getChildAt(position), true);
        selectedPosition = position;
    }

    private void styleDot(View dot, boolean selected) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
        dot.setBackground(circle);

        // Width and height are the same, so the oval is drawn as a circle, larger for the selected
        // dot.
        int size = dpToPx(selected ? SELECTED_SIZE_DP : UNSELECTED_SIZE_DP);
        int margin = dpToPx(MARGIN_DP);
        LayoutParams params = new LayoutParams(size, size);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(margin, margin, margin, margin);
        dot.setLayoutParams(params);
    }

    private int dpToPx(int dp) {
        // Scales by the screen density and rounds, e.g. 7 dp at density 1.5 gives 10.5, rounded to
        // 11 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
