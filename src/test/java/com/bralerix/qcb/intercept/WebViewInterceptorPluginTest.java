/*
 * Tests the WebView interceptor plugin through the app's bridge, with a MockWebServer playing the
 * device. setCurrentIp stores a host:port that getCurrentIp echoes back, and the WebView's client
 * then fetches /attach paths from that address. The load helper calls the installed client
 * directly with a fake request, as the WebView would for each request of the page. setIp must run
 * before load, because the client reads whatever address was last set. A null answer means the
 * WebView loads the URL itself; other URLs go to Capacitor's client.
 */
package com.bralerix.qcb.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralerix.qcb.AppTest;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

public class WebViewInterceptorPluginTest extends AppTest {

    /**
     * Stores the address through the plugin, checks that it reported success, and returns the
     * address it echoed so that callers can compare it with what they sent.
     */
    private String setIp(String ip) throws Exception {
        JSONObject set = data(call("WebViewInterceptorPlugin", "setCurrentIp", "{\"ip\":\"" + ip + "\"}"));
        assertEquals(true, set.getBoolean("success"));
        return set.getString("ip");
    }

    /**
     * A subframe GET with no headers; only the URL varies between tests, so the other fields are
     * fixed.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Asks the WebView's client for a URL, as the WebView does for each request of the page. */
    private WebResourceResponse load(String url) {
        // The client is read from the bridge's WebView through Robolectric's shadow, so the test
        // reaches whatever client the app installed.
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldInterceptRequest(webView, request(url));
    }

    @Test
    public void setCurrentIpIsWhatGetCurrentIpAnswers() throws Exception {
        assertEquals("192.0.2.9:8080", setIp("192.0.2.9:8080"));
        assertEquals("192.0.2.9:8080", data(call("WebViewInterceptorPlugin", "getCurrentIp", "{}")).getString("ip"));
        // Sending no "ip" key at all is rejected with the plugin's error message rather than
        // stored.
        assertEquals("IP地址不能为null", error(call("WebViewInterceptorPlugin", "setCurrentIp", "{}")));
    }

    @Test
    public void attachRequestsAreServedFromTheCurrentIpWithoutCaching() throws Exception {
        try (MockWebServer device = new MockWebServer()) {
            // The body bytes 7, 8, 9 let the test check that the device's data reaches the WebView
            // unchanged; the first byte read must be 7.
            device.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(new byte[]{7, 8, 9})));
            device.start();
            // The page asks for localhost, but the request must arrive at this server, with the
            // path kept as it was.
            setIp("127.0.0.1:" + device.getPort());

            WebResourceResponse response = load("https://localhost/attach/a/b.png");
            assertEquals("/attach/a/b.png", device.takeRequest().getPath());
            assertEquals("image/png", response.getMimeType());
            assertEquals(200, response.getStatusCode());
            // The response carries headers that forbid caching, so each load goes back to the
            // device.
            assertEquals("no-cache, no-store, must-revalidate", response.getResponseHeaders().get("Cache-Control"));
            assertEquals(7, response.getData().read());
        }
    }

    @Test
    public void webViewLoadsItselfWithoutIpOrOnErrorsAndOtherUrlsGoToCapacitor() throws Exception {
        // With an empty address there is nowhere to fetch from, so the client answers null.
        setIp("");
        assertNull(load("https://localhost/attach/a/b.png"));
        try (MockWebServer device = new MockWebServer()) {
            // A 404 from the device also yields null rather than passing the error status on.
            device.enqueue(new MockResponse().setResponseCode(404));
            device.start();
            setIp("127.0.0.1:" + device.getPort());
            assertNull(load("https://localhost/attach/missing.png"));
        }
        // Capacitor's own client serves the app's pages from its local server, and opens outside
        // links in a browser.
        assertNotNull(load("https://localhost/index.html"));
        WebView webView = activity.getBridge().getWebView();
        // The interceptor singleton is the very client installed on the WebView.
        assertSame(shadowOf(webView).getWebViewClient(), WebViewInterceptor.getInstance());
        // An outside link is claimed (true) and handed to another activity, with the URL as its
        // data.
        assertTrue(WebViewInterceptor.getInstance().shouldOverrideUrlLoading(webView, request("https://example.com/a")));
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
