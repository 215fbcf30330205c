/*
 * Shows the app's about screen: a version label, a title and body text fetched from the server,
 * and rows for rating, writing a comment and checking for updates. connectViews sends every
 * clickable view to the one onClick, which routes by view id. The click goes to the back action,
 * to the main activity's rate hook, to a comment dialog, or to the update check. The fetched text
 * is kept in aboutApp, so when the view is rebuilt the stored pair is shown again without another
 * request. The update check reads the installed version name, sends it, and picks one of two
 * alerts from the reply.
 */
package com.lordavo.guide.fragment;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavo.guide.Configure;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.dialog.BrowserDialog;
import com.lordavo.guide.dialog.WriteCommentDialog;
import com.lordavo.guide.main.LordavoGuideMainActivity;

public class AboutUsFragment extends BaseFragment implements View.OnClickListener{
	RelativeLayout rlRateUs,rlComments,rlUpdate;
	ImageView ivBack;
	TextView tvVersion,tvAboutAppContent,tvAboutAppTitle;
	ProgressBar pbAboutApp;
	ConnectionManager.GetAboutTheAppTask mGetAboutTheAppTask;
	ConnectionManager.CheckVersionTask mCheckVersionTask;
	/**
	 * Title at index 0 and body at index 1 from the about task; it stays null until a non-null
	 * reply arrives, and while null onActivityCreated starts a fetch.
	 */
	String[] aboutApp;
	BrowserDialog mBrowserDialog;
	WriteCommentDialog mWriteCommentDialog;
	
	/**
	 * A null bundle leaves the fragment with no arguments at all rather than an empty set.
	 */
	public static BaseFragment newInstance(Bundle b) {
		BaseFragment fragment = new AboutUsFragment();
		if ( b != null )
			fragment.setArguments(b);
		return fragment;
	}

	@Override
	protected int setLayoutId() {
		return R.layout.fragment_about_us;
	}

	@Override
	protected void connectViews() {
		rlRateUs = (RelativeLayout) findViewById(R.id.rl_rate_us);
		rlComments = (RelativeLayout) findViewById(R.id.rl_comments);
		rlUpdate = (RelativeLayout) findViewById(R.id.rl_update);
		ivBack = (ImageView) findViewById(R.id.iv_header_left);
		tvVersion = (TextView) findViewById(R.id.tv_app_version);
		tvAboutAppContent = (TextView) findViewById(R.id.tv_about_app_content);
		tvAboutAppTitle = (TextView) findViewById(R.id.tv_about_app_title);
		pbAboutApp = (ProgressBar) findViewById(R.id.about_app_pb);
		rlRateUs.setOnClickListener(this);
		rlComments.setOnClickListener(this);
		rlUpdate.setOnClickListener(this);
		ivBack.setOnClickListener(this);
	}

	@Override
	protected void setTextLang() {

	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The configured version is prefixed with V, so 2.1 would show as V2.1.
		tvVersion.setText(
				"V" + Configure.SYSTEM_APP_VERSION);
		// Runs after connectViews has bound the text views; when this same instance rebuilds its
		// view, the cached pair is shown instead of fetching again.
		if ( aboutApp == null )
			getAboutUs();
		else {
			tvAboutAppTitle.setText(aboutApp[0]);
			tvAboutAppContent.setText(aboutApp[1]);
		}
			
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_header_left:
			this.getActivity().onBackPressed();
			break;
		case R.id.rl_update:
			checkUpdate();
			break;
		case R.id.rl_rate_us:
			((LordavoGuideMainActivity) mParentActivity).rateUs();
			break;
		case R.id.rl_comments:
			writeComments();
			break;
		}
	}

	private void getAboutUs() {
		// A fetch still running is cancelled before a new one is created and stored.
		if ( mGetAboutTheAppTask != null )
			mGetAboutTheAppTask.cancel(true);
		
		mGetAboutTheAppTask = new ConnectionManager.GetAboutTheAppTask(){
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				// The spinner is shown while the fetch runs and is hidden in onPostExecute whether
				// or not the reply is null.
				if ( pbAboutApp != null )
					pbAboutApp.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPostExecute(String[] result) {
				super.onPostExecute(result);
				if ( pbAboutApp != null )
					pbAboutApp.setVisibility(View.GONE);
				// A null reply leaves aboutApp null and the text unchanged, so the next
				// onActivityCreated tries again.
				if ( result != null ) {
					aboutApp = result;
					tvAboutAppTitle.setText(aboutApp[0]);
					tvAboutAppContent.setText(aboutApp[1]);
				}
			}
			
		};
		mGetAboutTheAppTask.setParams();
		mGetAboutTheAppTask.execute();
	}
	
	private void writeComments() {
		// An earlier comment dialog is dismissed first, so this fragment has at most one open.
		if(null!=mWriteCommentDialog){
			mWriteCommentDialog.dismiss();
		}
		mWriteCommentDialog = new WriteCommentDialog(getContext());
		mWriteCommentDialog.show();
	}

	private void checkUpdate() {
		// Sent to the server if the package lookup throws; otherwise it is replaced by the
		// installed versionName.
		String version = "1";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = pInfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }

		mCheckVersionTask = new ConnectionManager.CheckVersionTask(){

			@Override
			public void onPostExecute(ObjectClass.VersionObject result) {
				// A null reply shows nothing. If show_alert is "1", the server's message offers
				// update now or later, and now calls the main activity's appUpdate. Any other
				// value shows a single confirm alert with the no-update text.
				if ( result != null )
					if ( result.show_alert.equals("1") )
			    		Utility.showAlert(getContext(), null, result.message,
			    				getResources().getString(R.string.update_now), getResources().getString(R.string.update_later),
				                new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(DialogInterface dialog, int whichButton) {
				                    	((LordavoGuideMainActivity) mParentActivity).appUpdate();
	    					        }
				                },
				                new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(DialogInterface dialog, int whichButton) {
				                        dialog.dismiss();
	    					        }
				                }, false);
					else
			    		Utility.showAlert(getContext(), null, getResources().getString(R.string.no_update),
			    				getResources().getString(R.string.confirm), null,
				                new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(DialogInterface dialog, int whichButton) {
				                        dialog.dismiss();
	    					        }
				                },
				                null, false);
			}
			
		};
		// Parameters are set before execute, the same order every task in these screens follows.
		mCheckVersionTask.setParams(version);
		mCheckVersionTask.execute();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A version check still running is cancelled with the view, so its reply never reaches a
		// screen the user has left.
		if ( mCheckVersionTask != null )
			mCheckVersionTask.cancel(true);
	}
}
