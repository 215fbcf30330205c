/*
 * Shares text or an image to the Weibo client and signs the user in through the Weibo SDK's single
 * sign-on, reporting results to an optional SocialMediaHelper listener. A public shareToWeibo
 * overload first stores subject, content, caption, link and bitmap in fields. reqMsg then picks a
 * multi-message or single-message request, and the getTextObj, getImageObj and getWebpageObj
 * builders read those fields back, so the fields must be set before reqMsg runs. Sign-in results
 * arrive only after the host forwards onActivityResult, and share results come back through
 * onResponse or through onNewIntent and handleWeiboIntent. AccessTokenKeeper keeps the token in
 * SharedPreferences between these steps.
 */
package com.lordavo.guide.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.List;

/**
 * Only one instance exists. Each getInstance call hands it the Activity that asks, which every
 * later toast, auth and share uses.
 */
public class WeiboHelper implements IWeiboHandler.Response{
	/**
	 * Created on the first getInstance call and kept in this static field; later calls replace
	 * only its mActivity.
	 */
	private static WeiboHelper instance;
	// 创建微博分享接口实例
    private IWeiboShareAPI  mWeiboShareAPI;
    /**
     * Share state: each public shareToWeibo overload writes some of these fields, and the object
     * builders read them when reqMsg builds the request. Values persist between shares, so a field
     * that an overload does not set keeps the previous share's value; for example,
     * shareToWeibo(String) leaves shareBmp and shareCaption as they were.
     */
    private Bitmap shareBmp;
    private String shareSubject;
    private String shareContent;
    private String shareCaption;
    private String shareLink;
    
    /**
     * Set only by weiboAuthorize and by the no-token path of shareToWeibo(String); while it is
     * null, onActivityResult forwards nothing.
     */
    SsoHandler mSsoHandler;
    AuthInfo mAuthInfo;
    Activity mActivity;
    /**
     * Holds the last token read from AccessTokenKeeper or parsed from an auth Bundle.
     */
    Oauth2AccessToken mAccessToken;
    
    /**
     * May be null; every callback site checks it first, so without a listener only the toasts show
     * any result.
     */
    private SocialMediaHelper.OnSocialMediaCallbackListener mediaCallbackListener;
    
    /**
     * Replaces any listener set earlier; there is one listener per instance.
     */
    public void setSocialMediaCallbackListener(SocialMediaHelper.OnSocialMediaCallbackListener callback) {
		this.mediaCallbackListener = callback;
	}

    /**
     * The share API is bound to the first Activity passed in. handleWeiboResponse lets a response
     * already carried by that Activity's launch intent reach onResponse, and registerApp runs
     * before any share request.
     */
    private WeiboHelper(Activity activity) {
		this.mActivity = activity;
		// 初始化微博的分享SDK
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY");
        
        mWeiboShareAPI.handleWeiboResponse(activity.getIntent(), this);
        mWeiboShareAPI.registerApp();
	}
	
	/**
	 * Every call, including the first, points mActivity at the caller, so toasts, auth and
	 * sendRequest use the latest Activity, while mWeiboShareAPI stays bound to the Activity of the
	 * first call.
	 */
	public static WeiboHelper getInstance(Activity activity){
		if(instance == null){
			instance = new WeiboHelper(activity);
		}
		instance.mActivity = activity;
		return instance;
	}

    /**
     * A saved token that is still valid is reported through onLoginSuccess at once, without
     * contacting Weibo. Otherwise SSO starts, and its result reaches AuthListener only after the
     * host forwards onActivityResult.
     */
    public void weiboAuthorize(){
    	 mAuthInfo = new AuthInfo(this.mActivity, "YOUR_WEIBO_APP_KEY", "http://redirect.example/",
    			 "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
         mSsoHandler = new SsoHandler(this.mActivity, mAuthInfo);
         
         // 获取已经保存TOKEN
         mAccessToken = AccessTokenKeeper.readAccessToken(this.mActivity);
         
         // 判断你当前是否已经拥有某个微博应用授权Token。
        if (mAccessToken.isSessionValid()) {
            if(this.mediaCallbackListener != null){
            	this.mediaCallbackListener.onLoginSuccess(mAccessToken);
            }
        } else {
         	// 调用mSsoHandler.authorize方法即可触发登陆授权，授权结果在onActivityResult中被回调，回调结果被AuthListener捕获。
        	mSsoHandler.authorize(new AuthListener());
        }
    }
    
    /**
     * Asks the package manager for every activity that accepts a plain-text ACTION_SEND. Returns
     * true if any of them comes from a package whose name contains com.sina.weibo, and false for
     * an empty list; the loop keeps scanning after a match, which does not change the result.
     */
    public boolean checkWeiboInstalled(){
    	boolean weibo_installed = false;
    	Intent intent = new Intent(Intent.ACTION_SEND); 
	    intent.setType("text/plain"); 
	    PackageManager pm = mActivity.getApplicationContext().getPackageManager(); 
	    List<ResolveInfo> reslist = pm.queryIntentActivities(intent, 0); 
	    for(ResolveInfo res : reslist) { 
	      if(res.activityInfo.packageName.contains("com.sina.weibo")){
	    	  weibo_installed = true;
	      }
	    }
	    return weibo_installed;
    }
    
    /**
     * With a valid saved token this shares at once. Otherwise it runs SSO and shares from the
     * completion callback, and only once the parsed token is valid and has been saved.
     */
    public void shareToWeibo(final String content){
		// the text object is built from subject and link: here the given text stands alone
		shareSubject = content;
		// getTextObj joins subject, a space and link, so with this empty link the text "Hello" is
		// sent as "Hello ".
		shareLink = "";
		this.mAccessToken = AccessTokenKeeper.readAccessToken(this.mActivity);
		if(this.mAccessToken == null || !this.mAccessToken.isSessionValid()){
			 mAuthInfo = new AuthInfo(this.mActivity, "YOUR_WEIBO_APP_KEY", "http://redirect.example/",
					 "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
	         mSsoHandler = new SsoHandler(this.mActivity, mAuthInfo);
	        
	         // This anonymous AuthListener replaces onComplete so that a successful login shares
	         // instead of calling onLoginSuccess; onCancel and onWeiboException keep
	         // AuthListener's toasts.
	         mSsoHandler.authorize(new AuthListener() {
				
				@Override
				public void onComplete(Bundle values) {
					Utility.Log("Weibo Helper", "mSsoHandler autohrize onCompete");
					mAccessToken = Oauth2AccessToken.parseAccessToken(values);
	        		if (mAccessToken.isSessionValid()) {
	        			AccessTokenKeeper.writeAccessToken(mActivity, mAccessToken);
	        			shareContent = content;
	        			// The token is written before this call, so a later call to this method
	        			// finds it through readAccessToken and skips SSO.
	        			reqMsg(true, false, false, false, false, false);
	        		} else {
	        			String code = values.getString("code");
	        			String message = "Error occured! ";
	        			if (!TextUtils.isEmpty(code)) {
	        				message = message + "\nObtained the code: " + code;
	        			}
	        			Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
	        		}
				}
			});
		} else {
			shareContent = content;
			reqMsg(true, false, false, false, false, false);
		}
	}
    
    /**
     * Sends without checking for a token. The text is built from subject and link only; for
     * example, subject "Tour" with link "x/y" gives "Tour x/y".
     */
    public void shareToWeibo(String subject, String content, String caption, String link){
    	shareSubject = subject;
    	shareContent = content;
    	shareCaption = caption;
    	shareLink = link;
		// Registration is repeated before each share from these overloads. This one has no
		// picture, so it sends text alone.
		mWeiboShareAPI.registerApp();
		reqMsg(true, false, false, false, false, false);
	}
    
    /**
     * Fills every share field from the ShareContent and stores the bitmap returned by
     * Utility.resizeWeixinBmp, then asks for text and image in one request.
     */
    public void shareToWeibo(SocialMediaHelper.ShareContent content, Bitmap bmp){
    	shareSubject = content.title;
    	shareContent = content.description;
    	shareCaption = content.caption;
    	shareLink = content.link;
    	shareBmp = Utility.resizeWeixinBmp(bmp, 300);
		mWeiboShareAPI.registerApp();
		reqMsg(true, true, false, false, false, false);
	}
    
    /**
     * Chooses the request type from what the installed client reports. A supported API level at or
     * above the threshold gets a multi-message request; a lower level, or a client that does not
     * support the API, gets a single-message request. hasVoice is not passed to the single path.
     */
    private void reqMsg(boolean hasText, boolean hasImage, boolean hasWebpage, boolean hasMusic, boolean hasVideo, boolean hasVoice) {
        // 检查微博客户端是否支持分享API，不支持时提示并退回单条消息分享
        if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
            int supportApi = mWeiboShareAPI.getWeiboAppSupportAPI();
            Utility.Log("supportApi="+supportApi);
            if (supportApi >= 10351) {
                reqMultiMsg(hasText, hasImage, hasWebpage, hasMusic, hasVideo, hasVoice);
            } else {
            	reqSingleMsg(hasText, hasImage, hasWebpage, hasMusic, hasVideo);
            }
        } else {
        	// After the toast, a single-message send is still attempted.
        	Toast.makeText(mActivity, "Weibo sdk doesn't support sharing content.", Toast.LENGTH_SHORT).show();
        	reqSingleMsg(hasText, hasImage, hasWebpage, hasMusic, hasVideo);
        }
    }

    /**
     * 第三方应用发送请求消息到微博，唤起微博分享界面。
     * 注意：当 {@link IWeiboShareAPI#getWeiboAppSupportAPI()} >= 10351 时，支持同时分享多条消息，
     * 同时可以分享文件、多媒体等消息。
     * @see {@link #reqSingleMsg}
     */
    private void reqMultiMsg(boolean hasText, boolean hasImage, boolean hasWebpage, boolean hasMusic, boolean hasVideo, boolean hasVoice) {
    	Utility.Log("Weibo Helper", "request multimsg");
        // Each flag fills its own slot, so text and image travel together. The ShareContent
        // overload, for example, sets textObject and imageObject and leaves mediaObject unset.
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        
        if(hasText){
        	Utility.Log("Weibo Helper", "request multimsg - has Text");
        	weiboMessage.textObject = getTextObj();
        }
        if (hasImage) {
        	Utility.Log("Weibo Helper", "request multimsg - has Img");
            weiboMessage.imageObject = getImageObj();
        }
        if (hasWebpage) {
        	Utility.Log("Weibo Helper", "request multimsg - has Webpage");
            weiboMessage.mediaObject = getWebpageObj();
        }
        
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        // 发送请求消息到微博，唤起微博分享界面
        Utility.Log("Weibo Helper", "sendRequest---");
        // Hands the request to the Weibo client through mActivity. The outcome returns later
        // through onResponse or onNewIntent, not as a return value.
        mWeiboShareAPI.sendRequest(mActivity, request);
    }

    /**
     * 第三方应用发送请求消息到微博，唤起微博分享界面。
     * @see {@link #reqMultiMsg}
     */
    private void reqSingleMsg(boolean hasText, boolean hasImage, boolean hasWebpage, boolean hasMusic, boolean hasVideo) {
        // 1. 初始化微博的分享消息
        WeiboMessage weiboMessage = new WeiboMessage();
        if(hasText){
        	weiboMessage.mediaObject = getTextObj();
        }
        if (hasImage) {
            weiboMessage.mediaObject = getImageObj();
        }

        // 2. 初始化从第三方到微博的消息请求
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;
		
        // 3. 发送请求消息到微博，唤起微博分享界面
        mWeiboShareAPI.sendRequest(mActivity, request);
    }
    
    /**
     * 创建文本消息对象。
     * 
     * @return 文本消息对象。
     */
    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        // Joins the two fields with one space whatever their values; by Java string concatenation,
        // a null field is written as "null".
        textObject.text = shareSubject + " " + shareLink;
        return textObject;
    }

    /**
     * 创建图片消息对象。
     * 
     * @return 图片消息对象。
     */
    private ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        // This reads the bitmap stored by the ShareContent overload, the only one that asks for
        // an image.
        imageObject.setImageObject(shareBmp);
        return imageObject;
    }
    
    /**
     * 创建多媒体（网页）消息对象。
     * 
     * @return 多媒体（网页）消息对象。
     */
    private WebpageObject getWebpageObj() {
        // Only the thumbnail and actionUrl come from the share fields; the title, description and
        // default text are fixed strings.
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.title = "title";
        mediaObject.description = "desc";
        mediaObject.setThumbImage(shareBmp);
        mediaObject.actionUrl = shareLink;
        mediaObject.defaultText = "default text";
        return mediaObject;
    }
    
    private String getActionUrl(String link){
    	return "http://sina.com?eet"+link;
    }
    
    /**
     * The host Activity must forward its onActivityResult here so the SSO result reaches the
     * listener given to authorize. Before any authorize call, mSsoHandler is null and this does
     * nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utility.Log("WeiboHelper", "onActivity Result");
    	if (mSsoHandler != null) {
    		mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
    
    /**
     * The host forwards new intents here so that a share result delivered to an Activity that is
     * already running still gets handled.
     */
    public void onNewIntent(Intent intent){
    	Utility.Log("WeiboHelper", "onNewIntent");
    	handleWeiboIntent(intent);
    }
    
    @Override
    public void onResponse(BaseResponse baseResp) {
    	Utility.Log("WeiboHelper", "onResponse");
    	// Maps SDK codes: 0 reports success, 1 cancel and 2 failure, each with a fixed English
    	// word. Any other code triggers no callback.
    	switch (baseResp.errCode) {
    	case 0: // 成功
    		if(this.mediaCallbackListener != null){
    			this.mediaCallbackListener.onCompleted(SocialMediaHelper.SOCIAL_MEDIA.WEIBO, "success");
    		}
        	break;
    	case 1: // 取消
    		if(this.mediaCallbackListener != null){
    			this.mediaCallbackListener.onError(SocialMediaHelper.SOCIAL_MEDIA.WEIBO, "cancel");
    		}
    		break;
    	case 2: // 失败
    		if(this.mediaCallbackListener != null){
    			this.mediaCallbackListener.onError(SocialMediaHelper.SOCIAL_MEDIA.WEIBO, "fail");
    		}
    		break;
    	}
        
    }
    
    private void handleWeiboIntent(Intent intent){
    	// When the _weibo_resp_errcode extra is present, the result is read from it with localized
    	// messages: 0 is success, 1 is cancel, and any other value is failure. Extras without that
    	// key produce nothing. A null intent, or one without extras, goes to the SDK's
    	// handleWeiboResponse instead.
    	if(intent != null && intent.getExtras() != null){
    		if(intent.getExtras().get("_weibo_resp_errcode") != null){
	    		int errCode = (Integer) intent.getExtras().get("_weibo_resp_errcode");
				if(errCode == 0){
					if(this.mediaCallbackListener != null){
						this.mediaCallbackListener.onCompleted(SocialMediaHelper.SOCIAL_MEDIA.WEIBO, this.mActivity.getResources().getString(R.string.weibo_share_success));
					}
				}else if(errCode == 1){
					if(this.mediaCallbackListener != null){
						this.mediaCallbackListener.onError(SocialMediaHelper.SOCIAL_MEDIA.WEIBO, this.mActivity.getResources().getString(R.string.user_cancelled_sharing));
					}
				}else{
					if(this.mediaCallbackListener != null){
						this.mediaCallbackListener.onError(SocialMediaHelper.SOCIAL_MEDIA.WEIBO, this.mActivity.getResources().getString(R.string.weibo_share_failure));
					}
				}
    		}
    	}else{
    		mWeiboShareAPI.handleWeiboResponse(intent, this);
    	}
    }
    
    /**
     * Default SSO listener used by weiboAuthorize. A valid token is saved and reported through
     * onLoginSuccess; an invalid one shows a toast that includes the returned code when there is
     * one.
     */
    public class AuthListener implements WeiboAuthListener {
        
        @Override
        public void onComplete(Bundle values) {
        	Utility.Log("WeiboHelper", "AuthListener, onComplete");
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                // 保存 Token 到 SharedPreferences
                AccessTokenKeeper.writeAccessToken(mActivity, mAccessToken);
                if(mediaCallbackListener != null){
                	mediaCallbackListener.onLoginSuccess(mAccessToken);
                }
            } else {
                String code = values.getString("code");
                String message = "Error occured! ";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
            
            }
        }

        @Override
        public void onCancel() {
            Toast.makeText(mActivity, "Cancelled!", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(mActivity, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Keeps the token in one preferences file under three keys, so it survives restarts and
     * weiboAuthorize and shareToWeibo(String) can reuse it.
     */
    public static class AccessTokenKeeper {
        private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

        private static final String KEY_UID           = "uid";
        private static final String KEY_ACCESS_TOKEN  = "access_token";
        private static final String KEY_EXPIRES_IN    = "expires_in";

        /**
         * 保存 AccessToken 到 SharedPreferences
         * @param context Activity 上下文环境
         * @param token   Oauth2AccessToken
         */
        public static void writeAccessToken(Context context, Oauth2AccessToken token) {
            // A null context or token writes nothing.
            if (null == context || null == token) {
                return;
            }

            SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_UID, token.getUid());
            editor.putString(KEY_ACCESS_TOKEN, token.getToken());
            editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
            // commit writes to storage before returning.
            editor.commit();
        }

        /**
         * 从 SharedPreferences 读取 AccessToken
         * @param context Activity 上下文环境
         * @return Oauth2AccessToken
         */
        public static Oauth2AccessToken readAccessToken(Context context) {
            // Returns null for a null context rather than an empty token.
            if (null == context) {
                return null;
            }

            // When nothing has been saved, the token gets an empty uid, an empty token string and
            // an expiry of 0.
            Oauth2AccessToken token = new Oauth2AccessToken();
            SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
            token.setUid(pref.getString(KEY_UID, ""));
            token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
            token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
            return token;
        }

        /**
         * 清空 SharedPreferences 中 AccessToken
         * @param context Activity 上下文环境
         */
        public static void clear(Context context) {
            // Removes every entry in this preferences file, not just the three token keys; a null
            // context does nothing.
            if (null == context) {
                return;
            }

            SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.commit();
        }
    }
}
