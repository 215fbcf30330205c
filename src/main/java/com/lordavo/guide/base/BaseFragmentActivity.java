/*
 * Hosts one fragment container and swaps screens into it, keeping a back stack so the Back key
 * walks backward through them. onCreate inflates the subclass layout and calls connectViews and
 * then createBaseFragment, but only when that layout holds R.id.fragment_container. onKeyDown
 * first lets a registered OnCustomBack claim the Back key. When one back stack entry or none is
 * left, it hands control to onLastFragment instead of popping. A request code, result code and
 * Intent are kept for screens to share; clearOnActivityResult and finishFragment reset them to -1
 * and null.
 */
package com.lordavo.guide.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.lordavo.guide.Configure;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;

public abstract class BaseFragmentActivity extends FragmentActivity {
	static String TAG = "BaseFragmentActivity";
	/**
	 * Null when the subclass layout has no R.id.fragment_container; the size getters below then
	 * cannot be used.
	 */
	private FrameLayout mFragmentLayout;
	/**
	 * Holds only the latest transaction; each start or finish call begins a fresh one and commits
	 * it before returning.
	 */
	private FragmentTransaction mFragmentTransaction;

	/**
	 * A value of -1 with null data marks that no result is pending.
	 */
	private int mOnActivityRequestCode, mOnActivityResultCode;
	private Intent mOnActivityResultData;
	private OnCustomBack mCustomBack;

	/**
	 * Lets the visible screen intercept Back; returning true stops the activity's own Back
	 * handling.
	 */
	public interface OnCustomBack {
		public boolean OnCustomBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStartAnimation();
		setContentView(setLayoutId());
		mFragmentLayout = (FrameLayout) findViewById(R.id.fragment_container);
		// Without the container nothing is wired and no first fragment is created.
		if (mFragmentLayout != null) {
			connectViews();
			createBaseFragment();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	protected abstract void createBaseFragment();
	protected abstract void connectViews();
	protected abstract int setLayoutId();
	protected abstract void onLastFragment();

	protected void setStartAnimation() {
	}

	protected void setEndAnimation() {
	}

	/**
	 * Replaces whatever is in the container and records an unnamed back stack entry, so Back
	 * restores the previous fragment; the four animations are enter, exit, and the two used when
	 * popping back.
	 */
	public void startFragment(BaseFragment fragment, boolean isAnimation) {
		mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		if (isAnimation)
			mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left, R.anim.slide_in_left,
					R.anim.slide_out_right);
		mFragmentTransaction.replace(R.id.fragment_container, fragment);
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commit();
	}

	/**
	 * Same as the overload above, except that with addToBackStack false the replaced fragment
	 * cannot be returned to with Back, and onKeyDown sees one entry fewer.
	 */
	public void startFragment(BaseFragment fragment, boolean isAnimation,
			boolean addToBackStack) {
		mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		if (isAnimation)
			mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left, R.anim.slide_in_left,
					R.anim.slide_out_right);
		mFragmentTransaction.replace(R.id.fragment_container, fragment);
		if (addToBackStack)
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commit();
	}

	/**
	 * Start the fragment with the given animations and optionally add it to
	 * the back stack under the given tag.
	 * 
	 * @param newFragment
	 * @param newFragmentTag
	 *            back stack entry name
	 * @param in_resId
	 * @param out_resId
	 * @param in_resId_reverse
	 * @param out_resId_reverse
	 * @param isOnBackStack
	 * @return the started fragment
	 */
	public BaseFragment startFragment(BaseFragment newFragment,
			String newFragmentTag, int in_resId, int out_resId,
			int in_resId_reverse, int out_resId_reverse,
			boolean isOnBackStack) {

		// Unlike the other overloads, animations are always set here; passing 0 for a resource
		// gives no animation for that step.
		mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		mFragmentTransaction.setCustomAnimations(in_resId, out_resId,
				in_resId_reverse, out_resId_reverse);
		mFragmentTransaction.replace(R.id.fragment_container, newFragment);
		
		if (isOnBackStack)
			mFragmentTransaction.addToBackStack(newFragmentTag);
		
		mFragmentTransaction.commit();
		return newFragment;
	}

	/**
	 * Targets any container id, not only R.id.fragment_container, and names the back stack entry
	 * with currentFragTag so it can later be popped by that name.
	 */
	public void startFragment(BaseFragment fragment, String currentFragTag,
			int containerId, boolean isAnimation) {
		mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		if (isAnimation)
			mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left, R.anim.slide_in_left,
					R.anim.slide_out_right);

		mFragmentTransaction.replace(containerId, fragment);

		mFragmentTransaction.addToBackStack(currentFragTag);
		mFragmentTransaction.commit();
	}

	public void finishFragment(Fragment fragment, boolean isAnimation) {
		mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		// All four animations are cleared so the removal runs without one.
		mFragmentTransaction.setCustomAnimations(0, 0, 0, 0);
		
		mFragmentTransaction.remove(fragment);
		getSupportFragmentManager().popBackStack();
		mFragmentTransaction.commit();
		// Resets the pending-result fields exactly as clearOnActivityResult does.
		mOnActivityRequestCode = -1;
		mOnActivityResultCode = -1;
		mOnActivityResultData = null;
	}

	/**
	 * Pops every entry but the oldest: with 3 entries the loop runs twice and leaves one. Each
	 * popBackStack is only queued, so the count is unchanged when this returns.
	 */
	public void clearBackStack() {
		int count = getSupportFragmentManager().getBackStackEntryCount();

		for (int i = 0; i < count - 1; i++) {
			getSupportFragmentManager().popBackStack();
		}
	}

	public void clearAllBackStack() {
		// The flag is true only while the synchronous pop runs, so code reading it during that pop
		// sees it set.
		Configure.tempDisableFragmentAnimations = true;
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the back stack
		// empty.
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		Configure.tempDisableFragmentAnimations = false;
	}
	
	public void clearBackStackWithoutAnimation() {
		Configure.tempDisableFragmentAnimations = true;
		final FragmentManager fm = getSupportFragmentManager();
        // Pops down to the oldest entry, found by its id as the usual start methods leave it
        // unnamed, and keeps it. An empty back stack has nothing to pop.
        if (fm.getBackStackEntryCount() > 0)
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), 0);
        Configure.tempDisableFragmentAnimations = false;
	}
	
	/**
	 * Reads the container's laid-out size, which is 0 before the first layout pass.
	 */
	public int getFragmentHeight() {
		return mFragmentLayout.getHeight();
	}

	public int getFragmentWidth() {
		return mFragmentLayout.getWidth();
	}

	public void setCustomBackInterface(OnCustomBack inteface) {
		this.mCustomBack = inteface;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Only the first press of Back is handled here; held-key repeats and all other keys go to
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			int backStackCount = getSupportFragmentManager()
					.getBackStackEntryCount();

			Utility.Log(TAG, "onBack backStackCount: " + backStackCount);
			// a screen's own back handler goes first; true means it took the key
			if (mCustomBack != null && mCustomBack.OnCustomBackPressed())
				return true;
			// Any stored result is dropped before the screen changes.
			clearOnActivityResult();
			// Popping the last entry would empty the container, so the subclass decides instead
			// and the key counts as consumed. Example: count 2 goes to the default handling, which
			// pops one entry; count 1 calls onLastFragment and returns true.
			if (backStackCount <= 1) {
				onLastFragment();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	protected void setOnActivityRequestCode(int requestCode) {
		mOnActivityRequestCode = requestCode;
	}

	public int getOnActivityRequestCode() {
		return mOnActivityRequestCode;
	}

	protected void setOnActivityResultCode(int resultCode) {
		mOnActivityResultCode = resultCode;
	}

	public int getOnActivityResultCode() {
		return mOnActivityResultCode;
	}

	protected void setOnActivityResultData(Intent data) {
		mOnActivityResultData = data;
	}

	public Intent getOnActivityResultData() {
		return mOnActivityResultData;
	}

	public void clearOnActivityResult() {
		mOnActivityRequestCode = -1;
		mOnActivityResultCode = -1;
		mOnActivityResultData = null;
	}

	/**
	 * left and right become the positive and negative buttons, and the dialog can be dismissed
	 * with Back.
	 */
	public void showAlert(String title, String message, String left,
			String right, DialogInterface.OnClickListener leftListener,
			DialogInterface.OnClickListener rightListener) {
		showAlert(title, message, left, right, leftListener, rightListener, true);
	}

	public void showAlert(String title, String message, String pos,
			String neg, DialogInterface.OnClickListener posListener,
			DialogInterface.OnClickListener negListener, boolean cancelable) {
		// setup the alert builder
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
		// Each null argument leaves its part out: no such button, title or message.
		if (pos != null)
			alt_bld.setPositiveButton(pos, posListener);
		if (neg != null)
			alt_bld.setNegativeButton(neg, negListener);
		
		AlertDialog alertDialog = alt_bld.create();
		
		if (title != null)
			alertDialog.setTitle(title);
		if (message != null)
			alertDialog.setMessage(message);
		alertDialog.setCancelable(cancelable);
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.fragment_container);
		// Only the fragment currently in the container receives the result, if there is one.
		if (fragment != null)
			fragment.onActivityResult(requestCode, resultCode, data);
	}

}
