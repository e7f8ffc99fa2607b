/*
 * Adds no behaviour of its own to ScrollView; its three constructors pass straight through so it
 * can be built from code or inflated from a layout, with or without a default style attribute.
 */
package com.elrorel.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that scrolls vertically only. Used as the root of each "how it works" page, so a
 * long page scrolls up and down while sideways swipes still reach the ViewPager.
 */
public class VerticalScrollView extends ScrollView {

    public VerticalScrollView(Context context) {
        super(context);
    }

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
