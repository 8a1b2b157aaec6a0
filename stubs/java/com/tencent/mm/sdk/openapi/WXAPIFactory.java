// Stand-in for the WeChat SDK (com.tencent.mm.sdk): makes the IWXAPI; no WeChat app is installed here.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public class WXAPIFactory {
	private static final String LOG_TAG = "WXAPI";

	/**
	 * checkSignature is ignored in this stub, whereas the SDK uses it to check the WeChat app's
	 * signature.
	 */
	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean sendReq(BaseReq req) {
				String what = req.getClass().getName();
				if (req instanceof SendMessageToWX.Req) {
					SendMessageToWX.Req send = (SendMessageToWX.Req) req;
					WXMediaMessage m = send.message;
					what += ", scene " + send.scene + ": " + m.title + " / " + m.description
						+ (m.mediaObject instanceof WXWebpageObject ? ", " + ((WXWebpageObject) m.mediaObject).webpageUrl : "")
						+ ", thumbnail " + (m.thumbData == null ? 0 : m.thumbData.length) + " bytes";
				}
				Log.i(LOG_TAG, "no WeChat app, not sent for " + appId + ": " + what);
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE))
					return false;
				// Always builds a SendMessageToWX.Resp from this stub's own extras, whatever the
				// request was, whereas the SDK reads the response type from the intent.
				SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
				resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
