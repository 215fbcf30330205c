// Stand-in for the Weibo SDK's share content base.
package com.sina.weibo.sdk.api;

/**
 * Empty here; the Weibo SDK's base holds title, description, actionUrl and thumbnail data.
 */
public abstract class BaseMediaObject {
}
