// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a web page link as a message's media object.
package com.tencent.mm.sdk.modelmsg;

/**
 * This stub has no url constructor, unlike the SDK's class.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
