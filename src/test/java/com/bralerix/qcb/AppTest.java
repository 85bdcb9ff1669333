package com.bralerix.qcb;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts MainActivity as the launcher does and talks to its plugins the way the web page does:
 * through Capacitor's androidBridge, reading the answers that the bridge evaluates in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RecordingWebView.class, AppTest.NoServiceWorkers.class})
public abstract class AppTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /** Download/qicunbao on external storage, where the app saves downloads. */
    protected File downloads;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int lastCallbackId;

    /** Keeps every script the bridge evaluates, so that no answer or event is missed. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) {
                scripts.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider behind ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    @Before
    public void startApp() throws Exception {
        RecordingWebView.scripts.clear();
        // Laid out as on a device: the public Download folder lies on external storage.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        downloads = new File(storage.getRoot(), "Download/qicunbao");
        // FileProvider keeps the roots it first saw for the whole process; each test is a new start.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Sends a call as the web page does and returns its callback id. */
    protected String send(String plugin, String method, String options) {
        String id = String.valueOf(++lastCallbackId);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Calls a plugin method and waits for its answer: {success, data} or {success:false, error}. */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(send(plugin, method, options));
    }

    /** Listens to a plugin's event; the id is what {@link #events} takes. */
    protected String listen(String plugin, String event) throws Exception {
        String id = send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    protected JSONObject answer(String id) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            List<JSONObject> found = events(id);
            if (!found.isEmpty()) return found.get(0);
            Thread.sleep(10);
            // Android's clock follows the real one, so that delayed work comes due as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        throw new AssertionError("no answer to call " + id);
    }

    /** Everything the bridge has sent so far for one callback id, oldest first. */
    protected List<JSONObject> events(String id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> found = new ArrayList<>();
        synchronized (RecordingWebView.scripts) {
            for (String script : RecordingWebView.scripts) {
                if (!script.startsWith("window.Capacitor.fromNative(")) continue;
                JSONObject message = new JSONObject(script.substring(28, script.length() - 1));
                if (id.equals(message.optString("callbackId"))) found.add(message);
            }
        }
        return found;
    }

    protected static JSONObject data(JSONObject answer) {
        if (!answer.optBoolean("success")) throw new AssertionError("call failed: " + answer);
        return answer.optJSONObject("data");
    }

    protected static String error(JSONObject answer) {
        if (answer.optBoolean("success")) throw new AssertionError("call succeeded: " + answer);
        return answer.optJSONObject("error").optString("message");
    }
}
