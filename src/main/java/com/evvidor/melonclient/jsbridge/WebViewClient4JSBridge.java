/*
 * Intercepts navigations to the bridge's custom wvjbscheme URLs so the page can signal native
 * code. A has-message URL makes the bridge ask the page to flush its queued messages. A
 * send-message URL carries URL-encoded JSON after its first '&', which is decoded and handed to
 * handleMessageFromJS. Any other URL, or a send-message URL with no '&', is left for the WebView
 * to load.
 */
package com.evvidor.melonclient.jsbridge;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewClient4JSBridge extends WebViewClient {
    private static final String CUSTOM_PROTOCOL_SCHEME = "wvjbscheme";
    private static final String QUEUE_HAS_MESSAGE_URL = CUSTOM_PROTOCOL_SCHEME + "://" + "__WVJB_HAS_MESSAGE__";
    private static final String SEND_MESSAGE_URL = CUSTOM_PROTOCOL_SCHEME + "://" + "__SEND_MESSAGE__";

    private JSBridge jsBridge;

    public WebViewClient4JSBridge(JSBridge jsBridge) {
        this.jsBridge = jsBridge;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("", "Loading url, url:" + url);
        // Returning true tells the WebView the URL has been handled and must not be loaded.
        boolean hasInterceptedUrl = true;

        // Prefix match, so anything after the fixed URL still matches.
        if (url.startsWith(QUEUE_HAS_MESSAGE_URL)) {
            jsBridge.triggerFetchJsRequestQueue();
        } else if (url.startsWith(SEND_MESSAGE_URL)) {
            int index = url.indexOf("&");
            if (index == -1) {
                hasInterceptedUrl = false;
            } else {
                String encodeRequestMessage = url.substring(index + 1);
                try {
                    String messageAfterDecode = URLDecoder.decode(encodeRequestMessage, "UTF-8");
                    jsBridge.handleMessageFromJS(messageAfterDecode);
                } catch (UnsupportedEncodingException e) {
                    Log.e("", "Decode request message throws exception, " + e.getMessage());
                }
            }
        } else {
            hasInterceptedUrl = false;
        }
        return hasInterceptedUrl;
    }

}
