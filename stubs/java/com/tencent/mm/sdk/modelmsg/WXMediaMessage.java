// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a message to share, with its thumbnail and media object.
package com.tencent.mm.sdk.modelmsg;

/**
 * This stub lacks the SDK's setThumbImage, so thumbData must be set directly as bytes.
 */
public class WXMediaMessage {
	/** What the message carries, e.g. a WXWebpageObject. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	/** The thumbnail, as encoded image bytes. */
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
