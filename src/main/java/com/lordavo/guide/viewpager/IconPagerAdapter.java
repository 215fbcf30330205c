/*
 * Supplies a page count and an icon resource id for each page index.
 */
package com.lordavo.guide.viewpager;

public interface IconPagerAdapter {
	int getIconResId(int index);
	int getCount();
}
