// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a request handed to the WeChat app.
package com.tencent.mm.sdk.modelbase;

/**
 * Empty in this stub, unlike the SDK's BaseReq, which carries transaction and getType.
 */
public abstract class BaseReq {
}
