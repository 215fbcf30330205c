// Stand-in for the Weibo SDK's share reply handler.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse response);
	}
}
