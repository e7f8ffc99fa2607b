/*
 * Checks the six-page How it works tour that is shown on a first start. The show helper turns the
 * pager to a page and confirms that the indicator's selected dot is wider than the next one. It
 * then finds the page view whose heading and tag text match the given string resources. The test
 * skips the tour from page 4, where Order Now is hidden. It then reopens the tour from the
 * dashboard tile and leaves from page 6, where Skip is hidden, through Order Now to the new order
 * form.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrorel.fragments.HowItWorksFragment;
import com.elrorel.fragments.NewOrderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The How it works tour: six pages, the circle indicator, Skip and Order Now. */
@RunWith(RobolectricTestRunner.class)
public class HowItWorksTest {

    /** Turns the tour to page index, checks the indicator follows and returns the page shown. */
    private static View show(Perspective perspective, int index, int title, int text) {
        ViewPager pager = perspective.findViewById(R.id.viewpager);
        assertEquals(6, pager.getAdapter().getCount());
        // With smoothScroll set to false the pager jumps directly, and settle(50) lets the
        // indicator catch up.
        pager.setCurrentItem(index, false);
        AppTestSupport.settle(50);
        ViewGroup dots = perspective.findViewById(R.id.indicator);
        assertEquals(6, dots.getChildCount());
        // (index + 1) % 6 wraps around, so for index 5 the selected dot is compared with dot 0.
        assertTrue(dots.getChildAt(index).getLayoutParams().width > dots.getChildAt((index + 1) % 6).getLayoutParams().width);
        // A ViewPager keeps the current page and its neighbours as children, so the wanted page is
        // found by its heading text rather than by child index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.txt_custom_head)).getText().toString().equals(perspective.getString(title))) {
                assertEquals(perspective.getString(text), ((TextView) page.findViewById(R.id.txt_custom_tags)).getText().toString());
                return page;
            }
        }
        // This is reached when no child shows the expected heading, meaning the page for that
        // index was not created.
        throw new AssertionError("no page " + index);
    }

    @Test
    public void tourPagesSkipAndOrderNow() {
        AppTestSupport.server();
        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        AppTestSupport.settle(100);
        show(perspective, 0, R.string.how_1, R.string.how_tag_1);
        // The dashboard footer stays hidden while the tour is on top.
        assertEquals(View.GONE, perspective.findViewById(R.id.layout_footer).getVisibility());
        View fourth = show(perspective, 3, R.string.how_4, R.string.how_tag_4);
        assertEquals(View.GONE, fourth.findViewById(R.id.btn_cust_ordernow).getVisibility());
        fourth.findViewById(R.id.btn_cust_skip).performClick();
        AppTestSupport.settle(100);
        // Skip removes the tour fragment; the next line checks that the footer is back.
        assertNull(perspective.getSupportFragmentManager().findFragmentByTag(HowItWorksFragment.logTag));
        assertEquals(View.VISIBLE, perspective.findViewById(R.id.layout_footer).getVisibility());

        // Again from the dashboard's tile, to the last page and Order Now.
        perspective.findViewById(R.id.layout_how_it_works).performClick();
        AppTestSupport.settle(100);
        // Page index 5 is the last page, the one that offers Order Now instead of Skip.
        View last = show(perspective, 5, R.string.how_6, R.string.how_tag_6);
        assertEquals(View.GONE, last.findViewById(R.id.btn_cust_skip).getVisibility());
        last.findViewById(R.id.btn_cust_ordernow).performClick();
        AppTestSupport.settle(100);
        assertNull(perspective.getSupportFragmentManager().findFragmentByTag(HowItWorksFragment.logTag));
        // Order Now both closes the tour and adds NewOrderFragment.
        assertNotNull(perspective.getSupportFragmentManager().findFragmentByTag(NewOrderFragment.TAG));
    }
}
