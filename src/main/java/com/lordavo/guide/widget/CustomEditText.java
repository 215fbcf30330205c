/*
 * updateClearButton is the one place that decides the right compound drawable. It runs after every
 * text change, on every focus change, and when the button is turned off, and it keeps the left,
 * top and bottom drawables as they are. onTouchEvent empties the field when a finger lifts over
 * the button, which fires the watcher and so hides the button again.
 */
package com.lordavo.guide.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.lordavo.guide.R;

/**
 * EditText with a clear button at its right end, shown while it has focus and text. Tapping the
 * button empties the field. hideShowClearButton turns the button off.
 */
public class CustomEditText extends EditText {
	private Drawable mClearDrawable;
	private boolean mShowClearButton = true;

	public CustomEditText(Context context) {
		super(context);
		init();
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mClearDrawable = getResources().getDrawable(R.drawable.btn_clear_fill_on);
		// Bounds must be set here because setCompoundDrawables draws with the bounds the drawable
		// already has.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateClearButton();
			}
		});
	}

	public void hideShowClearButton() {
		mShowClearButton = false;
		updateClearButton();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearButton();
	}

	private void updateClearButton() {
		Drawable[] d = getCompoundDrawables();
		// Example: focused with "ab", the button shows; once emptied, or after losing focus, it
		// hides; after hideShowClearButton it never shows.
		boolean show = mShowClearButton && isFocused() && length() > 0;
		setCompoundDrawables(d[0], d[1], show ? mClearDrawable : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: with width 400, right padding 16 and a 48-wide icon, a lift at x >= 336 clears
		// the text, but only while the button is showing.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - mClearDrawable.getBounds().width())
			setText("");
		// The event still goes to EditText, so cursor and focus handling go on as usual.
		return super.onTouchEvent(event);
	}
}
