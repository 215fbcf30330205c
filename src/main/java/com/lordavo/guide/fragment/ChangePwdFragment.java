/*
 * Lets a logged-in user change their password from a three-field form and then logs them out once
 * the server accepts it. Tapping update runs checkPassword, which validates the fields locally and
 * only then calls changePassword. changePassword sends the encrypted old and new passwords with
 * the token and guide id from the host activity's login info. A result of "1" leads to
 * handleLogout, which ends the server session, shows a success dialog and logs the activity out
 * when that dialog is confirmed. Each request task is kept in a field so that starting a new one
 * cancels the previous one.
 */
package com.lordavo.guide.fragment;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordavo.guide.Crypto;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.widget.LabelEditText;

public class ChangePwdFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * The arguments bundle is attached only when it is non-null, so a null leaves the fragment
	 * with no arguments at all.
	 */
	public static BaseFragment newInstance(Bundle args) {
		BaseFragment result = new ChangePwdFragment();

		if (args != null) {
			result.setArguments(args);
		}

		return result;
	}

	ImageView ivBack;
	TextView tvSubTitle;
	TextView tvError;
	LabelEditText etOld;
	LabelEditText etNew;
	LabelEditText etConfirmNew;
	Button btnUpdate;

	/**
	 * Kept so that a repeated update or logout cancels the request still in flight before a new
	 * task is created.
	 */
	ConnectionManager.LogoutTask mLogoutTask;
	ConnectionManager.UpdatePasswordTask mUpdatePasswordTask;
	
	ProgressBar pb;

	@Override
	protected int setLayoutId() {
		return R.layout.fragment_change_password;
	}

	@Override
	protected void connectViews() {
		pb = (ProgressBar) findViewById(R.id.pb);
		ivBack = (ImageView) findViewById(R.id.iv_header_left);
		tvSubTitle = (TextView) findViewById(R.id.tv_lordavo_guide_main_subheader);
		tvError = (TextView) findViewById(R.id.tv_error);
		etOld = (LabelEditText) findViewById(R.id.let_old_pwd);
		etOld.showEditTextClearButton(true);
		etNew = (LabelEditText) findViewById(R.id.let_new_pwd);
		etNew.showEditTextClearButton(true);
		etConfirmNew = (LabelEditText) findViewById(R.id.let_new_pwd_confirm);
		etConfirmNew.showEditTextClearButton(true);
		btnUpdate = (Button) findViewById(R.id.btn_update);

		// This screen uses only the header's left back icon, so both right icons are hidden while
		// still taking up their space.
		findViewById(R.id.iv_header_right1).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_header_right2).setVisibility(View.INVISIBLE);

		ivBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});

		btnUpdate.setOnClickListener(this);
	}

	@Override
	protected void setTextLang() {
		tvSubTitle.setText(R.string.profile_update_password);
		etOld.setIsPWD(true);
		etNew.setIsPWD(true);
		etConfirmNew.setIsPWD(true);
		// Only the last character of the hint is coloured red, so each hint string must be
		// non-empty; a 13-character hint gets the span from 12 to 13.
		SpannableString s = new SpannableString(getResources().getString(R.string.profile_old_pw));
		int stringLength = s.length();
		s.setSpan(new ForegroundColorSpan(Color.RED), stringLength - 1, stringLength, 0);
		etOld.setHint(s);
		s = new SpannableString(getResources().getString(R.string.profile_new_pw));
		stringLength = s.length();
		s.setSpan(new ForegroundColorSpan(Color.RED), stringLength - 1, stringLength, 0);
		etNew.setHint(s);
		s = new SpannableString(getResources().getString(R.string.profile_confirm_new_pw));
		stringLength = s.length();
		s.setSpan(new ForegroundColorSpan(Color.RED), stringLength - 1, stringLength, 0);
		etConfirmNew.setHint(s);
		etOld.setUpView();
		etNew.setUpView();
		etConfirmNew.setUpView();
	}

	@Override
	public void onClick(View arg0) {
		// Only the update button sends clicks here, because the back icon has its own listener.
		if (arg0 == btnUpdate) {
			checkPassword();
		}
	}

	/**
	 * The checks run in a fixed order and the first failure sets the only message shown, so an
	 * empty old password is reported even if the new fields also mismatch. Format is checked only
	 * after the two new passwords match.
	 */
	public void checkPassword() {
		String message = "";
		String oldPw = etOld.getInput();
		String newPw = etNew.getInput();
		String confirmNewPw = etConfirmNew.getInput();
		Resources res = getResources();

		if (oldPw == null || oldPw.length() == 0) {
			message = res.getString(R.string.profile_no_old_pw);
		} else if (newPw == null || newPw.length() == 0) {
			message = res.getString(R.string.profile_no_new_pw);
		} else if (confirmNewPw == null || confirmNewPw.length() == 0) {
			message = res.getString(R.string.profile_no_new_confirm_pw);
		} else if (!confirmNewPw.equals(newPw)) {
			message = res.getString(R.string.profile_no_and_confirm_not_the_same);
		} else if (!Utility.passwordFormatCorrect(newPw)) {
			message = res.getString(R.string.profile_new_pw_wrong_format);
		}

		// An empty message means every check passed, which hides the error label and starts the
		// request.
		if (message.length() > 0) {
			tvError.setText(message);
			tvError.setVisibility(View.VISIBLE);
		} else {
			tvError.setVisibility(View.INVISIBLE);
			changePassword();
		}
	}

	private void showNoNetworkConnection() {
		Utility.showAlert(getContext(), null, getResources().getString(R.string.no_network_connection_error),
                getResources().getString(R.string.confirm), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, false);
	}

	/**
	 * Without a network connection only an alert is shown and no task is created. The inputs are
	 * read again from the fields rather than passed in from checkPassword.
	 */
	public void changePassword() {
		if (!Utility.isConnectedToNetwork(getContext())) {
			showNoNetworkConnection();
		} else {
			if (mUpdatePasswordTask != null) {
				mUpdatePasswordTask.cancel(true);
				mUpdatePasswordTask = null;
			}

			mUpdatePasswordTask = new ConnectionManager.UpdatePasswordTask() {
				@Override
				public void onPostExecute(String result) {
					super.onPostExecute(result);

					// A null result does nothing. A result longer than one character is treated as
					// a message to show the user, "1" starts the logout, and any other single
					// character does nothing.
					if (result != null) {
						if (result.length() > 1) {
							Utility.showAlert(mParentActivity, null, result, getResources().getString(R.string.confirm),
									null, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}, null, true);
						} else if (result.equals("1")) {
							handleLogout();
						}
					}
				}
			};

			// The host activity must be a LordavoGuideMainActivity, because the token and guide id
			// come from its login info.
			ObjectClass.LoginResultObject result = ((LordavoGuideMainActivity) mParentActivity).getLoginInfo();
			String oldPw = etOld.getInput();
			String newPw = etNew.getInput();
			// Both passwords go through Crypto.encrypt before being handed to the task, so plain
			// text never reaches setParams.
			mUpdatePasswordTask.setParams(result.token, result.guide_info.guide_id, Crypto.encrypt(oldPw),
					Crypto.encrypt(newPw));
			// Unlike the logout task, this task is given the progress bar directly instead of
			// toggling it in overridden callbacks.
			mUpdatePasswordTask.setProgressBar(pb);
			mUpdatePasswordTask.execute();
		}
	}

	/**
	 * Called only after a successful password change. It ends the server session with the current
	 * token, and the activity's own logout runs only when the user confirms the success dialog.
	 */
	public void handleLogout() {
		if (mLogoutTask != null) {
			mLogoutTask.cancel(true);
			mLogoutTask = null;
		}

		ObjectClass.LoginResultObject result = ((LordavoGuideMainActivity) mParentActivity).getLoginInfo();

		mLogoutTask = new ConnectionManager.LogoutTask() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();

				// The progress bar is checked for null because these callbacks can run before
				// connectViews has set it.
				if (ChangePwdFragment.this.pb != null) {
					ChangePwdFragment.this.pb.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPostExecute(String result) {
				super.onPostExecute(result);

				if (ChangePwdFragment.this.pb != null) {
					ChangePwdFragment.this.pb.setVisibility(View.GONE);
				}

				// The dialog is shown whatever the logout result is, since the password change has
				// already succeeded by this point.
				Utility.showAlert(getContext(), R.string.profile_update_password, R.string.profile_update_password_success,
						R.string.reset_pwd_pos, 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								((LordavoGuideMainActivity) mParentActivity).logout();
							}
						}, null, false);
			}
		};

		mLogoutTask.setParams(result.token);
		mLogoutTask.execute();
	}
}
