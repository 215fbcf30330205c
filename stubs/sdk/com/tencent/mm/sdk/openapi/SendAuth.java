// Stand-in for the WeChat SDK's sign-in request and reply (token carries the auth code).
package com.tencent.mm.sdk.openapi;

public class SendAuth {

	public static class Req extends BaseReq {
		public String scope, state;
	}

	public static class Resp extends BaseResp {
		public String token;
	}
}
