/*
 * connectViews gives the adapter three splash drawables and builds one indicator view per page. It
 * then sets the first page's state by hand. Each page change reselects exactly one dot and
 * switches the label to enter on the last page. One click handler serves both labels: it records
 * through Preferences that the opening should not show again, then swaps to the login activity.
 */
package com.lordavo.guide.main;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavo.guide.Preferences;
import com.lordavo.guide.R;
import com.lordavo.guide.base.BaseActivity;
import com.lordavo.guide.viewpager.OpeningViewPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The first-run guide: pages of images with a dot per page. Skip, or enter on the last page,
 * marks the guide as seen and opens the login screen.
 */
public class OpeningScreenActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	ViewPager mViewPager;
	LinearLayout llIndicator;
	TextView tvSkip;
	OpeningViewPagerAdapter mAdapter;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_opening_screen;
	}

	@Override
	protected void connectViews() {
		mViewPager = (ViewPager) findViewById(R.id.opeing_viewpager);
		llIndicator = (LinearLayout) findViewById(R.id.icon_indicator_opening);
		tvSkip = (TextView) findViewById(R.id.tv_skip);

		mAdapter = new OpeningViewPagerAdapter(this, R.layout.layout_viewpager_item);
		mAdapter.setValue(new ArrayList<Integer>(Arrays.asList(R.drawable.splash_01,
				R.drawable.splash_02, R.drawable.splash_03)));
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);

		// One dot per page, drawn with the adapter's icon; the current page's dot is selected.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			ImageView iv = new ImageView(this);
			iv.setImageResource(mAdapter.getIconResId(i));
			llIndicator.addView(iv);
		}
		tvSkip.setOnClickListener(this);
		// ViewPager does not report its starting page through onPageSelected, so page 0 is applied
		// here to select the first dot and set the label.
		onPageSelected(0);
	}

	@Override
	protected void setTextLang() {
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < llIndicator.getChildCount(); i++) {
			// With three pages and position 2, only the third dot is selected, and the label
			// becomes enter because 2 == 3 - 1.
			llIndicator.getChildAt(i).setSelected(i == position);
		}
		tvSkip.setText(position == mAdapter.getCount() - 1 ? R.string.enter : R.string.skip);
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onClick(View v) {
		// The preference is written before leaving, so skip and enter both end the first run the
		// same way.
		Preferences.setShowOpening(this, false);
		startActivity(new Intent(this, LoginRegistrationActivity.class));
		finish();
	}
}
