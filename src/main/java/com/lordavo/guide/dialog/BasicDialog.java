/*
 * Base for the app's dialogs. It builds the content view in onCreate and routes Back through a
 * hook. Subclasses give the layout id and look up their views in connectViews; a subclass that
 * takes over Back returns true from handleBackPressed.
 */
package com.lordavo.guide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * onCreate sets setLayoutID() as the content and then calls connectViews(), so a subclass's
 * onCreate can use its views right after super.onCreate. Back goes to handleBackPressed first.
 */
public abstract class BasicDialog extends Dialog {
	protected Context mContext;

	public BasicDialog(Context context, int theme) {
		super(context, theme);
		// Kept so that further dialogs can be built from the same context.
		mContext = context;
	}

	protected abstract int setLayoutID();

	protected abstract void connectViews();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(setLayoutID());
		connectViews();
	}

	/**
	 * @return true if back was handled; false lets the dialog cancel as usual
	 */
	protected boolean handleBackPressed() {
		return false;
	}

	@Override
	public void onBackPressed() {
		if (!handleBackPressed())
			super.onBackPressed();
	}
}
