/*
 * Exchanges JSON messages between native code and page script in a WebView. Native calls go out
 * through invoke, which tags each request with a fresh callbackId and keeps its Callback until a
 * message with that id as responseId comes back. Script messages arrive as a JSON array through
 * handleMessageFromJS, and entries carrying a callbackId are calls to methods registered with
 * addJavaMethod, each answered with a responseId message. Every outgoing message is delivered by
 * loading a javascript: URL that passes it to window.WebViewJavascriptBridge, and it has no effect
 * when that object is absent.
 */
package com.evvidor.melonclient.jsbridge;

import android.util.Log;
import android.webkit.WebView;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript methods invocation relied on native and vice versa.
 */
public class JSBridge {
    public static final String ERROR_MESSAGE_FIELD_NAME = "errorMessage";
    private static final String LOG_TAG = "JSBridge";
    /**
     * Counter behind generateCallbackId; the first id handed out is 1.
     */
    private long uniqCallbackId;
    private WebView webView;
    private ConcurrentHashMap<String, Function> javaMethodMap = new ConcurrentHashMap<String, Function>();
    private ConcurrentHashMap<Long, Callback> callbackMap = new ConcurrentHashMap<Long, Callback>();

    public JSBridge(WebView webView) {
        super();
        this.webView = webView;
    }

    public void addJavaMethod(String methodName, Function function) {
        javaMethodMap.put(methodName, function);
    }

    /**
     * If building the request JSON fails, the error is logged and the call ends with no callback
     * stored and nothing sent.
     */
    public void invoke(String methodName, JSONObject data, Callback callback) {
        long callbackId = generateCallbackId();
        String request;
        try {
            JSONObject requestJSON = new JSONObject();
            requestJSON.put(Field.CALLBACK_ID, callbackId);
            requestJSON.put(Field.METHOD_NAME, methodName);
            requestJSON.put(Field.DATA, data);
            request = requestJSON.toString();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "invoke " + methodName + " throws an exception, " + e.getMessage());
            return;
        }

        // Registered before sending, so a response carrying this id can find its callback.
        callbackMap.put(callbackId, callback);

        sendMessageToJS(request);
    }

    public void triggerFetchJsRequestQueue() {
        // Runs the page's _fetchQueue only when the bridge object exists in the page.
        String url = "javascript:if (window.WebViewJavascriptBridge) {window.WebViewJavascriptBridge._fetchQueue()}";
        webView.loadUrl(url);
    }

    public void handleMessageFromJS(String message) {
        Log.d(LOG_TAG, "receive message from js, message:" + message);

        try {
            JSONArray jsonArrayMessage = new JSONArray(message);
            // A JSONException on any entry ends the loop, so later entries in the same array are
            // skipped.
            for (int i = 0; i < jsonArrayMessage.length(); ++i) {
                JSONObject jsonMessage = jsonArrayMessage.getJSONObject(i);
                // callbackId is checked first, so an entry that has both keys is treated as a
                // request.
                if (jsonMessage.has(Field.CALLBACK_ID)) {
                    handleJSRequest(jsonMessage);
                } else if (jsonMessage.has(Field.RESPONSE_ID)) {
                    handleJSResponse(jsonMessage);
                } else {
                    Log.e(LOG_TAG, "Unknown message:" + jsonMessage.toString());
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    private void handleJSResponse(JSONObject response) throws JSONException {
        long callbackId = response.getLong(Field.RESPONSE_ID);
        JSONObject data = response.optJSONObject(Field.RESPONSE_DATA);
        Callback callback = callbackMap.get(callbackId);
        // Unknown ids are ignored. The entry is removed before onComplete runs, so a later message
        // with the same id finds nothing.
        if (callback != null) {
            callbackMap.remove(callbackId);
            callback.onComplete(data);
        }
    }

    private void handleJSRequest(JSONObject request) throws JSONException {
        String methodName = request.getString(Field.METHOD_NAME);
        JSONObject data = request.optJSONObject(Field.DATA);
        Function function = javaMethodMap.get(methodName);

        JSONObject responseData;
        // An unregistered name still gets a reply under the request's id, carrying an errorMessage
        // field instead of a result.
        if (function == null) {
            responseData = new JSONObject();
            responseData.put(ERROR_MESSAGE_FIELD_NAME, ErrorMessage.NO_SUCH_METHOD);
        } else {
            responseData = function.execute(data);
        }

        JSONObject response = new JSONObject();
        // Echoes the request's callbackId as responseId so the script side can match the reply to
        // its call.
        response.put(Field.RESPONSE_ID, request.getLong(Field.CALLBACK_ID));
        response.put(Field.RESPONSE_DATA, responseData);

        sendMessageToJS(response.toString());
    }

    private void sendMessageToJS(String message) {
        Log.d("", "send message to js, message:" + message);
        // Escape the JSON text so it stays intact inside the single-quoted JS string literal
        String escapedMessage = message.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped so that the backslashes added for
        // quotes are not doubled again; for example, it's becomes it\'s.
        String url = "javascript:if (window.WebViewJavascriptBridge) {window.WebViewJavascriptBridge._handleMessageFromNative('"
                + escapedMessage + "')}";
        webView.loadUrl(url);
    }

    /**
     * Synchronized so concurrent invoke calls never share an id.
     */
    private synchronized long generateCallbackId() {
        return ++uniqCallbackId;
    }

    public interface Function {
        /**
         * Invoked by JSBridge when the Java method is called in JS side.
         *
         * @return If the return value is not null, the return value will be sent to JS side.
         */
        JSONObject execute(JSONObject data);
    }

    public interface Callback {
        void onComplete(JSONObject data);
    }

    /**
     * JSON key names used for messages in both directions.
     */
    private class Field {
        public static final String CALLBACK_ID = "callbackId";
        public static final String METHOD_NAME = "methodName";
        public static final String DATA = "data";
        public static final String RESPONSE_DATA = "responseData";
        public static final String RESPONSE_ID = "responseId";
    }

    public class ErrorMessage {
        public static final String NO_SUCH_METHOD = "No such method";
    }
}
