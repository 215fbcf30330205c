/*
 * Builds a row of equal-width star images and lights the first n of them to show a rating of n.
 * init creates the click listener before setLayout, because setLayout hands it to every star. A
 * tap then rates by the tapped star's id while editing is allowed.
 */
package com.lordavo.guide.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordavo.guide.Configure;
import com.lordavo.guide.R;
import com.lordavo.guide.fragment.CreateEventFragment;

/**
 * Rating bar built from a row of star images; star ids are 1..starNum.
 */
public class CustomRatingBar extends LinearLayout {
	Context mContext;

	int starNum = 5, image_off = R.drawable.btn_star_off, image_on = R.drawable.btn_star_on, rating = 1;
	OnClickListener starClickListener;
	ImageView[] ivStars;
	boolean editable = true;

	public CustomRatingBar(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CustomRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public CustomRatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void setLayout() {
		LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		params.weight = 1;
		ivStars = new ImageView[starNum];
		for (int i = 0; i < starNum; i++) {
			ivStars[i] = new ImageView(mContext);
			ivStars[i].setOnClickListener(starClickListener);
			ivStars[i].setMinimumHeight((int)(40*Configure.SCREEN_DENSITY));
			// Ids run from 1 to starNum, so the id of a tapped star is the rating to set: the
			// third star has id 3.
			ivStars[i].setId(i + 1);
			addView(ivStars[i], params);
		}
	}

	private void init() {
		starClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editable) {
					setRating(v.getId());
					// Sets the shared CreateEventFragment.has_edited flag on each accepted tap.
					CreateEventFragment.has_edited = true;
				}

			}
		};
		setLayout();
		setRating(1);
	}

	public void setRating(int num) {
		this.rating = num;
		for (int i = 0; i < starNum; i++) {
			// setRating(3) lights indices 0 to 2, 0 lights none, and a value above starNum lights
			// all.
			if (i < num) {
				ivStars[i].setImageResource(image_on);
			} else {
				ivStars[i].setImageResource(image_off);
			}
		}
	}

	public int getRating() {
		return rating;
	}

	@Override
	public void setClickable(boolean value) {
		editable = value;
	}
}
