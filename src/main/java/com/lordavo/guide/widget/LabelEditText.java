/*
 * Builds a labelled text field: a label TextView above a CustomEditText, both inflated from a
 * layout. The flag setters only store values, and setUpView throws away the children and rebuilds
 * them from those values. Flag and hint changes therefore show only after the next rebuild, which
 * setInputText and showEditTextClearButton trigger themselves. While editing is enabled, a text
 * watcher mirrors the typed text into inputText, shows the label only when there is text, and
 * raises the edit flag in PersonalInfoDetailFragment.
 */
package com.lordavo.guide.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavo.guide.Configure;
import com.lordavo.guide.R;
import com.lordavo.guide.fragment.PersonalInfoDetailFragment;

public class LabelEditText extends LinearLayout {
	

	Context mContext;

	TextView tvLabel;
	CustomEditText etInput;
	
	/**
	 * When true, the field cannot be focused or typed in, and taps go to etListener instead.
	 */
	boolean disable_edittext;

	LayoutInflater mLayoutInflater;
	boolean showEditTextClearButton = false;

	SpannableString hint;
	String inputText;
	boolean isNum;
	boolean isEmail;
	boolean isPhone;
	boolean isPWD;
	
	/**
	 * setUpView reads this only while building, so it must be set before the rebuild it should
	 * apply to.
	 */
	View.OnClickListener etListener;

	public LabelEditText(Context context) {
		super(context);
		mContext = context;
		setOrientation(VERTICAL);
		// At this point every flag still has its default, so the first build has a plain field
		// with no hint and no clear button.
		setUpView();
	}

	public LabelEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setOrientation(VERTICAL);
		setUpView();
	}

	public LabelEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setOrientation(VERTICAL);
		setUpView();
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void setHint(SpannableString hint) {
		this.hint = hint;
	}

	public String getInput() {
		// Returns an empty string instead of null before any text has been given or typed.
		return inputText == null ? "" : inputText;
	}
	
	public void setIsPWD(boolean value) {
		isPWD = value;
	}

	public void setIsNumberOnly(boolean value) {
		isNum = value;
	}
	
	public void setIsEmail(boolean value) {
		isEmail = value;
	}
	
	public void setIsPhone(boolean value) {
		isPhone = value;
	}
	
	public void setInputText(String input) {
		inputText = input;
		setUpView();
	}

	public void showEditTextClearButton(boolean value) {
		showEditTextClearButton = value;
		setUpView();
	}
	
	public void setUpView() {
		// Clearing first keeps repeated rebuilds from stacking copies of the layout; each call
		// also yields a fresh etInput with no old watchers.
		removeAllViews();
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = mLayoutInflater.inflate(R.layout.layout_label_edittext, null);
		tvLabel = (TextView)mView.findViewById(R.id.tv_label_edittext_label);
		tvLabel.setText(hint);
		tvLabel.setVisibility(View.INVISIBLE);
		etInput = (CustomEditText)mView.findViewById(R.id.et_label_edittext);
		if(! showEditTextClearButton) {
			etInput.hideShowClearButton();
		}
		etInput.setHint(hint);
		// Only the first true flag is used: password, then number, then email, then phone. With
		// isNum and isEmail both true the field is numeric, and with no flag set the layout's own
		// input type stays.
		if(isPWD) {
			etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if(isNum) {
			etInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if(isEmail) {
			etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if(isPhone) {
			etInput.setInputType(InputType.TYPE_CLASS_PHONE);
		}

		// The text is set before the watcher is attached, so prefilled text does not mark the form
		// as edited.
		if( !(inputText == null || inputText.isEmpty()) ) {
			etInput.setText(inputText);
			tvLabel.setVisibility(View.VISIBLE);
		}

		if(! disable_edittext) {
			etInput.addTextChangedListener(new GenericTextWatcher());
		} else {
			etInput.setFocusable(false);
			etInput.setFocusableInTouchMode(false);
			etInput.setClickable(true);
			if(etListener!= null) {
				etInput.setOnClickListener(etListener);
			}
			int padding_start = etInput.getPaddingLeft();
			// Keeps the left padding, zeroes top and bottom, and sets the right to 30 scaled by
			// density, e.g. 60 px at density 2.0.
			etInput.setPadding(padding_start, 0, (int)(30 * Configure.SCREEN_DENSITY), 0);
		}
		addView(mView);
	}
	
	public void setDisableEditText(boolean value) {
		disable_edittext = value;
	}
	
	public void setEditTextClickListener(View.OnClickListener value) {
		etListener = value;
	}
	
	private class GenericTextWatcher implements TextWatcher {

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        // count is how many existing characters are about to be replaced; afterTextChanged
	        // sets the final visibility anyway.
	        if(count >= 1) {
	        	if(tvLabel.getVisibility() == View.INVISIBLE) {
	        		tvLabel.setVisibility(View.VISIBLE);
	        	}
	        } else {
	        	if(tvLabel.getVisibility() == View.VISIBLE) {
	        		tvLabel.setVisibility(View.INVISIBLE);
	        	}
	        }
	    }
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	// count is the number of new characters; deleting one character from "ab" gives 0 and
	    	// hides the label, then afterTextChanged shows it again because one character is left.
	    	if(count >= 1) {
	        	if(tvLabel.getVisibility() == View.INVISIBLE) {
	        		tvLabel.setVisibility(View.VISIBLE);
	        	}
	        } else {
	        	if(tvLabel.getVisibility() == View.VISIBLE) {
	        		tvLabel.setVisibility(View.INVISIBLE);
	        	}
	        }
	    }
	    @Override
	    public void afterTextChanged(Editable s) {
	    	// Runs for every change after the watcher is attached, typed or set in code.
	    	PersonalInfoDetailFragment.has_edited = true;
	    	if(s.length() == 0) {
	    		tvLabel.setVisibility(View.INVISIBLE);
	    	} else {
	    		tvLabel.setVisibility(View.VISIBLE);
	    	}
	    	inputText = s.toString();
	    }
	}
}
