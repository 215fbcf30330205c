/*
 * Shows a coach screen with a month-specific background and three image buttons. Each button
 * records an analytics event and then asks the host LordavoGuideMainActivity to open personal
 * info, activity creation or about-us. The background comes from the shared
 * AppApplication.alCalBGs list; when that list is not ready, a global state listener waits for
 * "bgCal" and applies the background later. After each resume a delayed check reads
 * Preferences.getHasCreatedActivity and, when it is true, moves the host to the calendar event
 * screen; the check is skipped once the view is destroyed.
 */
package com.lordavo.guide.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.lordavo.guide.AppApplication;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.Preferences;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.main.LordavoGuideMainActivity;

import java.util.Calendar;

public class LandingCoachNoEventFragment extends BaseFragment implements View.OnClickListener {

	ImageView ivBack;
	ImageView ivCenter;
	
	ImageView ivPersonalInfo;
	ImageView ivCreateActivity;
	ImageView ivAboutUs;
	
	ObjectClass.LoginResultObject loginResult;
	
	/**
	 * A null bundle leaves the fragment's arguments unset rather than setting an empty bundle.
	 */
	public static BaseFragment newInstance(Bundle bundle) {

		BaseFragment fragment = new LandingCoachNoEventFragment();
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	protected int setLayoutId() {
		return R.layout.fragment_coach_no_event;
	}

	@Override
	protected void connectViews() {

		ivBack = (ImageView) findViewById(R.id.iv_log_reg_activity_back);
		ivCenter = (ImageView) findViewById(R.id.iv_coach_no_event);

		// INVISIBLE hides the back arrow but keeps its space in the layout.
		ivBack.setVisibility(View.INVISIBLE);
		
		ivPersonalInfo = (ImageView) findViewById(R.id.iv_coach_no_event_personal_info);
		ivCreateActivity = (ImageView) findViewById(R.id.iv_coach_no_event_create_activity);
		ivAboutUs = (ImageView) findViewById(R.id.iv_coach_no_event_about_us);
		
		ivPersonalInfo.setOnClickListener(this);
		ivCreateActivity.setOnClickListener(this);
		ivAboutUs.setOnClickListener(this);
	}

	@Override
	protected void setTextLang() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		
		// Requires the parent activity to be a LordavoGuideMainActivity; the login info is read
		// once here.
		loginResult = ((LordavoGuideMainActivity) mParentActivity).getLoginInfo();
		
		setBG();
	}
	
	@Override
	public void onClick(View v) {

		// Views are matched by reference against the three fields set in connectViews, so a click
		// from any other view does nothing. Each branch logs its event id with a localized label
		// before navigating.
		if(v == ivPersonalInfo) {
			StatService.onEvent(getContext(), "2001", getResources().getString(R.string.code2001));
			goToPersonalInfo();
		} else if(v == ivCreateActivity) {
			StatService.onEvent(getContext(), "2002", getResources().getString(R.string.code2002));
			goToCreateActivity();
		} else if(v == ivAboutUs) {
			StatService.onEvent(getContext(), "2003", getResources().getString(R.string.code2003));
			goToAboutUs();
		}
	}

	public void goToPersonalInfo() {
		((LordavoGuideMainActivity) mParentActivity).startPersonalInfoFragment(null);
	}

	public void goToCreateActivity() {
		
		((LordavoGuideMainActivity) mParentActivity).startCreateActivityFragment(null);
	}

	public void goToAboutUs() {
		
		((LordavoGuideMainActivity) mParentActivity).startAboutUsFragment(null);
	}
	
	
	private void setBG() {

		// check the time to set background image
		Calendar c = Calendar.getInstance();
		
		// The list must hold exactly 12 bitmaps, one per month. Otherwise the listener is
		// registered under "landingNoEvent" and the current background stays until "bgCal" fires.
		if (AppApplication.alCalBGs == null || AppApplication.alCalBGs.size() != 12) {
			AppApplication.addGlobalStateChangedListener("landingNoEvent", mGlobalStateChangedListener);
			return;
		}
		
			// Calendar.MONTH is zero-based, so January picks index 0 and December index 11, both
			// inside a 12-item list.
			Drawable dr = new BitmapDrawable(getContext().getResources(), AppApplication.alCalBGs.get(c.get(Calendar.MONTH)));
			ivCenter.setBackground(dr);
	}
	
	private void resetBG() {

		// check the time to set background image
		
		Calendar c = Calendar.getInstance();
		
		// If the list is still not complete, the listener stays registered, so a later "bgCal"
		// change tries again.
		if (AppApplication.alCalBGs == null || AppApplication.alCalBGs.size() != 12) {
			return;
		}
		
		Drawable dr = new BitmapDrawable(getContext().getResources(), AppApplication.alCalBGs.get(c.get(Calendar.MONTH)));
		ivCenter.setBackground(dr);
		// The listener is unregistered only after a successful set, so later "bgCal" changes no
		// longer reach this fragment.
		AppApplication.removeGlobalStateChangedListener("landingNoEvent");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Uses the same key as setBG, so the registration made there is dropped.
		AppApplication.removeGlobalStateChangedListener("landingNoEvent");
	}

	private void showGuideInfoNotCompleteDialog() {

		Utility.showAlert(getContext(), null,
				getContext().getResources().getString(R.string.guide_info_not_complete_msg),
				getContext().getResources().getString(R.string.guide_info_not_complete_pos),
				getContext().getResources().getString(R.string.guide_info_not_complete_neg),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				((LordavoGuideMainActivity) mParentActivity).startMoreInfoFragment(null);
			}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, false);
	}
	
	/**
	 * True from onResume until onDestroyView; the delayed check acts only while it is set.
	 */
	boolean isLandingCoachNoEvent;

	@Override
	public void onStart() {
		super.onStart();
	}
	
	private void replaceLandingCoachNoEvent() {
		if (getActivity() != null && isLandingCoachNoEvent) {
			if (Preferences.getHasCreatedActivity(getActivity())) {
				((LordavoGuideMainActivity) getActivity()).startCalendarEventFragmentFromLandingCoach();
			}
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					replaceLandingCoachNoEvent();
				}
			}, 200);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Set before posting, so the runnable, which runs 250 ms later on this thread's looper,
		// can see whether the view was destroyed in between.
		isLandingCoachNoEvent = true;
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Both checks cover a fragment that was detached or lost its view during the
				// delay; with a null activity the cast call below could not run.
				if (getActivity() != null && isLandingCoachNoEvent) {
					if (Preferences.getHasCreatedActivity(getActivity())) {
						((LordavoGuideMainActivity) getActivity()).startCalendarEventFragmentFromLandingCoach();
					} 
				}
			}
		}, 250);
	}
	
	AppApplication.GlobalStateChangedListener mGlobalStateChangedListener = new AppApplication.GlobalStateChangedListener() {

		@Override
		public void onStateChanged(String variable) {
			// Only "bgCal" matters here; other variable names that reach this listener are
			// ignored.
			if (variable.equals("bgCal")) {
				resetBG();
			}
		}
	};
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		isLandingCoachNoEvent = false;
	}
}
