// Stand-in for the Weibo SDK's single-content message.
package com.sina.weibo.sdk.api;

public class WeiboMessage {

	public BaseMediaObject mediaObject;
}
