/*
 * Keeps one process-wide WeChat API handle, created from the application context and
 * `Constant.WX_APP_ID`. Shares a web page through it. `shareByWeixin` copies the title,
 * description and URL into a WeChat media message. It adds a PNG thumbnail cut from a drawable
 * resource and sends the request for the chosen scene. Whether the request was handed over is only
 * logged; the caller gets nothing back.
 */
package com.evvidor.melonclient.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evvidor.melonclient.constant.Constant;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Shares to WeChat through its SDK. The answer of the WeChat app comes back through WXEntryActivity.
 */
public class WXShareManager {
	private static final String LOG_TAG = WXShareManager.class.getSimpleName();
	/**
	 * Thumbnail width and height in pixels; the drawable is scaled to this square whatever its
	 * aspect ratio.
	 */
	private static final int THUMB_SIZE = 100;
	private static WXShareManager instance;

	private final Context context;
	private final IWXAPI api;

	private WXShareManager(Context context) {
		// The application context is kept instead of the one passed in, so the singleton does not
		// hold on to an Activity.
		this.context = context.getApplicationContext();
		api = WXAPIFactory.createWXAPI(this.context, Constant.WX_APP_ID, false);
	}

	/**
	 * Synchronized so that two first calls cannot create two API handles; only the first caller's
	 * context is ever used.
	 */
	public static synchronized WXShareManager getInstance(Context context) {
		if (instance == null) {
			instance = new WXShareManager(context);
		}
		return instance;
	}

	/**
	 * A web page link: title, description, url and the drawable shown as its thumbnail.
	 */
	public class ShareContentWebpage {
		private final String title;
		private final String content;
		private final String url;
		private final int pictureResource;

		public ShareContentWebpage(String title, String content, String url, int pictureResource) {
			this.title = title;
			this.content = content;
			this.url = url;
			this.pictureResource = pictureResource;
		}
	}

	/**
	 * Sends the web page to the WeChat scene given (0 is a chat).
	 */
	public void shareByWeixin(ShareContentWebpage shareContent, int scene) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareContent.url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = shareContent.title;
		msg.description = shareContent.content;
		// Decoded from the resource on every share.
		Bitmap picture = BitmapFactory.decodeResource(context.getResources(), shareContent.pictureResource);
		ByteArrayOutputStream thumb = new ByteArrayOutputStream();
		// The scaled copy is written as PNG into memory; the quality argument does not affect PNG
		// output.
		Bitmap.createScaledBitmap(picture, THUMB_SIZE, THUMB_SIZE, true).compress(Bitmap.CompressFormat.PNG, 100, thumb);
		msg.thumbData = thumb.toByteArray();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		req.scene = scene;
		// `sent` says only whether the request was handed to WeChat; the user's answer arrives
		// later elsewhere.
		boolean sent = api.sendReq(req);
		Log.d(LOG_TAG, "shareByWeixin " + shareContent.url + ", sent=" + sent);
	}
}
