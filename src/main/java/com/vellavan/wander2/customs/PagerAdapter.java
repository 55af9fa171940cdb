package com.vellavan.wander2.customs;

/**
 * Page adapter of the VerticalViewPager: the support library contract, with pages built and
 * removed through instantiateItem(View, int) and destroyItem(View, int, Object) on the pager.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
