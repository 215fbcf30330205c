/*
 * Shows one line of entered content, or a grey hint when there is none, and rebuilds its inflated
 * layout on every setter. Content can come from a string resource, a plain string, or a string
 * paired with an id that the caller keeps and reads back through getContentID.
 */
package com.lordavo.guide.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavo.guide.R;

/**
 * 
 * Content of The Activity SubTitle
 * 
 */
public class CreateActivitySubTitleContentView extends RelativeLayout {
	boolean isPWD, isNum;
	String content = "", hint = "";
	LayoutInflater mLayoutInflater;
	int content_id;
	TextView tvContent;
	Context mContext;

	public CreateActivitySubTitleContentView(Context context) {
		super(context);
		mContext = context;
		setFocusable(true);
		setUpView();
	}

	public CreateActivitySubTitleContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setFocusable(true);
		setUpView();
	}

	public CreateActivitySubTitleContentView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setFocusable(true);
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
				R.layout.layout_create_activity_subtitle_content, null);

		tvContent = (TextView) view
				.findViewById(R.id.tv_activity_subtitle_description);
		// Null and empty content both count as missing: the hint is shown in normal_text_grey,
		// while real content uses input_text_black.
		if (content == null || content.isEmpty()) {
			tvContent.setText(hint);
			tvContent.setTextColor(mContext.getResources().getColor(
					R.color.normal_text_grey));
		} else {
			tvContent.setText(content);
			tvContent.setTextColor(mContext.getResources().getColor(
					R.color.input_text_black));
		}
		addView(view);
	}

	public void setContentAndHint(int content_id, int hint_id) {
		// A content id of 0 or less keeps whatever content was set before and leaves content_id
		// unchanged, while the hint is always replaced.
		if (content_id > 0) {
			content = mContext.getResources().getString(content_id);
		}
		hint = mContext.getResources().getString(hint_id);
		setUpView();
	}

	public void setContent(String content) {
		this.content = content;
		setUpView();
	}

	public void setContent(int id, String content) {
		// content_id is only stored here, so getContentID returns 0 until this is called.
		this.content_id = id;
		this.content = content;
		setUpView();
	}
	
	public String getContent(){
		return content;
	}
	
	public int getContentID(){
		return content_id;
	}

	public void setHint(String hint) {
		this.hint = hint;
		setUpView();
	}
}
