/*
 * Receives the result of a WeChat share and reports it to the user. onCreate registers the
 * activity with AppManager, creates an IWXAPI and passes it the launching intent with this
 * activity as handler, so the SDK calls onReq or onResp. onResp maps the response error code to a
 * string resource, shows it as a long toast, then finishes the activity through the AppManager
 * stored in onCreate.
 */
package com.evvidor.melonclient.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.evvidor.melonclient.R;
import com.evvidor.melonclient.app.AppManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String LOG_TAG = WXEntryActivity.class.getSimpleName();

    private IWXAPI api;
    private AppManager appManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appManager = AppManager.getAppManager();
        appManager.addActivity(this);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
        api.handleIntent(getIntent(), this);

        super.onCreate(savedInstanceState);
    }

    /**
     * Incoming requests are ignored; only responses produce user feedback.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(LOG_TAG, "resp.errCode=" + resp.errCode + ", resp.errStr=" + resp.errStr);
        // Any error code other than OK, user cancel or auth denied takes the default branch and
        // shows the unknown-result message, so the initial 0 is always replaced.
        int resInt = 0;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                resInt = R.string.wx_shared_success;
                Log.d(LOG_TAG, "weixin shared success");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                resInt = R.string.wx_shared_cancel;
                Log.e(LOG_TAG, "weixin shared cancel");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                resInt = R.string.wx_shared_denied;
                Log.e(LOG_TAG, "weixin shared denied");
                break;
            default:
                resInt = R.string.wx_shared_unknown;
                break;
        }

        Toast.makeText(this, resInt, Toast.LENGTH_LONG).show();
        // Closed through the same AppManager it was added to in onCreate, after the toast is
        // shown.
        appManager.finishActivity(this);
    }
}
