// Stand-in for the WeChat SDK (com.tencent.mm.sdk): sending a message to a WeChat chat (scene 0) or elsewhere.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * This stub defines no scene constants, unlike the SDK's Req, which names WXSceneSession and
 * WXSceneTimeline.
 */
public class SendMessageToWX {
	public static class Req extends BaseReq {
		public WXMediaMessage message;
		public int scene;
	}

	public static class Resp extends BaseResp {
	}
}
