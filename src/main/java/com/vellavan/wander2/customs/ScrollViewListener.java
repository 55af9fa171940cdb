/*
 * Callback for scroll changes on a ScrollView, giving the new and the old x and y positions.
 */
package com.vellavan.wander2.customs;

import android.widget.ScrollView;

public interface ScrollViewListener {
    void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy);
}
