package com.lordavo.guide.viewpager;

import android.support.v4.view.ViewPager;

/**
 * Page indicator bound to a ViewPager. As a page change listener it receives the pager's scroll
 * and selection events.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener{
	void setViewPager(ViewPager viewPager);

	void setViewPager(ViewPager viewPager, int initialPosition);

	void notifyDataSetChanged();

	void setCurrentItem(int item);

	/**
	 * 
	 * <p>
	 * Set a page change listener which will receive forwarded events.
	 * 
	 * @param listener
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
