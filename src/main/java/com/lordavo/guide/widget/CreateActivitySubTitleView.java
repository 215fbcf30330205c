/*
 * Renders a row title plus an optional error line, both rebuilt from fields on each setUpView
 * call. setShowError and both setTitleAndError overloads rebuild at once. setError and
 * setErrorColor only store their value, so one of those calls must follow for the change to
 * appear.
 */
package com.lordavo.guide.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavo.guide.R;

/**
 * 
 * Subtitle view used in Create Activity(request).
 * A required title is followed by a red "*"; the error message
 * is only shown when showError is set.
 * 
 */
public class CreateActivitySubTitleView extends RelativeLayout {
	boolean showError, isRequired, isPWD, isNum;
	String title = "Title", errorMsg = "This is error";
	int error_color = 0;
	LayoutInflater mLayoutInflater;
	TextView tvErrorMsg, tvTitle;
	Context mContext;

	public CreateActivitySubTitleView(Context context) {
		super(context);
		mContext = context;
		setUpView();
	}

	public CreateActivitySubTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setUpView();
	}

	public CreateActivitySubTitleView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setUpView();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void setUpView() {
		removeAllViews();
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(
				R.layout.layout_create_activity_subtitle_view, null);
		tvTitle = (TextView) view.findViewById(R.id.tv_activity_input_subtitle);

		if (!isRequired) {
			tvTitle.setText(title);
		} else {
			// For a required title the star is appended and only that last character is coloured
			// red, so "Theme" becomes "Theme*" with the span over index 5.
			SpannableString t = new SpannableString(title + "*");
			t.setSpan(new ForegroundColorSpan(Color.RED), t.length() - 1,
					t.length(), 0);
			tvTitle.setText(t);
		}

		tvErrorMsg = (TextView) view
				.findViewById(R.id.tv_activity_subtitle_error);
		// A hidden error stays INVISIBLE rather than GONE, so the row keeps its height whether or
		// not the message shows.
		if (!showError) {
			tvErrorMsg.setVisibility(INVISIBLE);
		} else {
			tvErrorMsg.setText(errorMsg);
			tvErrorMsg.setVisibility(VISIBLE);
			// A colour of 0 means unset and falls back to red, so fully transparent black cannot
			// be chosen.
			if (error_color != 0) {
				tvErrorMsg.setTextColor(error_color);
			} else {
				tvErrorMsg.setTextColor(Color.RED);
			}
		}
		addView(view);
	}

	public void setShowError(boolean value) {
		showError = value;
		setUpView();
	}

	public void setErrorColor(int color) {
		this.error_color = color;
	}

	public void setError(String error) {
		this.errorMsg = error;
	}

	public void setTitleAndError(int title, int error, boolean isRequired) {
		this.title = mContext.getResources().getString(title);
		// An error id of 0 or less keeps the previous message, while the String overload below
		// always replaces it.
		if (error > 0) {
			this.errorMsg = mContext.getResources().getString(error);
		}
		this.isRequired = isRequired;
		setUpView();
	}

	public void setTitleAndError(String title, String error, boolean isRequired) {
		this.title = title;
		this.errorMsg = error;
		this.isRequired = isRequired;
		setUpView();
	}

}
