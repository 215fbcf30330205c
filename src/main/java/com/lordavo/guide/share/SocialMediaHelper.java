/*
 * Base for platform login and share helpers: subclasses implement login, logout, login state, text
 * and picture sharing and user lookups, and report through OnSocialMediaCallbackListener.
 */
package com.lordavo.guide.share;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class SocialMediaHelper {
    private Context mContext;

    protected Context getContext() {
        return mContext;
    }

    public SocialMediaHelper(Context context) {
        mContext = context;
    }

    /**
     * Identifies which platform raised a listener event.
     */
    public enum SOCIAL_MEDIA {
        QQ, WECHAT, WEIBO
    }

    /**
     * No field is checked here; each helper reads the fields it needs, e.g. QQHelper uses title,
     * link, description and imageUrl but not caption.
     */
    public static class ShareContent {
        public String title;
        public String link;
        public String caption;
        public String description;
        public String imageUrl;
    }

    public interface OnSocialMediaCallbackListener {
        void onLoginSuccess(Object data);

        void onShareSuccess(Object data);

        /**
         * media names the platform that reported the event.
         */
        void onError(SOCIAL_MEDIA media, String msg);

        /**
         * Reports a finished action with a message ready to show, as QQHelper does after a share.
         */
        void onCompleted(SOCIAL_MEDIA media, String msg);
    }

    public abstract void login(OnSocialMediaCallbackListener listener);

    public abstract void logout();

    public abstract boolean isAlreadyLogin();

    public abstract void shareMsg(ShareContent mShareContent, OnSocialMediaCallbackListener listener);

    public abstract void shareMsgWithPic(ShareContent mShareContent, Bitmap pic, OnSocialMediaCallbackListener listener);


    public abstract String getUserName();

    public abstract String getUserId();

}
