package com.lordavo.guide.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lordavo.guide.CalUtils;
import com.lordavo.guide.Configure;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.Preferences;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.dialog.PreviewWebDialog;
import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.share.QQHelper;
import com.lordavo.guide.share.SocialMediaHelper;
import com.lordavo.guide.share.WechatHelper;
import com.lordavo.guide.share.WeiboHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

public class PreviewWebFragment extends BaseFragment{

	/**
	 * Static, so every instance sees the same pair. The WeChat result arrives from outside this
	 * class, and onResume reads it. This class only ever writes false to them, in onResume and
	 * right after a WeChat share starts.
	 */
	public static boolean wechatShareCompleted, wechatShareSuccess;

	ImageView ivBack;
	TextView  tvSubHeader,tvEdit;
	String 	  subHeader;
	
	WebView mWebView;
	ProgressBar pb;
	
	/**
	 * Recorded in onPause from the device's audio state and read in onResume to decide whether to
	 * call bgm_on.
	 */
	boolean isPlayingMusic;
	ObjectClass.LoginResultObject loginResult;
	ObjectClass.ActivityDetailObject mActivityDetailObject;
	
	ConnectionManager.SharedToSocialMediaTask mSharedToSocialMediaTask;
	ConnectionManager.GetCachedImageTask	  mGetCachedImageTask;
	boolean showEdit;
	/**
	 * The URL loadUrl last asked for. The delayed load reads it when it runs, and onPageFinished
	 * compares it to clear history.
	 */
	String current_url;
	
	QQHelper mQQHelper;
	WechatHelper mWechatHelper;
	WechatHelper.ShareContentWebpage 	mWechatShareContent;
	WeiboHelper   mWeiboHelper;
	
	SocialMediaHelper.ShareContent mShareContent;
	/**
	 * Set by the first successful image fetch and never cleared here, so later WeChat or Weibo
	 * shares reuse that bitmap.
	 */
	Bitmap wechatShareBmp;
	
	PreviewWebDialog mPreviewWebDialog;
	
	/**
	 * True while a PreviewWebDialog is open, so further taps on domain links open nothing. Cancel,
	 * dismiss and onResume set it back to false.
	 */
	boolean showReminderDialog;
	/**
	 * Set by shouldOverrideUrlLoading and read then cleared by prepareSharing within the same
	 * call.
	 */
	boolean qq_selected,wechat_selected,weibo_selected;
	/**
	 * Set when a calendar editor is launched after a share, so the share-success reload waits
	 * until the user comes back and onResume runs.
	 */
	boolean resume_to_load_share_success_webpage = false;
	
	/**
	 * With a null bundle the fragment has no arguments, and onActivityCreated then backs out at
	 * once.
	 */
	public static BaseFragment newInstance(Bundle bd){		
		BaseFragment fragment = new PreviewWebFragment();
		if(bd!=null) fragment.setArguments(bd);
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		isPlayingMusic = false;
		// The activity object is required: without it the fragment pops itself and skips all
		// setup.
		if(getArguments()==null ||
			!getArguments().containsKey("bundle_create_activity_object")){
			getActivity().onBackPressed();
			return;
		}
		
		// The parent must be a LordavoGuideMainActivity. The token and guide id used when
		// reporting a share come from this login info.
		loginResult= ((LordavoGuideMainActivity)mParentActivity).getLoginInfo();
		showEdit = getArguments().getBoolean("bundle_can_edit_preview");
		
		// A failure here is printed and leaves mQQHelper null, which prepareSharing checks before
		// a QQ share.
		if(mQQHelper == null){
			try{				
				mQQHelper= QQHelper.getInstance(getActivity()); 
			} catch(Exception ee){ee.printStackTrace();}
		}
		
		mWechatHelper = WechatHelper.getInstance(getActivity());
		mWeiboHelper = WeiboHelper.getInstance(getActivity());
		// Weibo reports through the shared callback registered here, while QQ gets the same
		// callback passed in with each share.
		mWeiboHelper.setSocialMediaCallbackListener(mShareCallBack);
		
		mActivityDetailObject =(ObjectClass.ActivityDetailObject) getArguments().get("bundle_create_activity_object");
		subHeader = getArguments().getString("bundle_sub_header");
		
		
		// Explicit sub-header text from the bundle wins. Otherwise an unpublished activity shows
		// the preview title and a published one shows the my-activities title.
		if(subHeader!=null && !subHeader.isEmpty()) 
			tvSubHeader.setText(subHeader);
		else if(!mActivityDetailObject.published)
			tvSubHeader.setText(getResources().getString(R.string.preview_activity));
		else tvSubHeader.setText(getResources().getString(R.string.my_activities));
		
		// Clients and settings are installed before the first load so the first page already gets
		// progress and link handling.
		setupWebView();
		loadUrl(mActivityDetailObject.preview_link);
		if(showEdit){
			tvEdit.setVisibility(View.VISIBLE);
			tvEdit.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					// Records an analytics event, then hands the same arguments back to the main
					// activity so the editor opens on this activity.
					StatService.onEvent(getContext(), "2013", getResources().getString(R.string.code2013));
					((LordavoGuideMainActivity)mParentActivity).startCreateActivityFragmentFromPreview(
							getArguments());
				}
			});
		} else tvEdit.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected int setLayoutId() {
		return R.layout.fragment_web_preview;
	}

	@Override
	protected void connectViews() {
		// onActivityCreated uses these views directly, so they must be bound before it runs.
		ivBack = (ImageView)findViewById(R.id.iv_header_left);
		tvEdit = (TextView)findViewById(R.id.tv_preview_edit);
		tvSubHeader = (TextView) findViewById(R.id.tv_lordavo_guide_main_subheader);
		mWebView = (WebView) findViewById(R.id.webview_preview);
		pb = (ProgressBar) findViewById(R.id.pb);
		
		ivBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// The back button steps back through the page history before leaving the fragment.
				// The page loadUrl asks for clears that history once it has loaded, so each reload
				// starts fresh.
				if(mWebView!=null && mWebView.canGoBack()) mWebView.goBack();
				else getActivity().onBackPressed();		
			}
		});
	}
	  
	@Override	
	protected void setTextLang() {

	}
	
	@SuppressWarnings("deprecation")
	private void setupWebView(){
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress bar is shown at every page start and hidden in onPageFinished.
                if(pb != null) pb.setVisibility(ProgressBar.VISIBLE);
                Utility.Log("Webview","on Page started. url="+ url);
            };
			@Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(pb != null) pb.setVisibility(ProgressBar.GONE);
                // The page loadUrl asked for is the first entry of a fresh history.
                if(url.equals(current_url)) view.clearHistory();
                Utility.Log("Webview","on Page Finished. url="+ url);
            };           
            @Override 
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { 
                super.onReceivedSslError(view, handler, error); 
                // Reject pages with invalid certificates
                handler.cancel(); 
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	Utility.Log("Preview Fragment:","url:"+url);
            	boolean ok = true;
            	if(url.startsWith("qq://")){
            		qq_selected 	= true;
            		prepareSharing();
            	} 
            	else if(url.startsWith("wechat://")){
            		wechat_selected = true;      		
            		prepareSharing();
            	} else if(url.startsWith("weibo://")){
            		weibo_selected  = true;
            		prepareSharing();
            	}
            	else if(url.equalsIgnoreCase(mActivityDetailObject.preview_link)){
            		Utility.Log("Preview Fragment:","preview_link:"+mActivityDetailObject.preview_link);
            		ok = super.shouldOverrideUrlLoading(view, url);
            	} else if(url.startsWith(Configure.getIPOSCSLDomain())){
            		Utility.Log("Preview Fragment:","_________preview_link:"+mActivityDetailObject.preview_link);
            		Utility.Log("Preview Fragment:","show dialog with link:"+url);
            		if(!showReminderDialog)showPreviewWebDialog(url);	
            	}
            	else ok = super.shouldOverrideUrlLoading(view, url);            	
                return ok;
            }   
        });
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Location is granted only to the preview page's own origin, and false asks the
				// WebView not to remember the decision.
				callback.invoke(origin, isPreviewOrigin(origin), false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		});		
		WebSettings webSettings = mWebView.getSettings();    
		// JavaScript must be on for the bgm_on and bgm_off calls made through javascript: URLs in
		// onPause and onResume.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setAllowFileAccess(true);		
		webSettings.setAppCacheEnabled(true);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mWebView.onResume();
	}
	
	/**
	 * Matches on scheme, host and port; path and query are ignored. If both URLs omit the port,
	 * getPort gives -1 for each and they match. The same host over http against an https preview
	 * link is refused.
	 */
	private boolean isPreviewOrigin(String origin){
		if(origin==null || mActivityDetailObject==null || mActivityDetailObject.preview_link==null)
			return false;
		Uri o = Uri.parse(origin);
		Uri p = Uri.parse(mActivityDetailObject.preview_link);
		return o.getHost()!=null && o.getHost().equalsIgnoreCase(p.getHost())
				&& o.getScheme()!=null && o.getScheme().equalsIgnoreCase(p.getScheme())
				&& o.getPort()==p.getPort();
	}
	
	/**
	 * Clears cache and history first, so the page is fetched fresh and back navigation starts from
	 * it. The URL is read inside the delayed runnable, so two calls within 400 ms both load the
	 * later URL. The Handler uses the calling thread's looper, so this must be called from a
	 * thread that has one, such as the UI thread.
	 */
	public void loadUrl(String link){
		current_url = link;
		try{
			mWebView.clearCache(true);
			mWebView.clearHistory();
		} catch(Exception e){e.printStackTrace();}	
		
		if(pb != null) pb.setVisibility(ProgressBar.VISIBLE);
			
		new Handler().postDelayed(new Runnable() {
				
			@Override
			public void run() {		
				
				Utility.Log("Preview fragment","Load url postdealyed="+current_url);				
				mWebView.loadUrl(current_url);	
			}
		}, 400);
		
	}
	
	/**
	 * Shares to one service per call, with QQ checked first. The three flags are cleared at the
	 * end even when an image fetch is still pending, because getImageForShare carries the
	 * WeChat-or-Weibo choice in its own argument.
	 */
	private void prepareSharing(){		
        
		mShareContent = new SocialMediaHelper.ShareContent();
        mShareContent.title = mActivityDetailObject.title;
        mShareContent.description = "";
        mShareContent.link = mActivityDetailObject.activity_link;
        mShareContent.imageUrl = mActivityDetailObject.getShareImage();
        mShareContent.caption = getResources().getString(R.string.app_name);   
     
        // A QQ helper that failed to build at set-up leaves the QQ link without a share.
        if(qq_selected && mQQHelper != null)
        	mQQHelper.share(mShareContent, mShareCallBack, true);
        else if(wechat_selected){
        	
        	// Without a cached bitmap the share happens later, in the image task's onPostExecute.
        	// If that fetch returns null, nothing is shared.
        	if(wechatShareBmp==null){
        		getImageForShare(mShareContent.imageUrl,true);
        	} else shareToWechatUsingWebPage();
        	
        } else if(weibo_selected){
        	if(wechatShareBmp==null)
        		getImageForShare(mShareContent.imageUrl,false);
        	else shareToSinaWithImage();
        }
        
        qq_selected 	= false;
    	weibo_selected  = false;
		wechat_selected = false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so the Weibo helper can finish any flow that comes back through an activity
		// result.
		mWeiboHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		// The WeChat outcome is read from the static flags when the user returns. Both flags are
		// reset so one result is handled only once.
		if(wechatShareCompleted){
			wechatShareCompleted = false;
			if(wechatShareSuccess){
				wechatShareSuccess = false;
				setSharedToSocialMediaComplete("weixin");	
			} else		
				Toast.makeText(mParentActivity, getResources().getString(R.string.wechat_share_failure), Toast.LENGTH_LONG).show();
		}
		
		// Clears the guard even if a dialog is still showing, so a later domain-link tap can open
		// another one.
		showReminderDialog = false;
		if(mWebView!=null){
			mWebView.onResume();
			if(resume_to_load_share_success_webpage){
				resume_to_load_share_success_webpage = false;
				// The share-success reload takes precedence over restarting music. The flag is
				// appended with '&', so it joins an existing query string on the preview link.
				loadUrl(mActivityDetailObject.preview_link+"&share=1");				
			}else if (isPlayingMusic)
				mWebView.loadUrl("javascript:bgm_on()");
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mWebView!=null){
			AudioManager audioManager =
			        (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
			// isMusicActive reports any audio on the device, not only this page, so the page's
			// bgm_off runs whenever something is playing.
			if(audioManager.isMusicActive()){
				isPlayingMusic = true;
			mWebView.loadUrl("javascript:bgm_off()");
			}
			else isPlayingMusic = false;
			mWebView.onPause();
		}
	}
	
	/**
	 * Each setter is looked up by reflection, so a missing method ends the chain with
	 * NoSuchMethodException, and the setters after it are skipped. The database and cache paths
	 * are built under the app's data directory from the package name.
	 */
	private void enableWebViewHTML5Feature(WebSettings ws) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			try {
				Utility.Log(TAG, "Enabling HTML5-Features");
				Method m1 = WebSettings.class.getMethod("setDomStorageEnabled",
						new Class[] { Boolean.TYPE });
				m1.invoke(ws, Boolean.TRUE);

				Method m2 = WebSettings.class.getMethod("setDatabaseEnabled",
						new Class[] { Boolean.TYPE });
				m2.invoke(ws, Boolean.TRUE);

				Method m3 = WebSettings.class.getMethod("setDatabasePath",
						new Class[] { String.class });
				m3.invoke(
						ws,
						"/data/data/" + mParentActivity.getPackageName()
								+ "/databases/");

				Method m4 = WebSettings.class.getMethod("setAppCachePath",
						new Class[] { String.class });
				m4.invoke(ws, "/data/data/" + mParentActivity.getPackageName()
						+ "/cache/");

				Method m5 = WebSettings.class.getMethod("setAppCacheEnabled",
						new Class[] { Boolean.TYPE });
				m5.invoke(ws, Boolean.TRUE);

				Utility.Log(TAG, "Enabled HTML5-Features");
			} catch (NoSuchMethodException e) {
				Utility.Error("Reflection fail NoSuchMethodException");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Utility.Error("Reflection fail InvocationTargetException");
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Utility.Error("Reflection fail IllegalAccessException");
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if(mWebView!=null){
			mWebView.clearHistory();
			mWebView.clearCache(true);
		}
		Utility.Log("Preview Fragment", "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		// History and cache are cleared before destroy; the field keeps pointing at the destroyed
		// WebView.
		if(mWebView!=null){
			mWebView.clearHistory();
			mWebView.clearCache(true);
			mWebView.destroy();
		}
		Utility.Log("Preview Fragment", "onDestroyView");
		super.onDestroyView();
	}
	
	/**
	 * Handles QQ and Weibo only; WeChat results come back through the static flags instead.
	 * Success and login events do nothing here, and completion reports the share to the server.
	 */
	SocialMediaHelper.OnSocialMediaCallbackListener mShareCallBack = 
		new SocialMediaHelper.OnSocialMediaCallbackListener() {

		
		@Override
		public void onShareSuccess(Object arg) {

		}
		
		@Override
		public void onLoginSuccess(Object arg) {
			
		}
		
		@Override
		public void onError(SocialMediaHelper.SOCIAL_MEDIA media, String eMsg) {
			if(media.equals(SocialMediaHelper.SOCIAL_MEDIA.QQ))
				Toast.makeText(mParentActivity, eMsg, Toast.LENGTH_LONG).show();
			else if(media.equals(SocialMediaHelper.SOCIAL_MEDIA.WEIBO))
				Toast.makeText(mParentActivity, eMsg, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onCompleted(SocialMediaHelper.SOCIAL_MEDIA media, String sptMsg) {	
			if(media.equals(SocialMediaHelper.SOCIAL_MEDIA.QQ)){
				Toast.makeText(mParentActivity, sptMsg, Toast.LENGTH_LONG).show();
				setSharedToSocialMediaComplete("qq");					
			}else if(media.equals(SocialMediaHelper.SOCIAL_MEDIA.WEIBO)){
				setSharedToSocialMediaComplete("weibo");
				Toast.makeText(mParentActivity, sptMsg, Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * Maps the channel to the server's key, and any value other than "qq" or "weixin" becomes
	 * "weibo". A running report task is cancelled first so only the newest report's result is
	 * acted on.
	 */
	private void setSharedToSocialMediaComplete(String media){
		
		String socialMedia;
		if(media.equals("qq"))
			socialMedia = "qq";
		else if(media.equals("weixin"))
			socialMedia = "weixin";
		else socialMedia = "weibo";
		
		if(mSharedToSocialMediaTask!=null) mSharedToSocialMediaTask.cancel(true);
		mSharedToSocialMediaTask = new ConnectionManager.SharedToSocialMediaTask(){
			@Override
			public void onPreExecute() {
				super.onPreExecute();	
				if(pb != null) pb.setVisibility(ProgressBar.VISIBLE);

			}
			@Override
			public void onPostExecute(String result) {
				super.onPostExecute(result);
				if(pb != null) pb.setVisibility(ProgressBar.GONE);			
				// A result of "1" is treated as a successful report; anything else, including
				// null, is only logged.
				if(result!=null && result.equals("1")){
						
						// On the first publish with calendar saving enabled, a calendar editor
						// opens and the reload waits for onResume. Otherwise the share-success
						// page loads at once.
						if(Preferences.getSaveToCalendar(getActivity())==1 && 
								!mActivityDetailObject.published){
							resume_to_load_share_success_webpage = true;
							addToCalendarUsingIntent();
							mActivityDetailObject.published = true;
						} else{
							mActivityDetailObject.published = true;
							loadUrl(mActivityDetailObject.preview_link+"&share=1");							
						}
				} else Utility.Log("Preview Fragment", "Share success result = null");

			}
		};	
		// loginResult and its guide_info must be non-null here, or this throws before the task
		// starts.
		mSharedToSocialMediaTask.setParams(loginResult.token,loginResult.guide_info.guide_id,
				mActivityDetailObject.activity_id, socialMedia);
		mSharedToSocialMediaTask.execute();		
	}	
	
	/**
	 * The event starts at 08:00 on the start date. It ends at 23:59 on the end date, or at 23:59
	 * on the start date for a half-day event. The month goes to Calendar.set unchanged, which
	 * counts January as 0. Calendar.set leaves the milliseconds of the current time in place.
	 */
	private void addToCalendarUsingIntent(){		
		try {
			Calendar cal = Calendar.getInstance();
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			cal.set(mActivityDetailObject.start_date.year, mActivityDetailObject.start_date.month, 
					mActivityDetailObject.start_date.day, 8, 0, 0);		
			intent.putExtra("beginTime", cal.getTimeInMillis());	
			intent.putExtra("allDay", false);
			if(!mActivityDetailObject.is_half_day_event)
				cal.set(mActivityDetailObject.end_date.year,mActivityDetailObject.end_date.month,
						mActivityDetailObject.end_date.day, 23, 59, 0);
			else 
				cal.set(mActivityDetailObject.start_date.year, mActivityDetailObject.start_date.month, 
						mActivityDetailObject.start_date.day, 23, 59, 0);
			intent.putExtra("endTime", cal.getTimeInMillis());
			intent.putExtra("title", mActivityDetailObject.title);
			startActivity(intent);
		}catch(Exception e){e.printStackTrace(); addToCalendar_();}
		
	}
	
	private void addToCalendar_(){
		// When reached from the fallback, published is still false, because the caller sets it
		// only after addToCalendarUsingIntent returns, so this check passes.
		if(Preferences.getSaveToCalendar(getActivity())==1 && 
				!mActivityDetailObject.published){
			try{
				Calendar cal = Calendar.getInstance();
				CalUtils.CalEventsObject obj = new CalUtils.CalEventsObject();
				obj.title = mActivityDetailObject.title;
				cal.set(mActivityDetailObject.start_date.year, mActivityDetailObject.start_date.month, 
						mActivityDetailObject.start_date.day, 8, 0, 0);		
				obj.startMillis = cal.getTimeInMillis();	
				if(!mActivityDetailObject.is_half_day_event)
					cal.set(mActivityDetailObject.end_date.year,mActivityDetailObject.end_date.month,
							mActivityDetailObject.end_date.day, 23, 59, 0);
				else 
					cal.set(mActivityDetailObject.start_date.year, mActivityDetailObject.start_date.month, 
							mActivityDetailObject.start_date.day, 23, 59, 0);
				obj.endMillis = cal.getTimeInMillis();
				CalUtils.addEvents(obj, getContext(), false);
			} catch(Exception e){e.printStackTrace();}
			mActivityDetailObject.published = true;	
			// No other activity was opened on this path, so the deferred reload is cancelled and
			// the share page loads now.
			resume_to_load_share_success_webpage = false;
			loadUrl(mActivityDetailObject.preview_link+"&share=1");
		}
	}
	
	/**
	 * Cancel and dismiss both clear the guard, so closing the dialog either way allows the next
	 * domain link to open.
	 */
	private void showPreviewWebDialog(String url){
		mPreviewWebDialog = new PreviewWebDialog(getActivity());
		mPreviewWebDialog.show();
		mPreviewWebDialog.loadUrl(url);
		showReminderDialog = true;
		mPreviewWebDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {				
			@Override
			public void onCancel(DialogInterface dialog) {
				showReminderDialog = false;
			}
		});
		mPreviewWebDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				showReminderDialog = false;
			}
		});
	}
	
	/**
	 * The wechat argument picks the target once the image arrives. If the activity is gone or no
	 * bitmap comes back, only the progress bar is hidden.
	 */
	public void getImageForShare(String url, final boolean wechat){

		Utility.Log("image:" + url);
		mGetCachedImageTask = new ConnectionManager.GetCachedImageTask(
				mParentActivity, url) {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				if (pb != null)
					pb.setVisibility(ProgressBar.VISIBLE);
			}

			@Override
			public void onPostExecute(Bitmap result) {
				if (pb != null)
					pb.setVisibility(ProgressBar.GONE);
				if (mParentActivity != null) {
					Utility.Log("GetCachedImageTask");
					if (result != null) {
						wechatShareBmp = result;
						if(wechat)
							shareToWechatUsingWebPage();
						else shareToSinaWithImage();
						
					}
				}
			}
		};
		mGetCachedImageTask.execute();
	}
	
	private void shareToWechatUsingWebPage(){
		mWechatShareContent = new WechatHelper.ShareContentWebpage(
				mShareContent.title,
				"",
				mShareContent.link,
				wechatShareBmp);        
        // The flags are reset right after the hand-off, so onResume only reacts to a result
        // reported for this share.
        mWechatHelper.shareToWeixin(mWechatShareContent, 1);	
        
        wechatShareCompleted = false;
        wechatShareSuccess   = false;
	}
	
	private void shareToSinaWithImage(){
		// The outcome comes back through mShareCallBack, registered on this helper in
		// onActivityCreated.
		mWeiboHelper.shareToWeibo(mShareContent, wechatShareBmp);
	}
	/**
	 * Builds a down-up pair near the top-right corner and dispatches it to the WebView. The x
	 * position is the screen width minus 25 density units and y is 15 density units. On a
	 * 1080-pixel-wide screen with density 3, that gives x = 1080 - 75 = 1005 and y = 45.
	 */
	private void simulateClick(){
		long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
      
        MotionEvent motionEvent = MotionEvent.obtain( 
        downTime, 
        eventTime, 
        MotionEvent.ACTION_DOWN, 
        Configure.SCREEN_WIDTH -(int)(25*Configure.SCREEN_DENSITY), 
        15*Configure.SCREEN_DENSITY, 
        0
      );
        
        MotionEvent motionEventUp = MotionEvent.obtain( 
                downTime+1, 
                eventTime+5, 
                MotionEvent.ACTION_UP, 
                Configure.SCREEN_WIDTH -(int)(25*Configure.SCREEN_DENSITY), 
                15*Configure.SCREEN_DENSITY, 
                0
              );
    
    	mWebView.dispatchTouchEvent(motionEvent);
    	mWebView.dispatchTouchEvent(motionEventUp);
    	Utility.Log("Preview Web", "Simulate Click");
    	// Both events came from MotionEvent.obtain, so they are recycled once dispatched and must
    	// not be used afterwards.
    	motionEvent.recycle();
    	motionEventUp.recycle();
	}
     	
}
