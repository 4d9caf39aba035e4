/*
 * Base for Robolectric tests that drive the Capacitor bridge end to end. launch registers the test
 * documents provider and brings MainActivity up. post hands a JSON call message to the bridge's
 * JavaScript interface, and answer idles the main looper until a fromNative script for that call
 * is evaluated. launch must come before post or answer, because both reach the WebView through
 * controller.
 */
package com.belbevan.pos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity and talks to its bridge the way Capacitor's JavaScript does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestCase {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * JUnit makes a fresh instance per test, so ids restart at 1 in every test.
     */
    private int lastCallbackId;
    protected ActivityController<MainActivity> controller;

    protected MainActivity launch(Intent intent) {
        // The provider is registered before the activity is built, so content URIs in the launch
        // intent already resolve while it is created.
        Robolectric.setupContentProvider(TestDocumentsProvider.class, TestDocumentsProvider.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Posts {callbackId, pluginId, methodName, options} and returns the callback id. */
    protected String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options);
        // The message goes to the JavaScript interface registered as androidBridge, the same way
        // page JavaScript reaches it.
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Idles the main looper until the bridge answers the callback, then returns the answer. */
    protected JSONObject answer(String callbackId) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(FROM_NATIVE)) {
                // The script has the form window.Capacitor.fromNative({...}), so the prefix and
                // the final closing parenthesis are cut off to leave the JSON object.
                JSONObject answer = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) {
                    return answer;
                }
            }
            // Up to 500 rounds with a 10 ms sleep gives an answer at least five seconds before the
            // test fails.
            Thread.sleep(10);
        }
        // fail throws an AssertionError, so the null return only satisfies the compiler.
        fail("No answer for call " + callbackId);
        return null;
    }

    protected JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return answer(post(pluginId, methodName, options));
    }

    private WebView webView() {
        return controller.get().getBridge().getWebView();
    }
}
