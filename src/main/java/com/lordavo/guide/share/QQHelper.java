/*
 * Shares links to QQ or to Qzone through the Tencent SDK and reports the outcome to a caller's
 * listener. One process-wide instance holds the SDK object, and each getInstance call points it at
 * the calling activity, so result strings and SDK calls use that activity. share picks the target,
 * stores the listener, fills an SDK parameter bundle and starts the SDK call with a
 * BaseUiListener, which calls back onCompleted or onError. The hosting activity passes its
 * onActivityResult here, and the call is forwarded to the SDK.
 */
package com.lordavo.guide.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lordavo.guide.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONObject;

public class QQHelper {

    private static QQHelper instance;
    Tencent mTencent;
    /**
     * Listener from the latest share call; a later share replaces it, so an earlier share's result
     * goes to the newer listener.
     */
    SocialMediaHelper.OnSocialMediaCallbackListener mListener;
    Activity mActivity;

    /**
     * One instance for the process; each call hands it the activity that shares now, so dialogs,
     * strings and results go to that activity.
     */
    public static QQHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new QQHelper(activity);
        }
        instance.mActivity = activity;
        return instance;
    }

    private QQHelper(Activity activity) {
        mActivity = activity;
        if (mTencent == null) {
            // The SDK object is tied to the application context rather than to the activity passed
            // in.
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity.getApplicationContext());
        }
    }


    public void story() {
        // Posts only when the login session is valid and an open id is known; otherwise it returns
        // without any callback.
        if (mTencent.isSessionValid()) {
            if (mTencent.getOpenId() != null) {
                Bundle params = new Bundle();
                params.putString("title", "AndroidSdk_1_3:UiStory title");
                params.putString("comment", "AndroidSdk_1_3: UiStory comment");
                params.putString("image", "http://imgcache.qq.com/qzone/space_item/pre/0/66768.gif");
                params.putString("summary", "AndroidSdk_1_3: UiStory summary");
                params.putString("play_url", "http://player.youku.com/player.php/Type/Folder/Fid/15442464/Ob/1/Pt/0/sid/XMzA0NDM2NTUy/v.swf");
                mTencent.story(mActivity, params, new BaseUiListener());
            }
        }
    }

    /**
     * shareToQQZone true sends to Qzone and false to a QQ chat; this public overload chooses the
     * private one by that extra flag.
     */
    public void share(SocialMediaHelper.ShareContent mShareContent, SocialMediaHelper.OnSocialMediaCallbackListener listener, boolean shareToQQZone) {
        if (shareToQQZone) {
            shareToQQzone(mShareContent, listener);
        } else {
            share(mShareContent, listener);
        }
    }

    private void share(SocialMediaHelper.ShareContent mShareContent, SocialMediaHelper.OnSocialMediaCallbackListener listener) {
        // Null content returns without a callback and keeps the previous listener.
        if (mShareContent != null) {
            mListener = listener;
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", mShareContent.title);
            params.putString("summary", mShareContent.description);
            params.putString("targetUrl", mShareContent.link);
            params.putString("imageUrl", mShareContent.imageUrl);
            // App name shown with the share, read from the current activity's resources.
            params.putString("appName", mActivity.getResources().getString(R.string.app_name));
            mTencent.shareToQQ(mActivity, params, new BaseUiListener());
        }
    }

    private void shareToQQzone(final SocialMediaHelper.ShareContent mShareContent, SocialMediaHelper.OnSocialMediaCallbackListener listener) {
        if (mShareContent != null) {
            mListener = listener;
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", mShareContent.title);//必填
            // A null or empty description leaves the summary key out of the bundle entirely.
            if (mShareContent.description != null && !mShareContent.description.isEmpty()) {
                params.putString("summary", mShareContent.description);//选填
            }
            params.putString("targetUrl", mShareContent.link);//必填
            ArrayList<String> imageUrls = new ArrayList<String>();
            // Qzone takes a list of image URLs; this share always sends exactly one entry, the
            // content's imageUrl, even when that is null.
            imageUrls.add(mShareContent.imageUrl);
            params.putStringArrayList("imageUrl", imageUrls);
            params.putInt("cflag", 1);
            mTencent.shareToQzone(mActivity, params, new BaseUiListener());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != mTencent) {
            mTencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class BaseUiListener implements IUiListener {

        /**
         * Success is reported with a fixed localized message that does not depend on the response
         * values.
         */
        protected void doComplete(JSONObject values) {
            if (mListener != null) {
                mListener.onCompleted(SocialMediaHelper.SOCIAL_MEDIA.QQ, mActivity.getResources().getString(R.string.qq_share_success));
            }
        }

        @Override
        public void onComplete(Object response) {
            doComplete((JSONObject) response);
        }

        @Override
        public void onError(UiError e) {
            // Errors report a fixed failure string; the UiError details are not passed on.
            if (mListener != null) {
                mListener.onError(SocialMediaHelper.SOCIAL_MEDIA.QQ, mActivity.getResources().getString(R.string.qq_share_failure));
            }
        }

        /**
         * Cancelling calls neither listener method.
         */
        @Override
        public void onCancel() {

        }
    }
}
