package com.vellavan.wander2.customs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import android.support.v4.view.ViewPager;

/**
 * A ViewPager that pages vertically: swipes are read top to bottom, and each page is moved from
 * its place in the row to its place in a column, one page height (plus the page margin) apart.
 * A page transformer set here sees the same positions as on a horizontal pager: 0 for the
 * current page, 1 for the one below it, -1 for the one above it.
 */
public class VerticalViewPager extends ViewPager {

    public interface PageTransformer extends ViewPager.PageTransformer {
    }

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A vertical transformer is always in place, so pages stack even without one of the caller's.
        setPageTransformer(false, (PageTransformer) null);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setPageTransformer(boolean reverseDrawingOrder, final PageTransformer transformer) {
        super.setPageTransformer(reverseDrawingOrder, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setTranslationX(0);
                page.setTranslationY(0);
                if (transformer != null) {
                    transformer.transformPage(page, position);
                }
                int width = page.getWidth();
                int height = page.getHeight();
                if (width > 0) {
                    // position counts in page widths plus margin; turn it into pages, then into
                    // page heights plus margin.
                    float pages = position * width / (width + getPageMargin());
                    page.setTranslationX(page.getTranslationX() - position * width);
                    page.setTranslationY(page.getTranslationY() + pages * (height + getPageMargin()));
                }
            }
        });
    }

    /** Swaps the x and y of a touch, scaled to the other side, so a vertical swipe pages. */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            float newX = (ev.getY() / height) * width;
            float newY = (ev.getX() / width) * height;
            ev.setLocation(newX, newY);
        }
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
