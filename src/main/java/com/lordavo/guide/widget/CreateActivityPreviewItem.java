/*
 * Shows one title and content pair on a white row at least 30 density-scaled units tall. setValue
 * stores both strings and rebuilds the row, so the inflated views are replaced on every change
 * rather than updated.
 */
package com.lordavo.guide.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavo.guide.Configure;
import com.lordavo.guide.R;

public class CreateActivityPreviewItem extends RelativeLayout {
	Context mContext;
	TextView tvTitle, tvContent;
	LayoutInflater mLayoutInflater;
	String title = "", content = "";

	public CreateActivityPreviewItem(Context context) {
		super(context);
		mContext = context;
		// The height is 30 times SCREEN_DENSITY, cast down to an int: at 1.5 this gives 45 px.
		setMinimumHeight((int)(30*Configure.SCREEN_DENSITY));
		setUpView();
	}

	public CreateActivityPreviewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setMinimumHeight((int)(30*Configure.SCREEN_DENSITY));
		setUpView();
	}

	public CreateActivityPreviewItem(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setMinimumHeight((int)(30*Configure.SCREEN_DENSITY));
		setUpView();
	}

	public void setUpView() {
		// Clearing first keeps a single inflated row, and before setValue both texts are empty
		// strings.
		removeAllViews();
		setBackgroundColor(Color.WHITE);
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(R.layout.layout_preview_item, null);
		tvTitle = (TextView)view.findViewById(R.id.tv_preview_title);
		tvTitle.setText(title);
		tvContent = (TextView)view.findViewById(R.id.tv_preview_content);
		tvContent.setText(content);
		addView(view);
	}

	public void setValue(String title, String content) {
		this.title = title;
		this.content = content;
		setUpView();
	}

}
