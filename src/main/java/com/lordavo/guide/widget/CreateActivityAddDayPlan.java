/*
 * Builds the form for one day of an activity plan by inflating a layout into this LinearLayout and
 * filling its labels. init looks up the day labels, the subtitle and content rows for theme, place
 * and activities, a pictures subtitle and two photo views. initDayPlanContent then fills them with
 * default text. Only the theme is marked required, and every content row starts empty and shows
 * its word-limit hint.
 */
package com.lordavo.guide.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavo.guide.R;

public class CreateActivityAddDayPlan extends LinearLayout{
	Context mContext;
	TextView tvStartDay,tvLastDay;
	CreateActivitySubTitleView titleTheme, titleDayPlanPlace, titleActivityContent,titleActivityContentPics;
	CreateActivitySubTitleContentView contentTheme, contentDayPlanPlace, contentActivityContent;
	ImageView ivActivityPic1, ivActivityPic2;
	LayoutInflater mLayoutInflater;
	int start = 1, last = 1;
	String theme = "", place = "", activities = "";
	Bitmap bmpPic1, bmpPic2;

	public CreateActivityAddDayPlan(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CreateActivityAddDayPlan(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public CreateActivityAddDayPlan(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout and returns this view, so the lookups
		// below on view and on this search the same tree.
		View view = mLayoutInflater.inflate(R.layout.layout_create_activity_day_planning, this);
		tvStartDay = (TextView)view.findViewById(R.id.tv_activity_day_plan_start_day);
		tvLastDay = (TextView)view.findViewById(R.id.tv_activity_day_plan_end);
		
		titleTheme = (CreateActivitySubTitleView)view.findViewById(R.id.subtitle_activity_day_theme);
		contentTheme = (CreateActivitySubTitleContentView)view.findViewById(R.id.content_activity_day_theme);
		titleDayPlanPlace = (CreateActivitySubTitleView)view.findViewById(R.id.subtitle_activity_day_place);
		contentDayPlanPlace = (CreateActivitySubTitleContentView)view.findViewById(R.id.content_activity_day_place);
		titleActivityContent = (CreateActivitySubTitleView)view.findViewById(R.id.subtitle_activity_day_activities);
		contentActivityContent = (CreateActivitySubTitleContentView)view.findViewById(R.id.content_activity_day_activities);
		titleActivityContentPics = (CreateActivitySubTitleView)view.findViewById(R.id.subtitle_activity_day_pictures);

		ivActivityPic1 = (ImageView)findViewById(R.id.iv_activity_day_photo1);
		ivActivityPic2 = (ImageView)findViewById(R.id.iv_activity_day_photo2);

		initDayPlanContent();
	}
	
	private void initDayPlanContent(){
		// start and last both begin at 1, so both labels are formatted from the the_day string
		// with day 1.
		tvStartDay.setText(String.format(getResources().getString(R.string.the_day),start));
		tvLastDay.setText(String.format(getResources().getString(R.string.the_day),last));
		// Theme is the only required row, so its title gets the red star, and error_input_theme is
		// stored as its message, shown only once setShowError is called.
		titleTheme.setTitleAndError(R.string.theme, R.string.error_input_theme, true);
		contentTheme.setContentAndHint(0, R.string.hint_word_limit_20);
		// An error id of 0 keeps the subtitle's default message, and a content id of 0 leaves the
		// row empty so its hint shows in grey.
		titleDayPlanPlace.setTitleAndError(R.string.place, 0, false);
		contentDayPlanPlace.setContentAndHint(0, R.string.hint_word_limit_20);
		titleActivityContent.setTitleAndError(R.string.activity_content, 0, false);
		contentActivityContent.setContentAndHint(0, R.string.hint_word_limit_20);
		titleActivityContentPics.setTitleAndError(R.string.activity_content_pics, 0, false);
	}

}
