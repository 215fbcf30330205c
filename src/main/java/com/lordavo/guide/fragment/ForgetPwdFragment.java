/*
 * Drives a forgotten-password reset: the user requests an SMS code for a mobile number, then
 * submits the code with a new password twice. sendSMS validates the number, sends the request and,
 * on success, starts a countdown; the countdown blocks further requests until it runs out. A Timer
 * ticks once a second on its own thread and posts to myHandler, which alone updates time_left and
 * the send label. prepareResetPwd validates all fields, and resetPwd sends the encrypted password
 * with the code and the device id. The screen background is picked from a shared image list, and a
 * state listener waits for that list if it is still empty.
 */
package com.lordavo.guide.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavo.guide.AppApplication;
import com.lordavo.guide.Crypto;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.Preferences;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.widget.CustomEditText;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ForgetPwdFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "ForgetPwdFragment";

    
    ProgressBar pb;
    RelativeLayout rlBG;
    ImageView ivBack;
    CustomEditText etMobile;
    EditText etSMSCode;
    TextView tvSendSMS;
    TextView tvMobileError;
    TextView tvSMSError;
    RelativeLayout rlNewPwd;
    CustomEditText etNewPwd;
    CustomEditText etReNewPwd;
    TextView tvPwdFormatError;
    TextView tvDone;
    
    ConnectionManager.ForgetPasswordTask mForgetPasswordTask;
    ConnectionManager.SendSMSTask mSendSMSTask;
    
	/**
	 * The timer, the seconds left and the waiting flag together form the countdown state; they are
	 * set by startSMSTimer and cleared by the handler when the count passes zero.
	 */
	Timer timer;
    int time_left;
    
    boolean waiting_timer_reset;

    public static BaseFragment newInstance(Bundle args) {
        BaseFragment result = new ForgetPwdFragment();

        if (args != null) {
            result.setArguments(args);
        }

        return result;
    }
    
    
    /**
     * The Timer thread only posts this message code; decrementing and every label change happen
     * here in the handler, so the views are updated from the handler's thread instead of the timer
     * thread.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 291) {
            	try {
					time_left -= 1;
					// The count is decremented before it is formatted, so a start of 180 first
					// shows "02 : 59". The first tick arrives with no delay.
					String textString =  String.format("%02d : %02d", time_left/60, time_left%60);
					tvSendSMS.setText(textString);
					
					// The count stops only after dropping below zero, so a 180-second countdown
					// takes 181 ticks. Clearing the flag then lets sendSMS run again, and the
					// label returns to its send text.
					if (time_left < 0) {
						timer.cancel();
				        timer = null;
						waiting_timer_reset = false;
						tvSendSMS.setText(R.string.reg_send_sms);
					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
        }
    };
    
    AppApplication.GlobalStateChangedListener mGlobalStateChangedListener
	= new AppApplication.GlobalStateChangedListener() {
		@Override
		public void onStateChanged(String variable) {
			// Only the "regBG" variable matters here; it signals that the background list may now
			// be filled.
			if (variable.equals("regBG")) {
				setBG();
			}
		}
	};
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setBG();
    }
    
    /**
     * If the shared list is null or empty, the fragment subscribes under TAG and tries again when
     * notified; once an image is applied, the subscription is removed so later changes are
     * ignored.
     */
    private void setBG() {
		if (AppApplication.alRegBGs == null || AppApplication.alRegBGs.size() <= 0) {
			AppApplication.addGlobalStateChangedListener(TAG, mGlobalStateChangedListener);
		} else {
			Calendar c = Calendar.getInstance();
			long t = c.getTimeInMillis();
			// The current time in milliseconds modulo the list size picks the image, so with 3
			// images a time ending in 1000 gives 1000 % 3 = 1.
			int index = (int) (t % AppApplication.alRegBGs.size());

			Bitmap b = AppApplication.alRegBGs.get(index);
			Drawable d = new BitmapDrawable(getResources(),b);
			rlBG.setBackground(d);
			AppApplication.removeGlobalStateChangedListener(TAG);
		}
	}

	@Override
    protected int setLayoutId() {
        return R.layout.fragment_forget_password;
    }

    @Override
    protected void connectViews() {
        pb = (ProgressBar) findViewById(R.id.pb);
        rlBG = (RelativeLayout) findViewById(R.id.rl_forget_pwd_bg);
        ivBack = (ImageView) findViewById(R.id.iv_log_reg_activity_back);
        etMobile = (CustomEditText) findViewById(R.id.et_forget_pwd_mobile_num);
        etSMSCode = (EditText) findViewById(R.id.et_forget_pwd_sms);
        tvSendSMS = (TextView) findViewById(R.id.tv_forget_pwd_send_sms);
        tvSMSError = (TextView) findViewById(R.id.tv_forget_pwd_error_msg);
        tvMobileError = (TextView) findViewById(R.id.tv_forget_pwd_mobile_num_error);
        rlNewPwd = (RelativeLayout) findViewById(R.id.rl_forget_pwd_new_pwd);
        etNewPwd = (CustomEditText) findViewById(R.id.et_forget_pwd_new_pwd);
        etReNewPwd = (CustomEditText) findViewById(R.id.et_forget_pwd_new_pwd_confirm);
        tvDone = (TextView) findViewById(R.id.tv_forget_pwd_done);
        tvPwdFormatError = (TextView) findViewById(R.id.tv_forget_pwd_format_error);

        tvSMSError.setVisibility(View.INVISIBLE);
        tvMobileError.setVisibility(View.INVISIBLE);
        tvPwdFormatError.setVisibility(View.INVISIBLE);
        
        tvSendSMS.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        tvDone.setOnClickListener(this);
    }

    @Override
    protected void setTextLang() {
    	// Each hint colours only its last character red, so every one of these strings must be
    	// non-empty.
    	SpannableString s = new SpannableString(getResources().getString(R.string.mobile_num_asterisk));
    	int stringLength = s.length();
    	s.setSpan(new ForegroundColorSpan(Color.RED), stringLength - 1, stringLength, 0);
		etMobile.setHint(s);
		s = new SpannableString(getResources().getString(R.string.verification_code_asterisk));
		stringLength = s.length();
		s.setSpan(new ForegroundColorSpan(Color.RED), stringLength - 1, stringLength, 0);
		etSMSCode.setHint(s);
		s = new SpannableString(getResources().getString(R.string.new_password_asterisk));
		stringLength = s.length();
		s.setSpan(new ForegroundColorSpan(Color.RED), stringLength - 1, stringLength, 0);
		etNewPwd.setHint(s);
		s = new SpannableString(getResources().getString(R.string.login_password_confirm_asterisk));
		stringLength = s.length();
		s.setSpan(new ForegroundColorSpan(Color.RED), stringLength - 1, stringLength, 0);
		etReNewPwd.setHint(s);
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view id; the back icon, the send-code label and the done label are
        // the only views registered in connectViews.
        switch (v.getId()) {
            case R.id.iv_log_reg_activity_back:
                getActivity().onBackPressed();
                break;
            case R.id.tv_forget_pwd_send_sms:
                sendSMS();
                break;
            case R.id.tv_forget_pwd_done:
                prepareResetPwd();
                break;
            default:
                break;
        }
    }

    private void sendSMS() {
    	// While a countdown runs, taps on the send label are ignored entirely, with no message
    	// shown.
    	if (!waiting_timer_reset) {
			// A trimmed number shorter than 11 characters is rejected before the fuller isMobileNO
			// check; both failures show the same message.
			if (etMobile.getText().toString().trim().length() < 11) {
				tvMobileError.setVisibility(View.VISIBLE);
				tvMobileError.setText(R.string.reg_mobile_format_error);
            } else {
				String mobile = etMobile.getText().toString().trim();

                if (!Utility.isMobileNO(mobile)) {
                    tvMobileError.setText(R.string.reg_mobile_format_error);
                    tvMobileError.setVisibility(View.VISIBLE);
                } else {
                    tvMobileError.setVisibility(View.INVISIBLE);
                    tvSMSError.setVisibility(View.INVISIBLE);
					
					if (!Utility.isConnectedToNetwork(getContext())) {
						showNoNetworkConnection();
					} else {
						// A previous send task is cancelled before a new one is created, so only
						// the latest request's callbacks affect the countdown.
						if (mSendSMSTask != null) {
							mSendSMSTask.cancel(true);
						}
						
						mSendSMSTask = new ConnectionManager.SendSMSTask() {
							@Override
							public void onPreExecute() {
								super.onPreExecute();
								
								if (ForgetPwdFragment.this.pb != null) {
									ForgetPwdFragment.this.pb.setVisibility(View.VISIBLE);
								}
							}
								
							@Override
							public void onPostExecute(ObjectClass.SendSMSResult result) {
								super.onPostExecute(result);
								
								if (ForgetPwdFragment.this.pb != null) {
									ForgetPwdFragment.this.pb.setVisibility(View.GONE);
								}
								
								if (result != null) {
									// An ok value of "0" means the send failed; the server's error
									// is shown only when it is non-empty. Any other ok value is
									// taken as success.
									if (result.ok.equals("0")) {
										if (result.error != null && !result.error.isEmpty()) {
											Utility.showAlert(mParentActivity, null, result.error, getResources().getString(R.string.confirm), null, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											}, null, true);
										}
                                    } else {
                                        // The server countdown is in minutes and is turned into
                                        // seconds, so 2 gives 120; a value of zero or less falls
                                        // back to 180 seconds.
                                        if (result.countdown > 0) {
                                            startSMSTimer(result.countdown * 60);
                                        } else {
                                            startSMSTimer(180);
                                        }
									}
								}
							}
						};
						
						mSendSMSTask.setParams(mobile, "0");
						mSendSMSTask.execute();
					}
				}
			}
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
     * Unlike a first-failure check, the mobile, code and password groups are each checked, so all
     * three error labels are updated in one tap and isCorrect records whether any group failed.
     */
    private void prepareResetPwd() {
        String mobile = etMobile.getText().toString().trim();
        boolean isCorrect = true;

        if (!Utility.isMobileNO(mobile)) {
            tvMobileError.setText(R.string.reg_mobile_format_error);
            tvMobileError.setVisibility(View.VISIBLE);
            isCorrect = false;
        } else {
            tvMobileError.setVisibility(View.INVISIBLE);
        }

        // The SMS code only has to be non-empty; it is not trimmed here or when it is sent.
        if (etSMSCode.getText().length() < 1) {
            tvSMSError.setText(R.string.please_sms_code);
            tvSMSError.setVisibility(View.VISIBLE);
            isCorrect = false;
        } else {
            tvSMSError.setVisibility(View.INVISIBLE);
        }

        // Within the password group the first failure wins: empty new password, empty
        // confirmation, bad format, then mismatch. Both passwords are compared after trimming.
        if (etNewPwd.getText().length() <= 0) {
            tvPwdFormatError.setText(R.string.profile_no_new_pw);
            tvPwdFormatError.setVisibility(View.VISIBLE);
            isCorrect = false;
        } else if (etReNewPwd.getText().length() <= 0) {
            tvPwdFormatError.setText(R.string.please_re_input_pwd);
            tvPwdFormatError.setVisibility(View.VISIBLE);
            isCorrect = false;
        } else if (!Utility.passwordFormatCorrect(etNewPwd.getText().toString().trim())) {
            tvPwdFormatError.setText(R.string.reg_pwd_combination);
            tvPwdFormatError.setVisibility(View.VISIBLE);
            isCorrect = false;
        } else {
            String pwd = etNewPwd.getText().toString().trim();
            String pwdConfirm = etReNewPwd.getText().toString().trim();
            if (!pwd.equals(pwdConfirm)) {
                tvPwdFormatError.setText(R.string.two_password_not_match);
                tvPwdFormatError.setVisibility(View.VISIBLE);
                isCorrect = false;
            }  else {
                tvPwdFormatError.setVisibility(View.INVISIBLE);
            }
        }

        if (isCorrect) {
            // The trimmed password is sent, so leading or trailing spaces typed by the user are
            // not part of the new password.
            resetPwd(etSMSCode.getText().toString(), mobile, etNewPwd.getText().toString().trim());
        }
    }

    private void resetPwd(String sms, String mobile, String pwd) {
    	if (!Utility.isConnectedToNetwork(getContext())) {
            showNoNetworkConnection();
        } else {
            // Any earlier reset request is cancelled and dropped first, so only one reset is in
            // flight.
            if (mForgetPasswordTask != null) {
                mForgetPasswordTask.cancel(true);
                mForgetPasswordTask = null;
            }

            mForgetPasswordTask = new ConnectionManager.ForgetPasswordTask() {
                @Override
                public void onPreExecute() {
                    super.onPreExecute();

                    if (ForgetPwdFragment.this.pb != null) {
                        ForgetPwdFragment.this.pb.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPostExecute(String result) {
                    super.onPostExecute(result);

                    if (ForgetPwdFragment.this.pb != null) {
                        ForgetPwdFragment.this.pb.setVisibility(View.GONE);
                    }

                    if (result != null) {
                        // A result longer than one character is shown to the user as a message,
                        // "1" is success, and any other single character or a null result does
                        // nothing.
                        if (result.length() > 1) {
                            Utility.showAlert(mParentActivity, null, result, getResources().getString(R.string.confirm),
                                    null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, null, true);
                        } else if (result.equals("1")) {
							// On success the countdown is stopped before the dialog, and
							// confirming the dialog leaves the screen through the activity's back
							// handling.
							disableTimer();
                            Utility.showAlert(getContext(), R.string.forget_pwd, R.string.reset_pwd_success_msg,
									R.string.reset_pwd_pos, 0, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										mParentActivity.onBackPressed();
									}
								}, null, false);
                        }
                    }
                }
            };

            // The password passes through Crypto.encrypt, while the mobile number, SMS code and
            // device id from Preferences are sent as they are.
            mForgetPasswordTask.setParams(mobile, Crypto.encrypt(pwd), sms, Preferences.getUDID(getContext()));
            mForgetPasswordTask.execute();
        }
    }

	/**
	 * Only cancels a running timer; the timer field, the waiting flag and the label stay as they
	 * were.
	 */
	private void disableTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * Any running timer is cancelled first so that only one countdown ticks. Setting the flag
	 * before scheduling makes sendSMS ignore taps from the moment the countdown starts.
	 */
	private void startSMSTimer(int time) {
		if (timer != null) {
			timer.cancel();
	        timer = null;
		}
		
		waiting_timer_reset = true;
       
        time_left = time;
        
        timer = new Timer();
        // Fixed-rate scheduling with no initial delay and a one-second period posts one tick per
        // second, starting at once.
        timer.scheduleAtFixedRate(
           new TimerTask(){
              @Override
              public void run() {
                  myHandler.sendEmptyMessage(291);
              }}, 0, 1000);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Leaving the screen stops its requests, the countdown and the background listener, whose
		// callbacks would otherwise reach a detached fragment.
		if (mForgetPasswordTask != null) {
			mForgetPasswordTask.cancel(true);
		}
		if (mSendSMSTask != null) {
			mSendSMSTask.cancel(true);
		}
		disableTimer();
		AppApplication.removeGlobalStateChangedListener(TAG);
	}
	
}
