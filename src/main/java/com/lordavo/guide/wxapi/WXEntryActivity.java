/*
 * Handles WeChat for both sign-in and sharing. Started with the wxLogin extra, it sends an auth
 * request and closes at once. The result comes back as a new intent that the SDK hands to onResp.
 * There the static LoginRegistrationActivity.wechatLogin flag decides the path: sign-in swaps the
 * returned code for a token in the background and leaves the result in a static field, and any
 * other response counts as a share result and is reported through static flags in
 * PreviewWebFragment.
 */
package com.lordavo.guide.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.fragment.PreviewWebFragment;
import com.lordavo.guide.main.LoginRegistrationActivity;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String APPID = "YOUR_WECHAT_APP_ID";
	private static final String APPSECRET = "YOUR_WECHAT_APP_SECRET";

	private IWXAPI api;
	ConnectionManager.GetWechatToken mGetWechatToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wx_entry);
		// Both branches that stay open create and register api, which onNewIntent relies on.
		if(getIntent().getBooleanExtra("wxLogin", false)){
			api = WXAPIFactory.createWXAPI(WXEntryActivity.this, APPID, false);
			api.registerApp(APPID);
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "lordavo_request";
			api.sendReq(req);
			finish();
		}
		else if(getIntent() != null){
			api = WXAPIFactory.createWXAPI(this, APPID, false);
			api.registerApp(APPID);
			api.handleIntent(getIntent(), this);
		}
		else
			finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		int result = resp.errCode;

		try{
			String resultText = "unknown";
			// A code other than the three listed keeps "unknown" and so counts as a failure in the
			// share path.
			switch (result) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				resultText = "Denny";
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				resultText = "Cancel";
				break;
			case BaseResp.ErrCode.ERR_OK:
				resultText = "success";
				break;
			}
			if(LoginRegistrationActivity.wechatLogin){
				// A response of another type fails this cast; the catch then ends the activity.
				SendAuth.Resp authResp = (SendAuth.Resp) resp;
				String code = authResp.token;
				// a denied or cancelled sign-in carries no code: it ends here
				if (result == BaseResp.ErrCode.ERR_OK)
					getAccesstoken(code);
				else
					finish();
				// Reset so the next response is handled as a share unless a sign-in sets it again.
				LoginRegistrationActivity.wechatLogin = false;
			}
			else{
				// Set whatever the outcome; wechatShareSuccess is set only when the result was
				// ERR_OK.
				PreviewWebFragment.wechatShareCompleted = true;
				if(resultText.equals("success")){
					Toast.makeText(this, getResources().getString(R.string.wechat_share_success), Toast.LENGTH_LONG).show();
					PreviewWebFragment.wechatShareSuccess = true;
				}
				else{
					Toast.makeText(this, getResources().getString(R.string.wechat_share_failure), Toast.LENGTH_LONG).show();
				}
				finish();
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
			finish();
		}
	}

	private void getAccesstoken(String code){
		// Cancels an earlier exchange so only one is in progress and only the latest result is
		// stored.
		if (mGetWechatToken != null) {
			mGetWechatToken.cancel(true);
		}
		mGetWechatToken = new ConnectionManager.GetWechatToken() {

			@Override
			public void onPostExecute(ObjectClass.SocialMediaLoginObject result) {
				super.onPostExecute(result);

				// The activity closes only after the token call returns, so the result is in place
				// by then.
				LoginRegistrationActivity.wechatLoginObj = result;
				finish();
			}
		};
		mGetWechatToken.setParams(APPID, APPSECRET, code);
		mGetWechatToken.execute();
	}
}
