/*
 * Base for the app's fragments. It keeps the attached activity for context and alerts, and it runs
 * a fixed setup order in onCreateView. Subclasses supply the layout, look up their views in
 * connectViews and set their texts in setTextLang; all view lookups go through the stored root.
 */
package com.lordavo.guide.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.lordavo.guide.Configure;
import com.lordavo.guide.Utility;

/**
 * Inflates setLayoutId(), then runs connectViews() and setTextLang() on it before the view is
 * returned. findViewById searches that root, so it works inside connectViews.
 */
public abstract class BaseFragment extends Fragment {
	protected static String TAG = "BaseFragment";
	protected Activity mParentActivity;
	private View mRootView;

	protected abstract int setLayoutId();

	protected abstract void connectViews();

	protected abstract void setTextLang();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// getContext and getParentActivity return this activity until onDetach, and null
		// afterwards.
		mParentActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mParentActivity = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is stored before connectViews runs, because the subclass looks up its views
		// through findViewById.
		mRootView = inflater.inflate(setLayoutId(), container, false);
		connectViews();
		setTextLang();
		return mRootView;
	}

	/**
	 * While Configure.tempDisableFragmentAnimations is raised, transitions run with no duration.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		if (Configure.tempDisableFragmentAnimations) {
			// Opacity stays at 1 from start to end and the duration is zero, so the change is
			// immediate and nothing visible moves.
			Animation a = new AlphaAnimation(1, 1);
			a.setDuration(0);
			return a;
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	protected View findViewById(int id) {
		// Returns null before the first onCreateView.
		return mRootView == null ? null : mRootView.findViewById(id);
	}

	public Context getContext() {
		return mParentActivity;
	}

	public Activity getParentActivity() {
		return mParentActivity;
	}

	/**
	 * A null neg leaves the negative button out.
	 */
	public void showAlert(String msg, String pos, String neg, DialogInterface.OnClickListener posListener,
			DialogInterface.OnClickListener negListener) {
		Utility.showAlert(getContext(), null, msg, pos, neg, posListener, negListener, true);
	}
}
