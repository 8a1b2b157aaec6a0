// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the app's link to the WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * This stub has only sendReq and handleIntent; the SDK's registerApp and isWXAppInstalled are not
 * here.
 */
public interface IWXAPI {
	/** Extras of the Intent with which a WeChat app answers: it starts the app's wxapi.WXEntryActivity with them. */
	String EXTRA_ERR_CODE = "wx_err_code", EXTRA_ERR_STR = "wx_err_str";

	/**
	 * Hands the request to the WeChat app, which answers with EXTRA_ERR_CODE (int, a BaseResp.ErrCode) and
	 * EXTRA_ERR_STR. There is no WeChat app here: the request is logged and false returned.
	 */
	boolean sendReq(BaseReq req);

	/** Passes the answer that the intent carries to handler.onResp; false when it carries none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
