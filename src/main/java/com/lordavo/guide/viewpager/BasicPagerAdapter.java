/*
 * Subclasses supply only getView. instantiateItem returns that view as the page key, so
 * isViewFromObject compares by identity and destroyItem can remove the key directly. getCount
 * treats an unset list as zero pages, but getItem needs setValue to have been called first.
 */
package com.lordavo.guide.viewpager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager over a list of values. getView makes the page for a position and adds it to the pager
 * itself; a page that leaves the pager is dropped.
 */
public abstract class BasicPagerAdapter<T> extends PagerAdapter {
	private ArrayList<T> mValues;

	public void setValue(ArrayList<T> valueList) {
		mValues = valueList;
	}

	public T getItem(int position) {
		return mValues.get(position);
	}

	protected abstract View getView(View convertView, int position, ViewPager container);

	@Override
	public int getCount() {
		return mValues == null ? 0 : mValues.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// convertView is always null here, because pages are never recycled.
		return getView(null, position, (ViewPager) container);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
