/*
 * Contract for a view that tracks a ViewPager: it receives page-change events, binds to a pager,
 * selects items and refreshes when pager data changes.
 */
package com.ximalaya.subting.android.view.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    public void setViewPager(ViewPager view);

    public void setViewPager(ViewPager view, int initialPosition);

    public void setCurrentItem(int item);

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    public void notifyDataSetChanged();
}
