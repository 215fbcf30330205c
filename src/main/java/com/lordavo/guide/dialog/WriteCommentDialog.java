/*
 * Writes a comment and sends it with the device's UDID through ConnectionManager.WriteCommentTask,
 * then reports success or failure in an alert. connectViews wires the character counter and a
 * one-shot layout listener that pins the container's height. onCreate wires the back and submit
 * buttons and opens the keyboard after half a second. Leaving through the back arrow or Back key
 * with text in the box asks whether to submit first, while an empty box closes straight away.
 */
package com.lordavo.guide.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavo.guide.Preferences;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.api.ConnectionManager;

public class WriteCommentDialog extends BasicDialog {
	ImageView ivBack;
	TextView tvTitle, tvWordCount;
	EditText etInput;
	public WriteCommentDialog(Context context) {
		super(context, R.style.SlideDialogTheme);
	}
	
	public WriteCommentDialog(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	protected int setLayoutID() {
		return R.layout.dialog_write_comment;
	}
	
	Button btnSubmit;
	@Override
	protected void connectViews() {
		ivBack = (ImageView) findViewById(R.id.iv_header_left);
		tvTitle = (TextView) findViewById(R.id.tv_header_title);
		tvWordCount = (TextView) findViewById(R.id.tv_write_comment_word_count);
		etInput = (EditText) findViewById(R.id.et_text_input);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		llWriteComment = (LinearLayout) findViewById(R.id.dialog_write_comment);
		// Registered here so gListener runs on the container's first layout pass.
		llWriteComment.getViewTreeObserver().addOnGlobalLayoutListener(gListener);
		etInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// maxLength only drives the counter; no filter limits the text, so past 500
				// characters the counter turns red.
				tvWordCount.setText(s.length()+"/"+maxLength);
				if(s.length()>maxLength) {
					tvWordCount.setTextColor(Color.RED);
				} else {
					tvWordCount.setTextColor(Color.parseColor("#607D8B"));
				}
				// input_text follows the box, though submitComment reads the EditText directly.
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
		// Text given to setText before the dialog shows starts in the box and goes out on submit.
		etInput.setText(input_text);
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unsent text goes through the confirm alert; only an empty box hides the keyboard
				// and closes here.
				if(etInput.getText().length()>0) {
					showEdittedAlert();
				} else {
					try {
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
					} catch(Exception e) {
						e.printStackTrace();
					}
					dismiss();
				}
			}
		});
		
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitComment();
			}
		});
		
		// Half a second after creation, focuses the box and forces the keyboard open.
		new Handler().postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	etInput.requestFocus();
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etInput, InputMethodManager.SHOW_FORCED);
	        }
	    }, 500);
		

	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}
	
	@Override
	protected boolean handleBackPressed() {
		// Same choice as the back arrow, but the empty case dismisses without hiding the keyboard.
		if(etInput.getText().length()>0) {
			showEdittedAlert();
		} else {
			dismiss();
		}
		return true;
	}
	
	private void showEdittedAlert() {
		// Checked again so a call with an empty box shows nothing.
		if (etInput.getText().length() > 0) {
			Utility.showAlert(mContext,
					-1,
					R.string.comment_not_yet_submit_msg,
					R.string.submit_comment_pos,
					R.string.submit_comment_neg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Submitting leaves the comment dialog open; it closes only from the
							// success alert's button.
							submitComment();
							dialog.dismiss();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Discarding closes the alert and then the comment dialog, dropping
							// the text.
							dialog.dismiss();
							dismiss();
						}
					}, false);
		}
	}

	/**
	 * Counter limit only; see the watcher in connectViews.
	 */
	int maxLength = 500;
	
	ViewTreeObserver.OnGlobalLayoutListener gListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Once the container has a height over 10 pixels, that height is written into its
			// layout params so it stays fixed at that value.
			if(llWriteComment.getHeight()>10) {
				llWriteComment.getLayoutParams().height = llWriteComment.getHeight();
				llWriteComment.requestLayout();
			}
			// The listener removes itself after its first call whatever the height, so a first
			// pass at 10 pixels or less never pins it. The older removeGlobalOnLayoutListener is
			// tried only if the newer call throws an exception, and any failure there is ignored.
			try {
				llWriteComment.getViewTreeObserver().removeOnGlobalLayoutListener(gListener);
			} catch(Exception e) {
				try{
					llWriteComment.getViewTreeObserver().removeGlobalOnLayoutListener(gListener);
				} catch(Exception e2) {
					
				}
			}
		}
	};
	LinearLayout llWriteComment;
	String input_text;
	
	ConnectionManager.WriteCommentTask mWriteCommentTask;
	private void submitComment(){
		// An empty box only gets a prompt to write something; nothing is sent.
		if(etInput.getText().length()==0){
			Utility.showAlert(getContext(),
					null,
					getContext().getResources().getString(R.string.please_input_comment),
					getContext().getResources().getString(R.string.confirm),
					null,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					},
					null, true);
		} else {
			// Cancels the task held from an earlier submit before starting a new one, so each
			// submit replaces the previous request.
			if(mWriteCommentTask!=null){
				mWriteCommentTask.cancel(true);
			}
			mWriteCommentTask = new ConnectionManager.WriteCommentTask() {
				@Override
				public void onPostExecute(String result) {
					// Only the string "1" counts as success; any other result, or null, shows the
					// failure alert and keeps the dialog open for another try.
					if(result!=null)  {
						if(result.equals("1")){
							Utility.showAlert(getContext(),
									null,
									getContext().getResources().getString(R.string.comment_submit_success),
									getContext().getResources().getString(R.string.confirm),
									null,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Confirming success closes the comment dialog as well
											// as the alert.
											WriteCommentDialog.this.dismiss();
											dialog.dismiss();
										}
									},
									null, true);
						} else {
							Utility.showAlert(getContext(),
									null,
									getContext().getResources().getString(R.string.comment_submit_fail),
									getContext().getResources().getString(R.string.confirm),
									null,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									},
									null, true);
						}
					} else {
						Utility.showAlert(getContext(),
								null,
								getContext().getResources().getString(R.string.comment_submit_fail),
								getContext().getResources().getString(R.string.confirm),
								null,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								},
								null, true);
					}
				}
			};
			// Sends the box's current text, not input_text, together with the UDID from
			// Preferences.
			mWriteCommentTask.setParams(etInput.getText().toString(), Preferences.getUDID(getContext()));
			mWriteCommentTask.execute();
		}
	}
	
	/**
	 * Setting this after the views are connected leaves the box unchanged.
	 */
	public void setText(String input) {
		input_text = input;
	}
}
