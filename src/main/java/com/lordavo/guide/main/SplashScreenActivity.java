/*
 * Shows a splash image that fades out, then sends the user on to the next screen. When the opening
 * flag is set, it opens the opening screen. Otherwise it uses the stored token and guide ID to
 * fetch guide info and opens the main activity on success. With missing credentials or a failed
 * fetch it opens login instead. Any push activity id received at launch is passed on to the main
 * activity.
 */
package com.lordavo.guide.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.Preferences;
import com.lordavo.guide.R;
import com.lordavo.guide.api.ConnectionManager;

public class SplashScreenActivity extends Activity {

	ImageView ivBG;
	ProgressBar pb;
	ConnectionManager.GetGuideInfoTask mGetGuideInfoTask;
	/**
	 * Taken from the launch extra "bundle_activity_id" and passed to the main activity only after
	 * a successful fetch.
	 */
	String activity_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splashscreen);
		if (getIntent().getStringExtra("bundle_activity_id") != null) {
			activity_id = getIntent().getStringExtra("bundle_activity_id");
		}
		Animation fadeOut = AnimationUtils.loadAnimation(this,
				R.anim.fade_out);
		// The fade starts after 2000 ms and lasts 2500 ms, so the next screen is chosen about 4.5
		// s after launch.
		fadeOut.setDuration(2500);
		fadeOut.setStartOffset(2000);

		ivBG = (ImageView) findViewById(R.id.iv_splash);

		pb = (ProgressBar) findViewById(R.id.pb);

		ivBG.setAnimation(fadeOut);
		fadeOut
				.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {

					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationEnd(Animation animation) {
						ivBG.setVisibility(View.GONE);
						if (Preferences
								.isShowOpening(getBaseContext())) {
							Intent opening = new Intent(
									SplashScreenActivity.this,
									OpeningScreenActivity.class);
							startActivity(opening);
							finish();
						} else {
							// Both the token and the guide ID must be stored; if either is
							// missing, no network call is made.
							if (Preferences.getToken(getBaseContext()) != null 
									&& Preferences.getGuideID(getBaseContext()) != null) {
								getUserInfo(Preferences.getToken(getBaseContext()),
										Preferences.getGuideID(getBaseContext()));
							} else {
								Intent intent = new Intent(
										SplashScreenActivity.this,
										LoginRegistrationActivity.class);
								startActivity(intent);
								finish();
							}
						}
					}
				});

		fadeOut.start();
	}

	private void getUserInfo(String token, String guide_id) {

		// Cancels any earlier fetch so only one result can start the next activity.
		if (mGetGuideInfoTask != null) {
			mGetGuideInfoTask.cancel(true);
		}
		mGetGuideInfoTask = new ConnectionManager.GetGuideInfoTask() {

			@Override
			public void onPreExecute() {
				pb.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}

			@Override
			public void onPostExecute(ObjectClass.LoginResultObject result) {
				super.onPostExecute(result);
				pb.setVisibility(View.INVISIBLE);
				// Success needs a result with no error and a token. Any other outcome, including a
				// null result, goes to login.
				if (result != null && result.error == null
						&& result.token != null) {

					Bundle bundle = new Bundle();
					bundle.putSerializable(
							"bundle_login_result", result);
					bundle.putSerializable(
							"bundle_has_created_activity",
							Preferences
									.getHasCreatedActivity(getBaseContext()));
					if (activity_id != null) {
						bundle.putString("bundle_activity_id", activity_id);
					}
					// A profile marked "0" stores bonus 0; any other value stores 1.
					if(result.guide_info.profile_has_completed.equals("0")){
						Preferences.setBonusReceived(getBaseContext(), 0);
					}else{
						Preferences.setBonusReceived(getBaseContext(), 1);
					}
					Intent intent = new Intent(SplashScreenActivity.this,
							LordavoGuideMainActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();

				} else {
					
					Intent intent = new Intent(SplashScreenActivity.this,
							LoginRegistrationActivity.class);
					startActivity(intent);
					finish();
				}
			}
		};
		mGetGuideInfoTask.setParams(token, guide_id);
		mGetGuideInfoTask.execute();
	}
}
