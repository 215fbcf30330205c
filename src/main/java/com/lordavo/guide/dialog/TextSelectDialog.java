/*
 * Lets the user pick entries from several labelled groups and add free text, all stored back into
 * a shared ObjectClass.TextSelectionArrays. setData must supply that object before creation.
 * onCreate builds one title and one CustomTextSelectView per key of data.keyOrder, or closes at
 * once when the data or its map is missing. Save asks every group view to saveData, copies the
 * free text into data.others and then reports only the view id to the listener, which reads the
 * results from the same data object.
 */
package com.lordavo.guide.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavo.guide.Configure;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;
import com.lordavo.guide.widget.CustomTextSelectView;

public class TextSelectDialog extends BasicDialog {
	
	public static interface TextSelectDialogOnSaveListener {
		public void onSave(int viewID);
	}
	
	ImageView ivBack;
	TextView tvHeaderTitle, tvSave, tvWordCount;
	EditText etOther;
	LinearLayout llTextSelection;
	/**
	 * One per key of data.keyOrder, in that order; filled in onCreate.
	 */
	CustomTextSelectView mCustomTextSelectViews[];
	public TextSelectDialog(Context context, int theme) {
		super(context, theme);
	}
	/**
	 * Title and hint for the free-text box; the other constructor leaves both null, so no title is
	 * set.
	 */
	public TextSelectDialog(Context context, String title, String otherHint) {
		super(context, R.style.SlideDialogTheme);
		dialog_title = title;
		this.otherHint = otherHint;
	}

	@Override
	protected int setLayoutID() {
		return R.layout.dialog_text_input_selection;
	}

	/**
	 * Free text mirrored from etOther; starts empty and is loaded from data.others when present.
	 */
	String others = "";
	String dialog_title;
	String otherHint;
	@Override
	protected void connectViews() {
		ivBack = (ImageView) findViewById(R.id.iv_header_left);
		tvSave = (TextView) findViewById(R.id.tv_header_right);
		tvHeaderTitle = (TextView) findViewById(R.id.tv_header_title);
		llTextSelection = (LinearLayout) findViewById(R.id.ll_custom_text_selection);
		tvWordCount = (TextView) findViewById(R.id.tv_word_count);
		tvWordCount.setText("0/"+WORD_LIMIT);
		etOther = ((EditText)findViewById(R.id.et_text_input));
		etOther.setText("");
		etOther.setHint(otherHint);
	}
	 // limit 200 characters
	private static final int WORD_LIMIT = 200;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(dialog_title!=null) tvHeaderTitle.setText(dialog_title);
		
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		tvSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener nothing is saved; the dialog just closes.
				if(mListener!=null){
					for(int i=0 ; i<mCustomTextSelectViews.length ; i++) {
						mCustomTextSelectViews[i].saveData();
					}
					data.others = others;
					mListener.onSave(input_view_id);
				}
				dismiss();
			}
		});
		
		// Without data or its map there is nothing to list, so the dialog dismisses itself.
		if(data!=null && data.mapTextSelection!=null){
			 if(data.others!=null) {
				 others = data.others;
				 etOther.setText(others);
				 // The counter is set by hand because the watcher below is attached only
				 // afterwards, e.g. saved text of 12 characters shows 12/200.
				 tvWordCount.setText(others.length()+"/"+WORD_LIMIT);
			 }
			 
			 // No filter caps the box, so it can pass WORD_LIMIT; only the counter turns red.
			 etOther.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						tvWordCount.setText(s.length()+"/"+WORD_LIMIT);
						if(s.length()>WORD_LIMIT) {
							tvWordCount.setTextColor(Color.RED);
						} else {
							tvWordCount.setTextColor(Color.parseColor("#607D8B"));
						}
						if(s.length()>0)
							others = s.toString();
						else
							others = "";
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			 
			 
			int k =0;
			// The array is sized by the map but filled by walking keyOrder, so keyOrder must not
			// list more keys than the map holds.
			mCustomTextSelectViews = new CustomTextSelectView[data.mapTextSelection.size()];
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			for(String key  : data.keyOrder) {
				
				TextView tvCategoryTitle = new TextView(getContext());
				tvCategoryTitle.setLayoutParams(params);
				// Padding values are multiplied by Configure.SCREEN_DENSITY, e.g. 10 at a factor
				// of 2.0 gives 20 pixels.
				tvCategoryTitle.setPadding((int) (10*Configure.SCREEN_DENSITY), (int) (5*Configure.SCREEN_DENSITY), (int) (10*Configure.SCREEN_DENSITY), (int) (5*Configure.SCREEN_DENSITY));
				tvCategoryTitle.setTextSize(20);
				tvCategoryTitle.setTextColor(getContext().getResources().getColor(R.color.text_black));
				// The "highlight" key gets a string resource as its title; any other key is shown
				// as its own text.
				if(key.equals("highlight")){
					tvCategoryTitle.setText(getContext().getString(R.string.select_content));
				} else{
					tvCategoryTitle.setText(key);
				}
				
				llTextSelection.addView(tvCategoryTitle);
				
				mCustomTextSelectViews[k] = new CustomTextSelectView(getContext());
				mCustomTextSelectViews[k].setData(data.mapTextSelection.get(key));
				llTextSelection.addView(mCustomTextSelectViews[k]);
				k++;
			}
		 }
		 else {
			 this.dismiss();
		 }
	}
	
	@Override
	protected boolean handleBackPressed() {
		dismiss();
		return true;
	}

	TextSelectDialogOnSaveListener mListener;
	int input_view_id;
	public void setTextSelectedListener(TextSelectDialogOnSaveListener listener, int v_id) {
		mListener = listener;
		input_view_id = v_id;
	}
	
	ObjectClass.TextSelectionArrays data;
	/**
	 * Must be called before the dialog is created; the same object later receives the saved
	 * choices and free text.
	 */
	public void setData(ObjectClass.TextSelectionArrays value){
		data = value;
	}
}
