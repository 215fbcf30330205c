/*
 * Runs a registration screen: the user enters a mobile number, password, SMS code and an optional
 * referrer number, agrees to the terms, then submits. Button clicks go through onClick, which
 * either asks the server for an SMS code (sendSMS) or validates the form (verifyTextInput) before
 * startRegistration sends it. After an SMS request, a Timer and a Handler run a per-second
 * countdown that blocks further requests. A social-media sign-up, passed in through the arguments,
 * hides the password fields and sends the social tokens instead. The background image comes from a
 * shared application-wide list and may arrive later through a global state listener.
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
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lordavo.guide.AppApplication;
import com.lordavo.guide.Crypto;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.Preferences;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.main.LoginRegistrationActivity;
import com.lordavo.guide.widget.CustomEditText;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RegistrationFragment extends BaseFragment implements View.OnClickListener{
	
	RelativeLayout rlBG,rlTitleBar, rlNumAndPwd;
	ImageView ivBack;
	CustomEditText etMobileNum,etPwd,etPwdConfirm, etRecMobileNum;
	EditText etSMS;
	TextView tvSendSMS;

	RelativeLayout rlCheckTnC;
	ImageView ivAgreeToTnC;
	TextView tvTnC;
	TextView tvDone;
	TextView tvRegError, tvSMSError,tvRecMobileError, tvTnCError;
	
	/**
	 * Kept so that a new request, or onDestroyView, can cancel the one still running.
	 */
	ConnectionManager.SendSMSTask mSendSMSTask;
	ConnectionManager.RegistrationTask mRegistrationTask;
	
	/**
	 * Countdown state: timer drives the ticks, waiting_timer_reset blocks SMS clicks while it
	 * runs, and sms_countdown holds the seconds left.
	 */
	Timer timer;
	boolean waiting_timer_reset;
	int sms_countdown;
	boolean socialMediaLogin;
	ObjectClass.SocialMediaLoginObject socialMediaObj;
	
    boolean mobileReady, pwdReady, confirmPwdReady ,smsCodeReady, recMobileReady;
    boolean tncChecked;
    
	/**
	 * A null bundle sets no arguments, so onActivityCreated leaves socialMediaLogin false and the
	 * normal password flow applies.
	 */
	public static BaseFragment newInstance(Bundle bundle){
		BaseFragment mRegistrationFragment = new RegistrationFragment();
		if(bundle!=null){
			mRegistrationFragment.setArguments(bundle);
		}
		return mRegistrationFragment;
	}
	
	@Override
	protected int setLayoutId() {
		return R.layout.fragment_registration;
	}

	ProgressBar pb;
	@Override
	protected void connectViews() {

		pb = (ProgressBar)findViewById(R.id.pb);
		
		rlBG = (RelativeLayout)findViewById(R.id.rl_reg_bg);
		
        rlTitleBar = (RelativeLayout)findViewById(R.id.rl_log_reg_activity_title);
        ivBack = (ImageView)findViewById(R.id.iv_log_reg_activity_back);
        rlNumAndPwd = (RelativeLayout)findViewById(R.id.rl_reg_num_n_pwd);
        etMobileNum = (CustomEditText)findViewById(R.id.et_reg_mobile_num);
		// Each required field gets a hint whose final character is coloured red; length-1 to
		// length covers exactly that one character.
		SpannableString hint = new SpannableString(getResources().getString(R.string.mobile_num_asterisk));
        int length = hint.length();
        hint.setSpan(new ForegroundColorSpan(Color.RED), length-1, length, 0);
        etMobileNum.setHint(hint);
        
        etPwd = (CustomEditText)findViewById(R.id.et_reg_pwd);
        hint = new SpannableString(getResources().getString(R.string.login_password_asterisk));
        length = hint.length();
        hint.setSpan(new ForegroundColorSpan(Color.RED), length-1, length, 0);
        etPwd.setHint(hint);
        
        etPwdConfirm = (CustomEditText)findViewById(R.id.et_reg_pwd_confirm);
        hint = new SpannableString(getResources().getString(R.string.login_password_confirm_asterisk));
        length = hint.length();
        hint.setSpan(new ForegroundColorSpan(Color.RED), length-1, length, 0);
        etPwdConfirm.setHint(hint);
        
        etSMS = (EditText)findViewById(R.id.et_reg_sms);
        hint = new SpannableString(getResources().getString(R.string.verification_code_asterisk));
        length = hint.length();
        hint.setSpan(new ForegroundColorSpan(Color.RED), length-1, length, 0);
        etSMS.setHint(hint);
        
        etRecMobileNum = (CustomEditText)findViewById(R.id.et_reg_rec_mobile);
        
        
        tvRegError = (TextView)findViewById(R.id.tv_reg_error);
        tvSendSMS = (TextView)findViewById(R.id.tv_reg_send_sms);
        tvSMSError = (TextView)findViewById(R.id.tv_reg_sms_error);
        tvRecMobileError = (TextView)findViewById(R.id.tv_reg_rec_mobile_error);
        rlCheckTnC = (RelativeLayout)findViewById(R.id.rl_reg_check_tnc);
        ivAgreeToTnC = (ImageView)findViewById(R.id.iv_tnc);
        // tncChecked lives on the fragment, not the view, so a rebuilt view shows the agreement
        // state that was last chosen.
        if(tncChecked){
			ivAgreeToTnC.setImageResource(R.drawable.tnc_chceked);
		}else{
			ivAgreeToTnC.setImageResource(R.drawable.tnc_uncheck);
		}
        tvTnC = (TextView)findViewById(R.id.tv_reg_tnc);
        tvTnCError = (TextView)findViewById(R.id.tv_reg_tnc_not_check);
        tvDone = (TextView)findViewById(R.id.tv_reg_done);
        
        tvRegError.setVisibility(View.INVISIBLE);
        tvSMSError.setVisibility(View.INVISIBLE);
        tvRecMobileError.setVisibility(View.INVISIBLE);
        tvTnCError.setVisibility(View.INVISIBLE);
        
        ivBack.setOnClickListener(this);
        tvSendSMS.setOnClickListener(this);
        ivAgreeToTnC.setOnClickListener(this);
        tvTnC.setOnClickListener(this);
        tvDone.setOnClickListener(this);
        
        // Editing the mobile or password fields hides the shared error label, so an old message
        // does not stay up while the user corrects the input.
        etMobileNum.addTextChangedListener(twTVReg);
        etPwd.addTextChangedListener(twTVReg);
        etPwdConfirm.addTextChangedListener(twTVReg);
        
        etSMS.addTextChangedListener(twTVSMS);
        
        setBG();
	}

	private void setBG(){
		
		// Picks a background by the current time in milliseconds modulo the list size. For
		// example, with 3 images and a time ending in 1000 ms, 1000 % 3 = 1 selects the second
		// bitmap. If none are loaded yet, it waits for a global state change.
		if(AppApplication.alRegBGs != null && AppApplication.alRegBGs.size()>0){
			
			Calendar calendar = Calendar.getInstance();
			long now = calendar.getTimeInMillis();
			Bitmap bmp = AppApplication.alRegBGs.get((int)(now%AppApplication.alRegBGs.size()));
			Drawable dr = new BitmapDrawable(getResources(), bmp);
			rlBG.setBackground(dr);
		}
		else{
			AppApplication.addGlobalStateChangedListener("RegistrationFragment", mGlobalStateChangedListener);
		}
	}
	
	/**
	 * Runs when the global state reports a change. Once images exist it applies one with the same
	 * time-based choice and unregisters, so later changes no longer repaint the background.
	 */
	private void resetBG(){
		if(AppApplication.alRegBGs != null && AppApplication.alRegBGs.size()>0){
			
			Calendar calendar = Calendar.getInstance();
			long now = calendar.getTimeInMillis();
			Bitmap bmp = AppApplication.alRegBGs.get((int)(now%AppApplication.alRegBGs.size()));
			Drawable dr = new BitmapDrawable(getResources(), bmp);
			rlBG.setBackground(dr);
			
			AppApplication.removeGlobalStateChangedListener("RegistrationFragment");
		}
	}
	
	AppApplication.GlobalStateChangedListener mGlobalStateChangedListener = new AppApplication.GlobalStateChangedListener() {
		
		@Override
		public void onStateChanged(String variable) {
			
			// Only the "regBG" key is handled; other global state changes are ignored.
			if(variable.equals("regBG")){
				resetBG();
			}
			
			
		}
	};

	private void showNoNetworkConnection(){
		
		Utility.showAlert(getContext(), null, getResources().getString(R.string.no_network_connection_error), getResources().getString(R.string.confirm), null, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, null, false);
	}
	
	
	/**
	 * Checks the network first, then cancels any earlier SMS task so that only the newest response
	 * updates the screen.
	 */
	private void sendSMS(){
		
		if(!Utility.isConnectedToNetwork(getContext())){
			showNoNetworkConnection();
			return;
		}
		
		if(mSendSMSTask != null){
			mSendSMSTask.cancel(true);
		}
		mSendSMSTask = new ConnectionManager.SendSMSTask(){
			
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				if(pb != null){
					pb.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPostExecute(final ObjectClass.SendSMSResult result) {
				super.onPostExecute(result);
				if(pb != null){
					pb.setVisibility(View.GONE);
				}
				
				// A null result only hides the progress bar. A server error shows an alert, and
				// the countdown starts on dismissal only when ok is "1", at 600 seconds. A clean
				// reply converts its countdown from minutes to seconds, so 2 becomes 120.
				if(result != null){
					if(result.error != null && ! result.error.isEmpty()){
						
						Utility.showAlert(mParentActivity, null, result.error, getResources().getString(R.string.confirm), null, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(result.ok.equals("1")){
									startSMSCountDown(600);
								}
								dialog.dismiss();
							}
						}, null, true);
					}
					else{
						startSMSCountDown(result.countdown*60);
					}
				}
				
			}
		};
		
		mSendSMSTask.setParams(etMobileNum.getText().toString().trim(), "1");
		mSendSMSTask.execute();
	}
	
	/**
	 * Any running timer is cancelled first, so repeated calls never leave two timers decrementing
	 * the same counter. The first tick fires immediately and the rest follow each second.
	 */
	private void startSMSCountDown(int time){
		
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		waiting_timer_reset = true;
		sms_countdown = time;
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// TimerTask runs on a background thread, so it only posts a message; the Handler
				// updates the views on the thread where the fragment created it.
				myHandler.sendEmptyMessage(291);
			}
		}, 0, 1000);
	}
	
	/**
	 * Each tick decrements first and then formats minutes and seconds. Starting from 120, the
	 * first tick shows "01 : 59". The tick that reaches -1 stops the timer, clears the block on
	 * SMS clicks and restores the send label in the same call.
	 */
	Handler myHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		
    		// The message code must match the one posted by the TimerTask in startSMSCountDown.
    		if(msg.what == 291){
    			
    			try{
	    			sms_countdown--;
	    			
	        	    String textString = String.format("%02d : %02d",
	                		(sms_countdown) / 60,
	                		(sms_countdown) % 60);
	        	    tvSendSMS.setText(textString);
	        	    
	    			if(sms_countdown < 0){
	    				timer.cancel();
	    				timer = null;
	    				waiting_timer_reset = false;
	    				tvSendSMS.setText(R.string.reg_send_sms);
	    			}
    			
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    			
    		}

    	}

    };
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Arguments choose the mode; the social login object is read only when the social flag is
		// true.
		if(getArguments() != null){
			socialMediaLogin = getArguments().getBoolean("social_media_reg");
			if(socialMediaLogin){
				socialMediaObj = (ObjectClass.SocialMediaLoginObject)getArguments().getSerializable("social_media_reg_obj");
			}
		}
		
		// etPwd and etPwdConfirm must already be bound here. They are disabled and hidden so
		// social sign-ups never enter a password, and verifyTextInput skips the password checks
		// for them.
		if(socialMediaLogin){
			etPwd.setEnabled(false);
			etPwd.setClickable(false);
			etPwd.setFocusable(false);
			etPwdConfirm.setEnabled(false);
			etPwdConfirm.setClickable(false);
			etPwdConfirm.setFocusable(false);
			etPwd.setVisibility(View.INVISIBLE);
			etPwdConfirm.setVisibility(View.INVISIBLE);
		}
	}


	@Override
	protected void setTextLang() {
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.iv_log_reg_activity_back:
			getActivity().onBackPressed();
			break;
		case R.id.tv_reg_send_sms:
			// Clicks are ignored while a countdown is running. Otherwise the number must pass
			// Utility.isMobileNO; an empty field and a malformed one get different messages.
			if(!waiting_timer_reset){
				
				if(Utility.isMobileNO(etMobileNum.getText().toString().trim())){
					tvRegError.setVisibility(View.INVISIBLE);
					tvSMSError.setVisibility(View.INVISIBLE);
					sendSMS();
				}
				else{
					tvRegError.setVisibility(View.VISIBLE);
					if(etMobileNum.getText().length() == 0){
						tvRegError.setText(getResources().getString(R.string.reg_mobile_missing));
					}
					else{
						tvRegError.setText(getResources().getString(R.string.reg_mobile_format_error));
					}
				}
			}
			break;
		case R.id.iv_tnc:
			
			tncChecked = !tncChecked;
			
            if(tncChecked){
            	ivAgreeToTnC.setImageResource(R.drawable.tnc_chceked);
            }else{
            	ivAgreeToTnC.setImageResource(R.drawable.tnc_uncheck);
            }
			break;
		case R.id.tv_reg_tnc:
			((LoginRegistrationActivity)mParentActivity).startTnCFragment(null);
			break;
		case R.id.tv_reg_done:
			
			// Logs a statistics event with the analytics service before validation, so it counts
			// every press, not only successful submissions.
			StatService.onEvent(getContext(),"1003", getResources().getString(R.string.code1003));
			prepareRegistration();
			break;
		default:
			break;
		}
	}
	
	private void prepareRegistration(){
		
		if(verifyTextInput()){
			tvRegError.setVisibility(View.INVISIBLE);
			
			// The mobile number and password are trimmed, but the SMS code and referrer number are
			// sent exactly as typed.
			startRegistration(etMobileNum.getText().toString().trim(), etPwd.getText().toString().trim(),etSMS.getText().toString(), etRecMobileNum.getText().toString());
		}
	}
	
	/**
	 * Cancels any earlier registration task so that only one result can save credentials or
	 * navigate.
	 */
	private void startRegistration(String mobile, String pwd, String sms, String referMobile){
		
		if(!Utility.isConnectedToNetwork(getContext())){
			showNoNetworkConnection();
			return;
		}
		
		if(mRegistrationTask != null){
			mRegistrationTask.cancel(true);
		}
		mRegistrationTask = new ConnectionManager.RegistrationTask(){

			@Override
			public void onPostExecute(ObjectClass.LoginResultObject result) {
				super.onPostExecute(result);
				
				if(result != null){
					// Any non-null error shows an alert and stays on the screen. Otherwise the
					// token, guide ID and a false "has created activity" flag are saved before the
					// main screen opens. The login ID is stored only for non-social sign-ups.
					if(result.error != null){
						Utility.showAlert(getParentActivity(), null, result.error, getResources().getString(R.string.confirm), null, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, null, true);
					}
					else{
						Preferences.setToken(getContext(), result.token);
						Preferences.setGuideID(getContext(), result.guide_info.guide_id);
						Preferences.setHasCreatedActivity(getContext(), false);
						if(!socialMediaLogin){
							Preferences.setLoginID(getContext(), result.guide_info.mobile);
						}
						((LoginRegistrationActivity)mParentActivity).startMainActivity(result, false);
					}
				}
			}
		};
		
		// The normal path sends the password encrypted by Crypto.encrypt. The social path sends
		// the stored social type, openid and tokens, with expires_in turned into a string by
		// concatenation.
		if(!socialMediaLogin){
			mRegistrationTask.setParams(mobile,sms,Crypto.encrypt(pwd),Preferences.getUDID(getContext()), referMobile);
		}else{
			mRegistrationTask.setSocialParams(socialMediaObj.social_type,socialMediaObj.openid,Preferences.getUDID(getContext()),mobile,sms,referMobile, socialMediaObj.access_token, ""+socialMediaObj.expires_in, socialMediaObj.refresh_token);
		}
		
		
		mRegistrationTask.execute();
	}
	
	/**
	 * Every group is checked even after a failure, so each error label is updated in one pass.
	 * Mobile and password problems share tvRegError, so only the first failing check in that chain
	 * is shown.
	 */
	private boolean verifyTextInput(){
		
		boolean isCorrect = true;
		
		tvRegError.setVisibility(View.INVISIBLE);
		// check mobile
		if(etMobileNum.getText().length()==0){
			
			tvRegError.setVisibility(View.VISIBLE);
			tvRegError.setText(getResources().getString(R.string.reg_mobile_missing));
			
			isCorrect = false;
			
		}else if(!Utility.isMobileNO(etMobileNum.getText().toString().trim())){

			tvRegError.setVisibility(View.VISIBLE);
			tvRegError.setText(getResources().getString(R.string.reg_mobile_format_error));
			
			isCorrect = false;
			
		}else if(!socialMediaLogin){
			// check password
			if(etPwd.getText().length() <= 0) {
				
				tvRegError.setText(R.string.profile_no_new_pw);
				tvRegError.setVisibility(View.VISIBLE);
				
				 isCorrect = false;
				 
			}else if(etPwdConfirm.getText().length() <= 0) {
				
				tvRegError.setText(R.string.please_re_input_pwd);
				tvRegError.setVisibility(View.VISIBLE);
				
				isCorrect = false;
				
			}else if(!Utility.passwordFormatCorrect(etPwd.getText().toString().trim())){
				
				tvRegError.setText(R.string.reg_pwd_combination);
				tvRegError.setVisibility(View.VISIBLE);
				
				 isCorrect = false;
				 
			}else{
				
				String pwd = etPwd.getText().toString().trim();
				String confirmPwd = etPwdConfirm.getText().toString().trim();
				if(!pwd.equals(confirmPwd)){
					
					tvRegError.setText(R.string.two_password_not_match);
					tvRegError.setVisibility(View.VISIBLE);
					
				    isCorrect = false;
				    
				}else{
					tvRegError.setVisibility(View.INVISIBLE);
				}
			}
			
		}
		
		
		// check sms
		if(etSMS.getText().length() <= 0) {
			
			tvSMSError.setVisibility(View.VISIBLE);
			tvSMSError.setText(R.string.input_sms_verification_code);
			
			 isCorrect = false;
			 
		}else{
			tvSMSError.setVisibility(View.INVISIBLE);
		}
		
		// check TnC
		if(tncChecked){
			tvTnCError.setVisibility(View.INVISIBLE);
		}else{
			tvTnCError.setVisibility(View.VISIBLE);
			isCorrect = false;
		}
		
		return isCorrect;		
	}
	
	TextWatcher twTVReg = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			tvRegError.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	/**
	 * Typing in the SMS field hides only the SMS error label, leaving tvRegError as it is.
	 */
	TextWatcher twTVSMS = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			tvSMSError.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removing the listener here keeps it from touching rlBG after the view is gone. The requests
		// and the countdown stop too, as their callbacks would reach a detached fragment.
		AppApplication.removeGlobalStateChangedListener("RegistrationFragment");
		if(mSendSMSTask != null){
			mSendSMSTask.cancel(true);
		}
		if(mRegistrationTask != null){
			mRegistrationTask.cancel(true);
		}
		if(timer != null){
			timer.cancel();
		}
	}
}
