/*
 * Collects one piece of text in a dialog and hands it back either to a save listener or, in SMS
 * mode, to a click listener. Setters called before the dialog is created decide the starting text,
 * title, hint, SMS mode and digits-only mode. connectViews reads the text and title, and onCreate
 * reads the rest while wiring the filters, counter and header buttons. The counter shows
 * characters typed against maxLength, and the typed text is mirrored into input_text, which is
 * what Save hands out.
 */
package com.lordavo.guide.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavo.guide.R;
import com.lordavo.guide.Utility;

public class TextInputDialog extends BasicDialog {
	
	/**
	 * Called on Save outside SMS mode with the current text plus the id and view given to
	 * setTextInputListener, passed back unchanged so one listener can tell which field was edited.
	 */
	public static interface TextInputDialogOnSaveListener {
		public void onSave(String text, int viewID, View parent);
	}
	
	ImageView ivBack;
	TextView tvTitle, tvSave, tvWordCount;
	EditText etInput;
	/**
	 * input_text stays null until setText or an edit; once the box is edited it is never null, and
	 * an emptied box gives an empty string.
	 */
	String input_text,title, hint; // current text for this editText
	View parent;
	boolean sendSMS, isNumOnly;
	InputFilter lengthFilter;
	
	@Override
	protected int setLayoutID() {
		return R.layout.dialog_text_input;
	}

	@Override
	protected void connectViews() {
		Utility.Log("Dialog Connect views", "hint="+hint);
		ivBack = (ImageView) findViewById(R.id.iv_header_left);
		tvTitle = (TextView) findViewById(R.id.tv_header_title);
		tvSave = (TextView) findViewById(R.id.tv_header_right);
		tvWordCount = (TextView) findViewById(R.id.tv_word_count);
		etInput = (EditText) findViewById(R.id.et_text_input);
		
		// Cleared first so that with no starting text the box is empty; a starting text also sets
		// the counter, e.g. five characters with maxLength 200 shows 5/200.
		etInput.setText("");
		tvTitle.setText(title);
		if(sendSMS) {
			etInput.setHint(mContext.getResources().getString(R.string.send_sms_hint));
		}
		tvWordCount.setText("");
		if(input_text!=null && !input_text.isEmpty()){
			tvWordCount.setText(input_text.length()+"/"+maxLength);
			etInput.setText(input_text);
		}
		else {
			tvWordCount.setText("0/"+maxLength);
		}
	}
	
	/**
	 * The cap comes from the caller here; the other constructor defaults to 200 characters.
	 */
	public TextInputDialog(int length, Context context) {
		super(context, R.style.SlideDialogTheme);
		maxLength = length;
	}
	
	public TextInputDialog(Context context, int theme) {
		super(context, theme);
		maxLength = 200;
	}
	
	public void setSendSMS(boolean value) { 
		sendSMS = value;
	}
	
	/**
	 * Rejects a whole insertion if any character in it is not a digit: returning empty drops it,
	 * while returning null keeps the source as typed. Pasting "12a" therefore inserts nothing,
	 * while "123" goes in whole.
	 */
	InputFilter numFilter = new InputFilter() {
	  
	  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	    for (int i = start; i < end; i++) {
	      if (!Character.isDigit(source.charAt(i))) {
	        return "";
	      }
	    }
	    return null;
	  }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Caps the box at maxLength characters; in digits-only mode the digit filter comes first
		// in the chain.
		lengthFilter = new InputFilter.LengthFilter(maxLength);
		
		if(isNumOnly) {
			etInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			etInput.setFilters(new InputFilter[]{numFilter, lengthFilter});
		} else {
			etInput.setFilters(new InputFilter[]{lengthFilter});
		}
		
		etInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				tvWordCount.setText(s.length()+"/"+maxLength);
				if(s.length()>maxLength) {
					tvWordCount.setTextColor(Color.RED);
				} else {
					tvWordCount.setTextColor(Color.parseColor("#607D8B"));
				}
				// Mirrors the box into input_text, which Save reads instead of the EditText.
				if(s.length()>0)
					input_text = s.toString();
				else
					input_text = "";
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
				} catch(Exception e) {
					e.printStackTrace();
				}
				dismiss();
			}
		});

		tvSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
				} catch(Exception e) {
					e.printStackTrace();
				}
				// In SMS mode the text rides on the clicked view's tag and the dialog stays open.
				// Otherwise the save listener gets the text and the dialog closes, but only when a
				// listener is set, so without one Save just hides the keyboard.
				if(sendSMS) {
					v.setTag(input_text);
					if(sendSMSListener!=null) sendSMSListener.onClick(v);
				} else {
					if(mListener!=null) {
						mListener.onSave(input_text, input_view_id, parent);
						dismiss();
					}
				}
			}
		});
		
		if(sendSMS) {
			tvSave.setText(getContext().getResources().getString(R.string.sms_send));
		}
		
		// Waits one second before focusing the box and forcing the keyboard open.
		new Handler().postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	etInput.requestFocus();
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etInput, InputMethodManager.SHOW_FORCED);
	        }
	    }, 1000);
		
		// The SMS hint takes precedence over any hint given to setHint.
		if(etInput != null) {
			if(sendSMS)
				etInput.setHint(mContext.getResources().getString(R.string.send_sms_hint));
			else
				etInput.setHint(hint);
		}
		
	}
	
	int maxLength;
	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	protected boolean handleBackPressed() {
		dismiss();
		return true;
	}

	TextInputDialogOnSaveListener mListener;
	int input_view_id;
	/**
	 * v_id and parentView are not used here except to be passed back to onSave.
	 */
	public void setTextInputListener(TextInputDialogOnSaveListener listener, int v_id, View parentView) {
		mListener = listener;
		input_view_id = v_id;
		parent = parentView;
	}
	
	/**
	 * Read when the views are connected, so it must be set before the dialog is created to appear
	 * in the box.
	 */
	public void setText(String input) {
		input_text = input;
	}
	
	View.OnClickListener sendSMSListener;
	public void setSendSMSListener(View.OnClickListener listener) {
		sendSMSListener = listener;
	}

	/**
	 * Read in onCreate, so it must be set before the dialog is created.
	 */
	public void setIsNumOnly(boolean value) {
		isNumOnly = value;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setHint(String value) {
		hint = value;
	}

}
